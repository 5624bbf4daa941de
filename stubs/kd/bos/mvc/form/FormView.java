// Stand-in for the Kingdee platform's form view: runs a form's plugins through their lifecycle and records
// what the user is shown (messages, confirms, forms opened, visibility, data returned) in HostLog.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Control;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.form.ShowFormHelper;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.Save;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import java.util.stream.Collectors;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.host.Operations;
import kd.bos.host.HostLog;
import kd.bos.mvc.FormDataModel;
import kd.bos.mvc.cache.PageCache;

public class FormView implements IFormView {

    private static final AtomicLong PAGES = new AtomicLong();
    private static final Map<String, IFormView> OPEN = new HashMap<>();
    /** Plugin classes of the forms the host knows (form id to class names), from the scenario. */
    private static final Map<String, List<String>> FORM_PLUGINS = new HashMap<>();

    private final FormShowParameter parameter;
    private final FormDataModel model;
    private final IPageCache pageCache;
    private final List<IFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<Class<?>, Object> services = new HashMap<>();
    private final Map<String, Boolean> visible = new LinkedHashMap<>();
    private final Map<String, Boolean> enable = new LinkedHashMap<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<String> messages = new ArrayList<>();
    private final List<FormView> children = new ArrayList<>();
    private ConfirmCallBackListener pendingConfirm;
    private String pendingCustomVaule;
    /** Form id to the keys of its "do nothing" operations (the plugins do their work), from the scenario. */
    private static final Map<String, List<String>> DONOTHING = new HashMap<>();
    private Object returnData;
    private boolean closed;

    public FormView(FormShowParameter parameter, FormDataModel model) {
        this.parameter = parameter;
        if (parameter.getPageId() == null) {
            parameter.setPageId("page" + PAGES.incrementAndGet());
        }
        this.model = model;
        this.pageCache = new PageCache(parameter.getPageId());
        model.setListener(e -> plugins.forEach(p -> p.propertyChanged(e)));
        services.put(kd.bos.form.plugin.FormViewPluginProxy.class, new kd.bos.form.plugin.FormViewPluginProxy(plugins));
        services.put(IPageCache.class, pageCache);
        services.put(kd.bos.form.IClientViewProxy.class, new kd.bos.form.IClientViewProxy(parameter.getFormId()));
        synchronized (OPEN) {
            OPEN.put(parameter.getPageId(), this);
        }
    }

    public static void registerForm(String formId, List<String> pluginClasses) {
        FORM_PLUGINS.put(formId, pluginClasses);
    }

    public static void registerDonothing(String formId, List<String> operateKeys) {
        DONOTHING.put(formId, operateKeys);
    }

    public static void clearForms() {
        DONOTHING.clear();
        FORM_PLUGINS.clear();
        FORM_CONTROLS.clear();
    }

    /** Controls of the forms the host knows (form id to the controls' keys and kinds), from the scenario. */
    private static final Map<String, Map<String, String>> FORM_CONTROLS = new HashMap<>();

    /**
     * Declares a form's controls by kind: "BasedataEdit:bos_org" (a base-data field and its entity), "TextEdit",
     * or another control class of kd.bos.form.field / control / container (as "Container:a,b") or kd.bos.ext.form.control.
     */
    public static void registerControls(String formId, Map<String, String> controls) {
        FORM_CONTROLS.put(formId, controls);
    }

    private void createControls() {
        Map<String, String> specs = FORM_CONTROLS.get(parameter.getFormId());
        if (specs == null) {
            return;
        }
        specs.forEach((key, spec) -> {
            String[] parts = spec.split(":");
            Control control = null;
            for (String pkg : new String[]{"kd.bos.form.field.", "kd.bos.form.control.", "kd.bos.ext.form.control.", "kd.bos.form.container.",
                    "kd.bos.form.cardentry."}) {
                try {
                    Class<?> cls = Class.forName(pkg + parts[0]);
                    control = (Control) (parts.length > 1 ? cls.getConstructor(String.class, String.class).newInstance(key, parts[1])
                            : cls.getConstructor(String.class).newInstance(key));
                    break;
                } catch (ClassNotFoundException ignored) {
                    // try the next package
                } catch (ReflectiveOperationException ex) {
                    throw new IllegalArgumentException("control " + spec + " not made", ex);
                }
            }
            if (control == null) {
                throw new IllegalArgumentException("unknown control kind " + spec);
            }
            putControl(control);
        });
    }

