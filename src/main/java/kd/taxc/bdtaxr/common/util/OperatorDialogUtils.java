/*
 * Writes operation log entries through the platform ILogService. The type-based overloads resolve
 * a tax type code through CalendarTaxType and use its operate code as the business app id. The
 * appid variant passes the caller's id straight through. Every path ends in a private saveDialog
 * that fills an AppLogInfo and adds it to the log service.
 */
package kd.taxc.bdtaxr.common.util;

import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.service.ServiceFactory;
import kd.taxc.bdtaxr.common.enums.CalendarTaxType;

public class OperatorDialogUtils {

    /**
     * 操作日志
     * @param type 税种类型
     * @param entityName 单据名称
     * @param operateName 操作标签
     * @param operateDescription 操作描述
     */
    public static void operateDialog(String type,String entityName,
                                     String operateName,String operateDescription){
        // When getValueByType returns null, no log is written and the caller gets no signal.
        CalendarTaxType valueByType = CalendarTaxType.getValueByType(type);
        if (null!=valueByType){
            String operateCode = valueByType.getOperatecode();
            saveDialog(operateCode,entityName, operateName, operateDescription);
        }
    }

    /**
     * 操作日志（包含组织）
     * @param type 税种类型
     * @param entityName 单据名称
     * @param operateName 操作标签
     * @param operateDescription 操作描述
     * @param orgId 组织ID
     */
    public static void operateDialog(String type,String entityName,
                        String operateName,String operateDescription,Long orgId){
        CalendarTaxType valueByType = CalendarTaxType.getValueByType(type);
        if (null!=valueByType){
            String operateCode = valueByType.getOperatecode();
            saveDialog(operateCode ,entityName, operateName, operateDescription,orgId);
        }
    }


    /**
     * Skips the tax-type lookup: the caller supplies the business app id directly, and no
     * organization is recorded.
     */
    public static void operateDialogByAppid(String appid,String entityName, String operateName, String operateDescription){
        saveDialog(appid, entityName, operateName, operateDescription);
    }

    private static void saveDialog(String appid,String entityName, String operateName,String operateDescription){
        AppLogInfo appLogInfo = new AppLogInfo();
        appLogInfo.setBizAppID(appid);
        //判断是哪个单据调用的
        appLogInfo.setBizObjID(entityName);
        // The log service is looked up on every call rather than kept in a field.
        ILogService service = ServiceFactory.getService(ILogService.class);
        appLogInfo.setOpName(operateName);
        appLogInfo.setOpDescription(operateDescription);
        service.addLog(appLogInfo);
    }
    private static void saveDialog(String appid,String entityName,
                                  String operateName,String operateDescription,Long orgId){
        AppLogInfo appLogInfo = new AppLogInfo();
        appLogInfo.setBizAppID(appid);
        //判断是哪个单据调用的
        appLogInfo.setBizObjID(entityName);
        // Only this overload records an organization id on the entry.
        appLogInfo.setOrgID(orgId);
        ILogService service = ServiceFactory.getService(ILogService.class);
        appLogInfo.setOpName(operateName);
        appLogInfo.setOpDescription(operateDescription);
        service.addLog(appLogInfo);
    }

}
