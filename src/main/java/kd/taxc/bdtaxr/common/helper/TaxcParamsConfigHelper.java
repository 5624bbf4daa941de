/*
 * Reads settings from the single bdtaxr_param_setting_conf record with id 10, lists that entity's
 * field names, and checks whether that record exists.
 */
package kd.taxc.bdtaxr.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;

public class TaxcParamsConfigHelper {
   private static final Log LOGGER = LogFactory.getLog(TaxcParamsConfigHelper.class);

   private static final String BDTAXR_PARAM_SETTING_CONF = "bdtaxr_param_setting_conf";
   public static final long DEFAULT_ID = 10L;  // 默认id
   public static final String TZSMBL = "tzsmbl";

   /**
    * 获取系统配置参数, 返回参数值
    */
   public static String queryParamsConfig(String paramName) {
      try {
         // Only id and tzsmbl are selected. A missing record, a null value at toString, or any
         // other exception all lead to an empty string; exceptions are also logged.
         DynamicObject dbRecord = QueryServiceHelper.queryOne(BDTAXR_PARAM_SETTING_CONF, "id,tzsmbl",
               new QFilter("id", "=", DEFAULT_ID).toArray());
         if (dbRecord == null) {
            return "";
         }
         return dbRecord.get(paramName).toString();
      } catch(Exception e) {
         LOGGER.error(e);
         return "";
      }
   }

   /**
    * 获取所有表单的字段
    */
   public static String[] getAllParamsName() {
      String allFieldString = MetadataUtil.getAllFieldToQuery(BDTAXR_PARAM_SETTING_CONF);
      // The comma-separated field list from MetadataUtil is split into one name per element.
      return allFieldString.split(",");
   }

   /**
    * 检验指定id的表单信息是否存在
    * @return 存在返回true, 否则, false
    */
   public static boolean existRecord() {
      return QueryServiceHelper.exists(BDTAXR_PARAM_SETTING_CONF, DEFAULT_ID);
   }
}