    public void addPlugin(IFormPlugin plugin) {
        plugin.setView(this);
        plugins.add(plugin);
    }

    public List<IFormPlugin> getPlugins() {
        return plugins;
    }

    /** The host's open: initialize, registerListener, data created or loaded, beforeBindData, afterBindData. */
    public FormView open(DynamicObject loaded) {
        EventObject e = new EventObject(this);
        plugins.forEach(IFormPlugin::initialize);
        plugins.forEach(p -> p.registerListener(e));
        if (loaded != null) {
            LoadDataEventArgs load = new LoadDataEventArgs(model, loaded);
            plugins.forEach(p -> p.loadData(load));
            model.setDataEntity(load.getDataEntity());
            plugins.forEach(p -> p.afterLoadData(e));
        } else {
            model.beginInit();
            plugins.forEach(p -> p.afterCreateNewData(e));
            model.endInit();
        }
        plugins.forEach(p -> p.beforeBindData(e));
        plugins.forEach(p -> p.afterBindData(e));
        model.setDataChanged(false);
        return this;
    }

    /** Creates the plugins named by class and opens the form. */
    public static FormView open(FormShowParameter parameter, FormDataModel model, List<String> pluginClasses, DynamicObject loaded) {
        return create(parameter, model, pluginClasses).open(loaded);
    }

    /** The form with its declared controls and the plugins named by class, not opened yet. */
    public static FormView create(FormShowParameter parameter, FormDataModel model, List<String> pluginClasses) {
        FormView view = new FormView(parameter, model);
        view.createControls();
        for (String cls : pluginClasses) {
            view.addPlugin(plugin(cls));
        }
        return view;
    }

    private static IFormPlugin plugin(String cls) {
        try {
            return (IFormPlugin) Class.forName(cls).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException ex) {
            throw new IllegalArgumentException("plugin not found: " + cls, ex);
        }
    }

    private void show(String kind, String msg) {
        messages.add(kind + ": " + msg);
        HostLog.record("[" + parameter.getFormId() + "] " + kind + ": " + msg);
    }

