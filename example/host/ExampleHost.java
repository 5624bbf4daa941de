// The start: plays the host's part for one scenario (JSON). It loads the scenario's data into the stand-in store,
// sets the user context, then opens a form, bill or base-data page with the plugins the scenario names and runs
// its lifecycle and actions, or runs a batch import through an import plugin, an operation on an entity with its
// operation plugins, or a workflow's approval with its plugin's notify. After each step it prints what the host would
// show.
package host;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.host.HostLog;
import kd.bos.host.Metadata;
import kd.bos.host.Permissions;
import kd.bos.host.Operations;
import kd.bos.host.Store;
import kd.bos.mvc.FormDataModel;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.form.control.Spread;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;

/**
 * Holds no state of its own: each run first clears the shared store, form registry and operation
 * registry, so scenarios run one after another in one process do not see each other's rows or
 * plugins.
 */
public class ExampleHost {

    public static void main(String[] args) throws Exception {
        // With no argument, the default scenario path is resolved against the working directory.
        String file = args.length > 0 ? args[0] : "example/licence-form.json";
        // The whole file is decoded as UTF-8 and must parse as a single JSON object, which run
        // then drives from start to finish.
        run(JSON.parseObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8)));
    }

    /**
     * Setup runs in a fixed order before the step itself: reset the registries, set the user
     * context, load metadata and data rows, then register controls, forms and operations. Only
     * after that is the scenario's run object dispatched on its type.
     */
    public static void run(JSONObject scenario) throws Exception {
        Store.clear();
        FormView.clearForms();
        Operations.clear();
        JSONObject ctx = scenario.getJSONObject("context");
        if (ctx != null) {
            // fastjson's getLongValue yields 0 for a missing key, so a context without userId or
            // orgId sets them to 0.
            RequestContext.get().setCurrUserId(ctx.getLongValue("userId"));
            RequestContext.get().setOrgId(ctx.getLongValue("orgId"));
            JSONArray permOrgs = ctx.getJSONArray("permOrgs");
            // A missing permOrgs array is passed on as null rather than as an empty list.
            Permissions.grant(ctx.getLongValue("userId"), permOrgs == null ? null : permOrgs.toJavaList(Long.class));
        }
        Metadata.load(scenario.getJSONObject("metadata"));
        loadData(scenario.getJSONObject("data"));
        JSONObject controls = scenario.getJSONObject("controls");
        if (controls != null) {
            // Each value under controls must be a JSON object, and each value under forms or
            // operations a JSON array of class names; any other shape fails on the cast with
            // ClassCastException.
            controls.forEach((formId, keys) -> FormView.registerControls(formId, ((JSONObject) keys).toJavaObject(Map.class)));
        }
        JSONObject forms = scenario.getJSONObject("forms");
        if (forms != null) {
            forms.forEach((formId, classes) -> FormView.registerForm(formId, ((JSONArray) classes).toJavaList(String.class)));
        }
        JSONObject operations = scenario.getJSONObject("operations");
        if (operations != null) {
            operations.forEach((entity, classes) -> Operations.register(entity, ((JSONArray) classes).toJavaList(String.class)));
        }
        // Drains and discards whatever the setup steps logged, so the printed output begins with
        // the run step itself.
        HostLog.drain();
        JSONObject run = scenario.getJSONObject("run");
        // The run object is required, since getString on a missing one throws
        // NullPointerException. Types other than import, operation and workflow, including a
        // missing type, all go to runForm.
        String type = run.getString("type");
        if ("import".equals(type)) {
            runImport(run);
        } else if ("operation".equals(type)) {
            // The ids are handed over as fastjson parsed them, not through value(), so an id that
            // fits an int arrives as Integer and a larger one as Long.
            OperationServiceHelper.executeOperate(run.getString("operation"), run.getString("entity"), run.getJSONArray("ids").toArray(),
                    OperateOption.create());
            // Unlike print, printLog writes the drained log lines before the heading line.
            printLog("== operation " + run.getString("operation") + " " + run.getString("entity"));
        } else if ("workflow".equals(type)) {
            runWorkflow(run);
        } else {
            runForm(run, type);
        }
    }

    /** Entity number to rows, saved into the store. */
    public static void loadData(JSONObject data) throws ParseException {
        // A scenario without data loads nothing. Each entity's value must be an array of objects,
        // saved row by row in array order.
        if (data != null) {
            for (String entity : data.keySet()) {
                for (Object row : data.getJSONArray(entity)) {
                    Store.save(entity, toObject(entity, (JSONObject) row));
                }
            }
        }
    }

    /**
     * Builds the show parameter, the model and the view, prints the state after opening, then
     * applies each action in order and prints the state after each one.
     */
    private static void runForm(JSONObject run, String type) throws Exception {
        // a stored bill opens by its pk id, for edit, or as a copy (ADDNEW: its data without the id)
        FormShowParameter parameter = run.containsKey("pkId") ? new BillShowParameter() : new FormShowParameter();
        parameter.setFormId(run.getString("formId"));
        parameter.setAppId(run.getString("appId"));
        DynamicObject loaded = null;
        if (run.containsKey("pkId")) {
            ((BillShowParameter) parameter).setPkId(value(run.get("pkId")));
            // Status defaults to EDIT; a status text that names no OperationStatus constant makes
            // valueOf throw IllegalArgumentException.
            parameter.setStatus(OperationStatus.valueOf(run.containsKey("status") ? run.getString("status") : "EDIT"));
            // The pk id went through value(), so a JSON id 7 is looked up as 7L, the same type
            // loadData stored its ids with.
            loaded = Store.copy(Store.byId(parameter.getFormId(), ((BillShowParameter) parameter).getPkId()));
            if (parameter.getStatus() == OperationStatus.ADDNEW) {
                loaded.set("id", 0L);
            }
        }
        // Custom params skip value(): an Integer is widened to Long, but date-like text stays a
        // String and a nested object stays a JSONObject.
        if (run.getJSONObject("params") != null) {
            for (Map.Entry<String, Object> e : run.getJSONObject("params").entrySet()) {
                parameter.setCustomParam(e.getKey(), e.getValue() instanceof Integer ? ((Integer) e.getValue()).longValue() : e.getValue());
            }
        }
        // Only type form gets a plain FormDataModel; bill, list and any other type get a
        // BillModel.
        FormDataModel model = "form".equals(type) ? new FormDataModel(parameter.getFormId()) : new BillModel(parameter.getFormId());
        JSONObject fields = run.getJSONObject("model");
        if (fields != null) {
            // Model fields are converted with the same rules as stored rows and copied key by key
            // onto the data entity before any view is created.
            DynamicObject values = toObject(parameter.getFormId(), fields);
            values.values().forEach((k, v) -> model.getDataEntity().set(k, v));
        }
        if (run.containsKey("parent")) {
            // opened from a page (the portal, say), as a bill is
            FormShowParameter parent = new FormShowParameter();
            parent.setFormId(run.getString("parent"));
            // The parent page gets an empty model and no plugins; it is opened to supply the page
            // id that is set on the child's parameter before the child opens.
            parameter.setParentPageId(FormView.open(parent, new FormDataModel(parent.getFormId()), new ArrayList<>(), null).getPageId());
        }
        List<String> plugins = run.getJSONArray("plugins").toJavaList(String.class);
        if (run.containsKey("donothing")) {
            // Registered under the form id before the view is created below.
            FormView.registerDonothing(parameter.getFormId(), run.getJSONArray("donothing").toJavaList(String.class));
        }
        FormView view;
        if ("list".equals(type)) {
            // a list page over the entity its rows come from
            view = new ListView(parameter, run.getString("entity"));
            for (String cls : plugins) {
                view.addPlugin((IFormPlugin) Class.forName(cls).getDeclaredConstructor().newInstance());
            }
            // A list opens with no loaded row, unlike the other path, which receives the plugin
            // names and the row taken from the store.
            view.open(null);
        } else {
            view = FormView.open(parameter, model, plugins, loaded);
        }
        print("open " + parameter.getFormId(), view);
        JSONArray actions = run.getJSONArray("actions");
        // A missing actions array leaves only the open step printed.
        for (int i = 0; actions != null && i < actions.size(); i++) {
            JSONObject action = actions.getJSONObject(i);
            // With on, the action targets the most recently opened form with that id, as found by
            // find; otherwise it targets the opened page itself.
            FormView target = action.containsKey("on") ? find(view, action.getString("on")) : view;
            String step;
            // The branch is chosen by the first of these keys present, in this order. For example,
            // an action with both itemClick and operation is an item click that takes operation as
            // its argument, not an operation step.
            if (action.containsKey("select")) {
                step = "select rows " + action.getJSONArray("select");
                ((ListView) target).getBillList().select(action.getJSONArray("select").toArray());
            } else if (action.containsKey("setValue")) {
                step = "setValue " + action.getString("setValue");
                // The value goes through value(): 5 becomes 5L, yyyy-MM-dd text becomes a Date,
                // and an object with an entity key becomes a reference row.
                target.getModel().setValue(action.getString("setValue"), value(action.get("value")));
            } else if (action.containsKey("click")) {
                step = "click " + action.getString("click");
                target.click(action.getString("click"));
            } else if (action.containsKey("itemClick")) {
                step = "itemClick " + action.getString("itemClick");
                target.itemClick(action.getString("itemClick"), action.getString("operation"));
            } else if (action.containsKey("operation")) {
                step = "operation " + action.getString("operation");
                target.invokeOperation(action.getString("operation"));
            } else if (action.containsKey("customEvent")) {
                // The printed step names eventName, while the customEvent value is passed as the
                // first argument.
                step = "customEvent " + action.getString("eventName");
                target.customEvent(action.getString("customEvent"), action.getString("eventName"), action.getString("eventArgs"));
            } else if (action.containsKey("confirm")) {
                step = "confirm " + action.getString("confirm");
                // The confirm text must name a MessageBoxResult constant, else valueOf throws
                // IllegalArgumentException.
                target.answerConfirm(MessageBoxResult.valueOf(action.getString("confirm")));
            } else if (action.containsKey("f7Select")) {
                step = "F7 " + action.getString("f7Select");
                // Without a row key, the row passed is -1.
                target.f7Select(action.getString("f7Select"), action.containsKey("row") ? action.getIntValue("row") : -1, value(action.get("value")));
            } else if (action.containsKey("filter")) {
                step = "filter rows " + action.getString("filter");
                ((FilterGrid) target.getControl(action.getString("filter"))).SetValue(action.getJSONObject("condition").toJavaObject(FilterCondition.class));
            } else if (action.containsKey("filterF7")) {
                step = "filter F7 " + action.getString("field");
                // Here a missing row becomes 0, because getIntValue returns 0 for an absent key,
                // unlike the -1 default of f7Select.
                target.filterF7(action.getString("filterF7"), action.getString("field"), action.getIntValue("row"));
            } else if (action.containsKey("spreadSelect")) {
                step = "select cells of " + action.getString("spreadSelect");
                ((Spread) target.getControl(action.getString("spreadSelect"))).select(
                        action.getJSONArray("rows").toJavaList(Integer.class), action.getJSONArray("cols").toJavaList(Integer.class));
            } else if (action.containsKey("listSelect")) {
                step = "pick in list " + action.getString("listSelect");
                // The picked ids are passed raw, without value(), so small ids stay Integer.
                target.listSelect(action.getString("listSelect"), action.getJSONArray("ids").toJavaList(Object.class));
            } else if (action.containsKey("returnData")) {
                // The entity id is read for the step text before the form is closed.
                step = "close " + target.getEntityId();
                Object data = action.get("returnData");
                // A JSON object or array is returned as parsed; only scalar data goes through
                // value().
                target.returnDataToParent(data instanceof JSON ? data : value(data));
                target.close();
            } else {
                // An unknown action stops the run with an exception; the steps already applied
                // have been printed.
                throw new IllegalArgumentException("unknown action: " + action);
            }
            // Printing always uses the opened page, so the field dump shows its fields even when
            // the action targeted a child form.
            print(step, view);
        }
    }

    /** The latest open form with that form id, among the page and the forms it opened. */
    private static FormView find(FormView view, String formId) {
        // Children are searched from last to first, and each child's subtree before the page
        // itself. So with two open children of the same form id, the later one wins.
        for (int i = view.getChildren().size() - 1; i >= 0; i--) {
            FormView found = find(view.getChildren().get(i), formId);
            if (found != null) {
                return found;
            }
        }
        // Returns null when neither this page nor any form under it has the form id.
        return formId.equals(view.getEntityId()) ? view : null;
    }

    private static void runImport(JSONObject run) throws Exception {
        // The plugin class must have an accessible no-argument constructor and extend
        // BatchImportPlugin; form and app ids are set before runSave.
        BatchImportPlugin plugin = (BatchImportPlugin) Class.forName(run.getString("plugin")).getDeclaredConstructor().newInstance();
        plugin.setBillFormId(run.getString("formId"));
        plugin.setAppId(run.getString("appId"));
        List<ImportBillData> rows = new ArrayList<>();
        JSONArray bills = run.getJSONArray("rows");
        for (int i = 0; i < bills.size(); i++) {
            // Both numeric arguments are the one-based row position, so the third JSON row is
            // passed 3 and 3.
            rows.add(new ImportBillData(bills.getJSONObject(i), i + 1, i + 1));
        }
        ImportLogger logger = new ImportLogger();
        Object result = plugin.runSave(rows, logger);
        // Log lines from the save are printed before the result line, which shows the result's
        // string form, or null.
        for (String line : HostLog.drain()) {
            System.out.println("  " + line);
        }
        System.out.println("== import " + run.getString("formId") + ": " + result);
    }

    /** The bill's process is approved: the bill is audited, its process ends and the plugin is notified. */
    private static void runWorkflow(JSONObject run) throws Exception {
        String entity = run.getString("entity");
        String key = run.getString("businessKey");
        // The business key is passed as a String, without value(), as the single id to audit.
        OperationServiceHelper.executeOperate("audit", entity, new Object[]{key}, OperateOption.create());
        Store.delete(WorkflowServiceHelper.INSTANCE, new QFilter("businesskey", "=", key));
        // The plugin is created and notified only after the audit and the deletion, so notify runs
        // against the store as those steps left it.
        IWorkflowPlugin plugin = (IWorkflowPlugin) Class.forName(run.getString("plugin")).getDeclaredConstructor().newInstance();
        plugin.notify(new AgentExecution(entity, key));
        printLog("== workflow approved " + entity + " " + key);
    }

    private static void printLog(String step) {
        for (String line : HostLog.drain()) {
            System.out.println("  " + line);
        }
        System.out.println(step);
    }

    /**
     * Prints the heading, then the drained log lines, then the data entity's fields on one line. A
     * reference field prints as its number followed by its pk in parentheses; any other value
     * prints in its string form.
     */
    private static void print(String step, FormView view) {
        System.out.println("== " + step);
        for (String line : HostLog.drain()) {
            System.out.println("  " + line);
        }
        StringBuilder values = new StringBuilder();
        for (Map.Entry<String, Object> e : view.getModel().getDataEntity().values().entrySet()) {
            Object v = e.getValue();
            values.append(' ').append(e.getKey()).append('=')
                    .append(v instanceof DynamicObject ? ((DynamicObject) v).getString("number") + "(" + ((DynamicObject) v).getPkValue() + ")" : v);
        }
        // An entity with no fields prints no fields line.
        if (values.length() > 0) {
            System.out.println("  fields:" + values);
        }
    }

    /** A nested object is a reference, an array of objects an entry, yyyy-MM-dd text a date. */
    public static DynamicObject toObject(String entity, JSONObject json) throws ParseException {
        // The type takes the entity name as given; nested entry rows take their field key as the
        // entity name.
        DynamicObject obj = new DynamicObject(new DynamicObjectType(entity));
        for (Map.Entry<String, Object> e : json.entrySet()) {
            Object v = e.getValue();
            // Only a non-empty array whose first item is an object becomes an entry collection,
            // and then every item must be an object or the cast fails. An empty array or an array
            // of scalars goes through value() and is stored as its JSON text: [1,2] becomes the
            // string "[1,2]".
            if (v instanceof JSONArray && !((JSONArray) v).isEmpty() && ((JSONArray) v).get(0) instanceof JSONObject) {
                DynamicObjectCollection rows = new DynamicObjectCollection();
                for (Object item : (JSONArray) v) {
                    rows.add(toObject(e.getKey(), (JSONObject) item));
                }
                obj.set(e.getKey(), rows);
            } else {
                obj.set(e.getKey(), value(v));
            }
        }
        return obj;
    }

    private static Object value(Object v) throws ParseException {
        if (v instanceof JSONObject) {
            JSONObject ref = new JSONObject((JSONObject) v);
            // The entity key names the referenced entity and is removed so it does not become a
            // field of the reference; without it, the type name is empty.
            Object entity = ref.remove("entity");
            return toObject(entity == null ? "" : entity.toString(), ref);
        }
        if (v instanceof Integer) {
            // Integers are widened so ids and counts compare as Long: 7 becomes 7L.
            return ((Integer) v).longValue();
        }
        // BigDecimal, Long, Boolean and null pass through unchanged.
        if (v instanceof BigDecimal || v instanceof Long || v instanceof Boolean || v == null) {
            return v;
        }
        String s = v.toString();
        // Only text that is exactly four, two and two digits joined by dashes is parsed as a date,
        // at midnight in the default time zone. SimpleDateFormat is lenient by default, so an
        // out-of-range month or day rolls over instead of failing. Other values become their
        // string form.
        return s.matches("\\d{4}-\\d{2}-\\d{2}") ? new SimpleDateFormat("yyyy-MM-dd").parse(s) : s;
    }
}
