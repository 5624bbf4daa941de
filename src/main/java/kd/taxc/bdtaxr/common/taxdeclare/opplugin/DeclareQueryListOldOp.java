/*
 * Handles the delete operation on declaration records in two phases. Inside the transaction it
 * reloads each record, clears its status through the matching status service and deletes the
 * report for that org, template type and period. After the transaction it calls a remote
 * element-refresh service for each record that was cleared. A failed record gets an error and is
 * dropped from the operation. Only successful records reach successObj, so
 * beginOperationTransaction must run before afterExecuteOperationTransaction.
 */
package kd.taxc.bdtaxr.common.taxdeclare.opplugin;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.taxc.bdtaxr.common.enums.TableTypeMapTemplateTypeEnum;
import kd.taxc.bdtaxr.common.refactor.template.TemplateUtils;
import kd.taxc.bdtaxr.common.taxdeclare.IStatusService;
import kd.taxc.bdtaxr.common.taxdeclare.StatusServiceFactory;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class DeclareQueryListOldOp extends AbstractOperationServicePlugIn {
    private static Log logger = LogFactory.getLog(DeclareQueryListOp.class);
    /**
     * Holds the reloaded declarations whose delete steps succeeded. It is filled in
     * beginOperationTransaction and read after the transaction, carrying state between the two
     * phases of one operation.
     */
    private List<DynamicObject> successObj = Lists.newArrayList();

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        String operationKey = e.getOperationKey();
        if ("delete".equals(operationKey)) {
            for (DynamicObject entity : successObj) {
                //调用元素刷新接口
                callElementFresh(entity);
            }
        }
    }

    private void callElementFresh(DynamicObject entity) {
        // Any failure, such as a null org or a template type with no enum mapping, is only logged,
        // so a refresh problem does not undo the completed delete.
        try {
            // 选中组织、开始日期、结束日期、evt类型
            String templatetype = entity.getString("type");
            Long orgId = entity.getDynamicObject("org").getLong("id");
            Date skssqq = entity.getDate("skssqq");
            Date skssqz = entity.getDate("skssqz");
            // Remote call to executorElement on the tctb EleAutoUpdate service. It passes the org
            // id, the period dates formatted by DateUtils.format, and the table type mapped from
            // the template type.
            DispatchServiceHelper.invokeBizService("taxc", "tctb", "EleAutoUpdate", "executorElement", new Object[]{orgId.toString(), DateUtils.format(skssqq), DateUtils.format(skssqq), DateUtils.format(skssqz), TableTypeMapTemplateTypeEnum.getEnumByTemplateType(templatetype).getTableType()});
            logger.info("调用元素刷新接口参数 orgId：" + orgId + "-skssqq:" + skssqq + "-skssqz" + skssqz + "-type" + TableTypeMapTemplateTypeEnum.getEnumByTemplateType(templatetype).getTableType());
        } catch (Exception e1) {
            logger.error("调用元素刷新接口失败：" + e1);
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        String operationKey = args.getOperationKey();
        if ("delete".equals(operationKey)) {
            DynamicObject[] dataEntities = args.getDataEntities();
            List<DynamicObject> successObjs = new ArrayList<>();
            for (DynamicObject entity : dataEntities) {
                try {
                    Object pkValue = entity.getPkValue();
                    // Reloads the full record by primary key under the operation's bill entity
                    // type, so type, org and period are available whatever fields the operation
                    // loaded.
                    DynamicObject declare = BusinessDataServiceHelper.loadSingle(pkValue, getBillEntityType().getName());
                    String templatetype = declare.getString("type");
                    Long orgId = declare.getDynamicObject("org").getLong("id");
                    Date skssqq = declare.getDate("skssqq");
                    Date skssqz = declare.getDate("skssqz");

                    IStatusService service = StatusServiceFactory.getService(templatetype);
                    // Template types with no registered status service skip the status clean-up
                    // but still have their report deleted.
                    if (service != null) {
                        service.delete(orgId.toString(), DateUtils.format(skssqq), DateUtils.format(skssqz));
                    }
                    TemplateUtils.deleteReport(orgId, templatetype, skssqq, skssqz, null);
                    successObjs.add(entity);
                    successObj.add(declare);
                } catch (Exception e) {
                    logger.error(e);
                    String msg = String.format(ResManager.loadKDString("%s：删除申报数据失败。", "DeclareQueryListOldOp_0", "taxc-bdtaxr-common", new Object[0]), entity.getString("billno"));
                    ValidationErrorInfo info = new ValidationErrorInfo("", "", 0, 0,
                            "delete_declare_error", "", msg, ErrorLevel.Error);
                    // An error is recorded on the operation result instead of being thrown, so the
                    // remaining records are still processed.
                    operationResult.addErrorInfo(info);
                }
            }
            // Replaces the data entities with the successes only, keeping failed records out of
            // the rest of the delete.
            args.setDataEntities(successObjs.toArray(new DynamicObject[0]));
        }
    }
}