    public List<String> getMessages() {
        return messages;
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    public Boolean isVisible(String key) {
        return visible.get(key);
    }

    public Boolean isEnable(String key) {
        return enable.get(key);
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public String getEntityId() {
        return parameter.getFormId();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public IFormView getParentView() {
        return getView(parameter.getParentPageId());
    }

    @Override
    public IFormView getView(String pageId) {
        synchronized (OPEN) {
            return pageId == null ? null : OPEN.get(pageId);
        }
    }

    /** An open view by its page id. */
    public static IFormView find(String pageId) {
        synchronized (OPEN) {
            return pageId == null ? null : OPEN.get(pageId);
        }
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return getView(pageId);
    }

    /** The top view: the view reached through the parents. */
    @Override
    public IFormView getMainView() {
        IFormView parent = getParentView();
        return parent == null ? this : parent.getMainView();
    }

    /**
     * Only recorded in this stub; the platform brings the page to the front in the client.
     */
    @Override
    public void activate() {
        show("activated", getPageId());
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, k -> new Control(k, this));
    }

    public void putControl(Control control) {
        control.setView(this);
        controls.put(control.getKey(), control);
        if (control instanceof BasedataEdit) {
            model.declareReference(control.getKey(), ((BasedataEdit) control).getBaseEntityId());
        }
    }

    /**
     * The user opens a base-data field's F7: its listeners filter or cancel, then the list shows the rows of the
     * base entity meeting the filters; a value given is then picked (set on the field, in an entry row if row >= 0).
     */
    public void f7Select(String key, int row, Object pick) {
        BasedataEdit edit = getControl(key);
        ListShowParameter list = ShowFormHelper.createShowListForm(edit.getBaseEntityId(), false);
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(edit, model.getProperty(key), list, row);
        for (BeforeF7SelectListener l : edit.getBeforeF7SelectListeners()) {
            l.beforeF7Select(e);
        }
        if (e.isCancel()) {
            show("F7 cancelled", key);
            return;
        }
        list.setParentPageId(getPageId());
        shownForms.add(list);
        show("F7 list", list + " rows " + listRows(list).stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
        if (pick != null) {
            model.setValue(key, pick, row);
        }
    }

    /** The rows a list shows: its filters, and those its registered list plugins add in setFilter. */
    private static List<DynamicObject> listRows(ListShowParameter list) {
        List<QFilter> filters = new ArrayList<>(list.getListFilterParameter().all());
        if (!list.getCustPlugins().isEmpty()) {
            ListView listView = new ListView(list, list.getBillFormId());
            SetFilterEvent e = new SetFilterEvent(listView, filters);
            for (String cls : list.getCustPlugins()) {
                AbstractListPlugin plugin = (AbstractListPlugin) plugin(cls);
                listView.addPlugin(plugin);
                plugin.setFilter(e);
            }
        }
        return Store.find(list.getBillFormId(), filters.toArray(new QFilter[0]));
    }

    /**
     * The user opens the F7 of a filter grid's row (row index; the grid's row count for a new row) on a base-data
     * column such as "org.number": the listeners filter, preselect or cancel, then the list shows.
     */
    public void filterF7(String key, String fieldName, int rowIndex) {
        FilterGrid grid = getControl(key);
        String[] parts = fieldName.split("\\.");
        IDataEntityProperty head = EntityMetadataCache.getDataEntityType(grid.getEntityNumber()).findProperty(parts[0]);
        String refEntity = head instanceof BasedataProp ? ((BasedataProp) head).getBaseEntityId() : null;
        BeforeFilterF7SelectEvent e = new BeforeFilterF7SelectEvent(grid, fieldName, refEntity, parts[parts.length - 1], rowIndex);
        grid.getBeforeF7SelectListeners().forEach(l -> l.beforeF7Select(e));
        if (e.isCancel()) {
            show("F7 cancelled", fieldName);
            return;
        }
        List<Object> ids = Store.find(e.getRefEntityId(), e.getCustomQFilters().toArray(new QFilter[0])).stream()
                .map(DynamicObject::getPkValue).collect(Collectors.toList());
        show("F7 list", e.getRefEntityId() + " filter " + e.getCustomQFilters() + " rows " + ids + " selected "
                + java.util.Arrays.toString(e.getSelectedIds()) + (e.getCustomParams().isEmpty() ? "" : " params " + e.getCustomParams()));
    }

    /** The user picks rows (by id) in the last list shown of an entity; the list closes and returns them. */
    public void listSelect(String entity, List<Object> ids) {
        for (int i = shownForms.size() - 1; i >= 0; i--) {
            FormShowParameter shown = shownForms.get(i);
            if (shown instanceof ListShowParameter && entity.equals(((ListShowParameter) shown).getBillFormId())) {
                ListSelectedRowCollection rows = new ListSelectedRowCollection();
                for (DynamicObject r : listRows((ListShowParameter) shown)) {
                    if (ids.stream().anyMatch(id -> Store.same(id, r.getPkValue()))) {
                        rows.add(new ListSelectedRow(r.getPkValue(), r.getString("number"), r.getString("name")));
                    }
                }
                show("list rows picked", entity + " " + rows);
                CloseCallBack callBack = shown.getCloseCallBack();
                if (callBack != null) {
                    ClosedCallBackEvent ce = new ClosedCallBackEvent(this, callBack.getActionId(), rows);
                    plugins(callBack.getPlugin(), callBack.getClassName()).forEach(p -> p.closedCallBack(ce));
                }
                return;
            }
        }
        throw new IllegalStateException("no list of " + entity + " shown");
    }

    @Override
    public void setVisible(Boolean value, String... keys) {
        for (String k : keys) {
            visible.put(k, value);
        }
    }

    @Override
    public void setEnable(Boolean value, String... keys) {
        for (String k : keys) {
            enable.put(k, value);
        }
    }

    @Override
    public void showMessage(String msg) {
        show("message", msg);
    }

    @Override
    public void showErrorNotification(String msg) {
        show("error", msg);
    }

    @Override
    public void showTipNotification(String msg) {
        show("tip", msg);
    }

    /**
     * The delay is ignored in this stub; the platform keeps the tip on screen for that time.
     */
    @Override
    public void showTipNotification(String msg, Integer delay) {
        showTipNotification(msg);
    }

    @Override
    public void showSuccessNotification(String msg) {
        show("success", msg);
    }

    /**
     * The delay is ignored here too; the platform uses it for how long the notice stays.
     */
    @Override
    public void showSuccessNotification(String msg, Integer delay) {
        showSuccessNotification(msg);
    }

    @Override
    public void showOperationResult(OperationResult result) {
        show(result.isSuccess() ? "success" : "error", String.valueOf(result.getMessage()));
    }

    @Override
    public void showForm(FormShowParameter child) {
        child.setParentPageId(getPageId());
        shownForms.add(child);
        show("form shown", child.toString());
        List<String> classes = FORM_PLUGINS.get(child.getFormId());
        if (classes != null) {
            children.add(open(child, new FormDataModel(child.getFormId()), classes, null));
        }
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
        // Only the last confirm is kept, and it waits for answerConfirm instead of a user's click.
        // A second confirm shown before an answer replaces the first one's listener.
        pendingConfirm = listener;
        pendingCustomVaule = null;
        show("confirm", msg + (listener == null ? "" : " [" + listener.getCallBackId() + "]"));
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options) {
        showConfirm(msg, options, null);
    }

    /**
     * Detail text, confirm type and button names are ignored in this stub, and only the custom
     * value reaches the callback event; the platform shows them in the dialog.
     */
    @Override
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type,
                            ConfirmCallBackListener listener, Map<Integer, String> btnNameMaps, String customVaule) {
        showConfirm(msg, options, listener);
        pendingCustomVaule = customVaule;
    }

    /**
     * The delay is ignored and nothing is displayed in this stub; the platform shows a loading
     * mask with the tip.
     */
    @Override
    public void showLoading(kd.bos.dataentity.entity.LocaleString tip, int delay) {
        show("loading", String.valueOf(tip));
    }

    @Override
    public void hideLoading() {
        show("loading", "hidden");
    }

    /** The client is asked to call the form back by this name (the scenario's clientCallBack action does it). */
    @Override
    public void addClientCallBack(String name) {
        addClientCallBack(name, 0);
    }

    /**
     * Nothing is scheduled in this stub and the delay is ignored. The platform has the client call
     * the form back after the delay; here the callback runs only when clientCallBack is called
     * directly.
     */
    @Override
    public void addClientCallBack(String name, int delay) {
        show("client callback asked", name);
    }

    @Override
    public void setStatus(kd.bos.bill.OperationStatus status) {
        parameter.setStatus(status);
    }

    @Override
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        showConfirm(msg, options, listener);
    }

    @Override
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type,
                            ConfirmCallBackListener listener, Map<Integer, String> btnNameMaps) {
        showConfirm(msg, options, listener);
    }

