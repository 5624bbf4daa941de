// Part of the stand-in host (not a Kingdee class): entity operations with the operation plugins the scenario
// registers for an entity, run in the host's order: onPreparePropertys, onAddValidators and the validators (a bill
// they report is left out), beginOperationTransaction, the store action (save, delete, or the status change of
// submit/unsubmit/audit/unaudit; a submit starts the entity's enabled workflow), all in one transaction, then
// afterExecuteOperationTransaction. A do-nothing operation runs the same plugins and validators without the store
// action.
package kd.bos.host;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;

public final class Operations {

    private static final Map<String, List<String>> PLUGINS = new HashMap<>();

    private Operations() {
    }

    public static void register(String entity, List<String> pluginClasses) {
        PLUGINS.put(entity, pluginClasses);
    }

    public static void clear() {
        PLUGINS.clear();
    }

    public static OperationResult run(String key, String entity, DynamicObject[] objs) {
        return run(key, entity, objs, false);
    }

    public static OperationResult run(String key, String entity, DynamicObject[] objs, boolean donothing) {
        OperationResult result = new OperationResult();
        List<AbstractOperationServicePlugIn> plugins = create(entity, result);
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        plugins.forEach(p -> p.onPreparePropertys(prepare));
        ExtendedDataEntity[] rows = new ExtendedDataEntity[objs.length];
        for (int i = 0; i < objs.length; i++) {
            load(entity, objs[i], prepare.getFieldKeys());
            rows[i] = new ExtendedDataEntity(objs[i], i);
        }
        AddValidatorsEventArgs add = new AddValidatorsEventArgs();
        plugins.forEach(p -> p.onAddValidators(add));
        Set<Object> refused = new HashSet<>();
        for (AbstractValidator validator : add.getValidators()) {
            validator.setOperateKey(key);
            validator.setDataEntities(rows);
            validator.validate();
            for (ValidationErrorInfo error : validator.getErrors()) {
                result.addErrorInfo(error);
                refused.add(error.getPkValue());
            }
        }
        List<DynamicObject> passed = new ArrayList<>();
        for (DynamicObject obj : objs) {
            if (!refused.contains(obj.getPkValue())) {
                passed.add(obj);
            }
        }
        if (passed.isEmpty() && objs.length > 0) {
            return result;
        }
        BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(key, passed.toArray(new DynamicObject[0]));
        TXHandle tx = TX.required();
        try {
            // Only beginOperationTransaction is fired around the store action here. The Kingdee
            // operation service also calls beforeExecuteOperationTransaction on each plugin before
            // the transaction opens, and endOperationTransaction before it commits. This stub
            // calls neither, so a plugin's code in those two events never runs.
            plugins.forEach(p -> p.beginOperationTransaction(begin));
            if (!donothing) {
                act(key, entity, begin.getDataEntities());
            }
        } catch (RuntimeException e) {
            tx.markRollback();
            result.addErrorInfo(new ValidationErrorInfo("", null, 0, 0, key, "", e.getMessage(), ErrorLevel.Error));
            return result;
        } finally {
            tx.close();
        }
        for (DynamicObject done : begin.getDataEntities()) {
            result.getSuccessPkIds().add(done.getPkValue());
        }
        AfterOperationArgs after = new AfterOperationArgs(key, begin.getDataEntities());
        plugins.forEach(p -> p.afterExecuteOperationTransaction(after));
        return result;
    }

    private static List<AbstractOperationServicePlugIn> create(String entity, OperationResult result) {
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        for (String name : PLUGINS.getOrDefault(entity, new ArrayList<>())) {
            try {
                AbstractOperationServicePlugIn p = (AbstractOperationServicePlugIn) Class.forName(name).getDeclaredConstructor().newInstance();
                p.initialize(EntityMetadataCache.getDataEntityType(entity), result);
                plugins.add(p);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("operation plugin not found: " + name, e);
            }
        }
        return plugins;
    }

    /** The fields a plugin asked for are read from the stored bill when the given one lacks them. */
    private static void load(String entity, DynamicObject obj, List<String> fieldKeys) {
        DynamicObject stored = obj.getPkValue() == null ? null : Store.byId(entity, obj.getPkValue());
        for (String field : fieldKeys) {
            if (!obj.containsProperty(field)) {
                obj.set(field, stored == null ? null : stored.get(field));
            }
        }
    }

    private static void act(String key, String entity, DynamicObject[] objs) {
        switch (key) {
            case "save":
                SaveServiceHelper.save(objs);
                return;
            case "delete":
                for (DynamicObject obj : objs) {
                    DeleteServiceHelper.delete(entity, new QFilter[]{new QFilter("id", "=", obj.getPkValue())});
                }
                return;
            case "submit":
                setStatus(objs, "B");
                startWorkflow(entity, objs);
                return;
            case "unsubmit":
            case "unaudit":
                setStatus(objs, "A");
                return;
            case "audit":
                setStatus(objs, "C");
                return;
            default:
        }
    }

    private static void setStatus(DynamicObject[] objs, String billstatus) {
        for (DynamicObject obj : objs) {
            obj.set("billstatus", billstatus);
        }
        SaveServiceHelper.save(objs);
    }

    private static void startWorkflow(String entity, DynamicObject[] objs) {
        List<DynamicObject> defs = Store.find("wf_processdefinition", new QFilter("entrabill", "=", entity), new QFilter("enable", "=", "enable"));
        if (defs.isEmpty()) {
            return;
        }
        for (DynamicObject obj : objs) {
            DynamicObject instance = new DynamicObject(new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType(WorkflowServiceHelper.INSTANCE));
            instance.set("businesskey", String.valueOf(obj.getPkValue()));
            instance.set("entitynumber", entity);
            instance.set("procdefid", defs.get(0).getPkValue());
            instance.set("currentnode", "audit");
            Store.save(WorkflowServiceHelper.INSTANCE, instance);
            HostLog.record("workflow started " + entity + " " + obj.getPkValue());
        }
    }
}