    @Override
    public <T> void addService(Class<T> type, T service) {
        services.put(type, service);
    }

    @Override
    public <T> T getService(Class<T> type) {
        return type.cast(services.get(type));
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
        show("returned to parent", String.valueOf(data));
    }

    @Override
    public Object getReturnData() {
        return returnData;
    }

    @Override
    public void close() {
        kd.bos.form.events.BeforeClosedEvent before = new kd.bos.form.events.BeforeClosedEvent(this);
        plugins(null, null).forEach(p -> p.beforeClosed(before));
        if (before.isCancel()) {
            show("close cancelled", getPageId());
            return;
        }
        closed = true;
        show("closed", getPageId());
        CloseCallBack callBack = parameter.getCloseCallBack();
        FormView parent = (FormView) getParentView();
        if (callBack != null && parent != null) {
            ClosedCallBackEvent e = new ClosedCallBackEvent(parent, callBack.getActionId(), returnData);
            parent.plugins(callBack.getPlugin(), callBack.getClassName()).forEach(p -> p.closedCallBack(e));
        }
    }

    /** The plugin a callback names (by object or class), or every plugin when it names none. */
    private List<AbstractFormPlugin> plugins(IFormPlugin target, String className) {
        List<AbstractFormPlugin> out = new ArrayList<>();
        for (IFormPlugin p : plugins) {
            boolean named = target == null && className == null || p == target
                    || target == null && p.getClass().getName().equals(className);
            if (named && p instanceof AbstractFormPlugin) {
                out.add((AbstractFormPlugin) p);
            }
        }
        return out;
    }

    public List<FormView> getChildren() {
        return children;
    }

    /** The user clicks a control. */
    public void click(String key) {
        EventObject e = new EventObject(getControl(key));
        plugins(null, null).forEach(p -> p.click(e));
    }

    /** The user clicks a toolbar item; an item with an operation key then runs that operation. */
    public void itemClick(String itemKey, String operationKey) {
        ItemClickEvent e = new ItemClickEvent(this, itemKey, operationKey);
        plugins(null, null).forEach(p -> p.itemClick(e));
        if (operationKey != null && !operationKey.isEmpty()) {
            invokeOperation(operationKey);
        }
    }

    /** The data a form operation runs on: the form's data. */
    protected DynamicObject[] operationData() {
        return new DynamicObject[]{model.getDataEntity()};
    }

    /** A form operation: beforeDoOperation (a plugin may cancel), the operation, afterDoOperation. */
    public OperationResult invokeOperation(String operateKey) {
        boolean donothing = DONOTHING.getOrDefault(parameter.getFormId(), new ArrayList<>()).contains(operateKey);
        FormOperate operate = "save".equals(operateKey) ? new Save(operateKey, this)
                : donothing ? new kd.bos.entity.operate.Donothing(operateKey, this) : new FormOperate(operateKey, this);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        for (AbstractFormPlugin p : plugins(null, null)) {
            p.beforeDoOperation(before);
        }
        if (before.isCancel()) {
            show("operation cancelled", operateKey);
            return null;
        }
        // a do-nothing operation runs the entity's operation plugins but not the host's own action
        OperationResult result = Operations.run(operateKey, getEntityId(), operationData(), donothing);
        show("operation", operateKey + " " + result);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result);
        plugins(null, null).forEach(p -> p.afterDoOperation(after));
        return result;
    }

    /** The client calls the form back by a name. */
    public void clientCallBack(String name) {
        kd.bos.form.events.ClientCallBackEvent e = new kd.bos.form.events.ClientCallBackEvent(this, name);
        plugins(null, null).forEach(p -> p.clientCallBack(e));
    }

    /** A custom control sends an event. */
    public void customEvent(String key, String eventName, String eventArgs) {
        CustomEventArgs e = new CustomEventArgs(getControl(key), key, eventName, eventArgs);
        plugins(null, null).forEach(p -> p.customEvent(e));
    }

    /** The user answers the last confirm shown. */
    public void answerConfirm(MessageBoxResult answer) {
        ConfirmCallBackListener listener = pendingConfirm;
        pendingConfirm = null;
        if (listener != null) {
            MessageBoxClosedEvent e = new MessageBoxClosedEvent(this, listener.getCallBackId(), answer, pendingCustomVaule);
            plugins(listener.getPlugin(), null).forEach(p -> p.confirmCallBack(e));
        }
    }

    /**
     * Empty in this stub; the platform sends the model's current values to the client's controls.
     */
    @Override
    public void updateView() {
    }

    /**
     * Also empty here; the platform refreshes the given control in the client.
     */
    @Override
    public void updateView(String key) {
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        show("control metadata", key + " " + metadata);
    }

    /**
     * Empty in this stub; the platform sends the given view's pending actions to the client.
     */
    @Override
    public void sendFormAction(IFormView view) {
    }

    /**
     * Only recorded in this stub; the platform opens the address in the browser.
     */
    @Override
    public void openUrl(String url) {
        show("url opened", url);
    }

    /**
     * Only recorded in this stub; the platform opens an upload dialog in the client.
     */
    @Override
    public void showUpload(kd.bos.upload.UploadOption option, String callBackKey) {
        show("upload shown", callBackKey + " " + option);
    }
}
