/*
 * Wraps the platform privacy services for tax forms. It can mark a list control so its value stays
 * hidden until revealed, and list an entity's fields that the privacy center marks as desensitized
 * for the current language in the FORM scene. It can also mask a value either by entity field
 * metadata or by a desensitize rule id. The masking methods log exceptions raised inside their try
 * blocks and fall back to the unmasked value.
 */
package kd.taxc.bdtaxr.common.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.privacy.DesensitizeStrategyFactory;
import kd.bos.privacy.IDesensitizeStrategy;
import kd.bos.privacy.model.PrivacyEncryptModel;
import kd.bos.servicehelper.privacy.PrivacyCenterServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;

/**
 * 脱敏帮助类
 */
public class TaxcPrivacyHelper {

        private static Log logger = LogFactory.getLog(TaxcPrivacyHelper.class);

    /**
     * 设置在单据列表中支持小眼睛显示
     * @param view 视图
     * @param field 字段
     */
    public static void setSmallEyes(IFormView view,String field){
        // The update nests as item, then privacy, then the flags canshowdetail and isprivacy, both
        // set to true, and applies to the control keyed by field.
        Map<String ,Object> itemMap = new HashMap<>(4);
        Map<String ,Object> typeMap = new HashMap<>(4);
        Map<String ,Object> valueMap = new HashMap<>(4);
        valueMap.put("canshowdetail",true);
        valueMap.put("isprivacy",true);
        typeMap.put("privacy",valueMap);
        itemMap.put("item",typeMap);
        view.updateControlMetadata(field,itemMap);
    }

    /**
     *  获取实体中支持设置脱敏字段
     * @param entityId 实体id
     * @return 脱敏字段信息
     */
      public static List<PrivacyFieldVo>  getPrivacyProp(String entityId){
            ArrayList<PrivacyFieldVo> privacyFieldVos = new ArrayList<>();
            // An empty entityId returns an empty list.
            if (EmptyCheckUtils.isNotEmpty(entityId)){
                String[] fields = MetadataUtil.getAllFieldStringNoCollection(entityId).split(",");
                for(String field : fields){
                    // Makes one privacy-center call per field. There is no try here, so an
                    // exception from any field stops the scan and reaches the caller.
                    boolean desensitizeField = PrivacyCenterServiceHelper.isDesensitizeField(entityId, field, Lang.get().toString(), "FORM",
                                null);
                    if(desensitizeField){
                            // Each entry records only the field and entity; both rule ids stay
                            // null.
                            PrivacyFieldVo privacyFieldVo = new PrivacyFieldVo(field,entityId,null);
                            privacyFieldVos.add(privacyFieldVo);
                    }
                }
            }
            return privacyFieldVos;
      }

    /**
     * 是否是脱敏字段
     * @param entityId 实体id
     * @param field 字段
     * @return bool
     */
    public static boolean isPrivacyProp(String entityId,String field){
        // Any exception is logged and the field is treated as not desensitized.
        try {
            return PrivacyCenterServiceHelper.isDesensitizeField(entityId,field,Lang.get().toString(), "FORM",
                    null);
        }catch (Exception e){
            logger.error(e);
        }
        return false;
    }

    /**
     * 根据实体元数据脱敏
     * @param entityId 实体id
     * @param field 字段
     * @param object 数据对象
     * @return 脱敏值
     */
    public static String desensitizeByMeta(String entityId, String field, DynamicObject object){
        try{
            // The data object is passed as context together with its own value for field.
            Object desensitizeValue = PrivacyCenterServiceHelper.getDesensitizeValue(entityId, field, Lang.get().toString(),
                    "FORM", object, object.get(field));
            // A result that is not a String raises ClassCastException, which is caught below and
            // answered with the raw value.
            return (String) desensitizeValue;
        }catch (Exception e){
            logger.error(e);
        }
        // The fallback is String.valueOf of the raw value, so a null value comes back as the text
        // "null". This line is outside the try, so a null object throws here.
        return String.valueOf(object.get(field));
    }

    /**
     * 根据实体元数据脱敏
     * @param entityId 实体id
     * @param field 字段
     * @param val 需要脱敏的值
     * @return 脱敏值
     */
    public static String desensitizeByMeta(String entityId, String field, String val){
        try{
            // Only the bare value is masked; no data object is supplied as context.
            Object desensitizeValue = PrivacyCenterServiceHelper.getDesensitizeValue(entityId, field, Lang.get().toString(),
                    "FORM", null, val);
            return (String) desensitizeValue;
        }catch (Exception e){
            logger.error(e);
        }
        // On failure, the input is returned unchanged.
        return val;
    }

    /**
     * 根据脱敏规则id脱敏
     * @param val 需要脱敏的值
     * @param desensitizeRuleId 脱敏规则id
     * @return 脱敏值
     */
    public static String desensitizeByRule(String val, String desensitizeRuleId) {
        try {
            // A new model is built for each call, with a fixed field type, the given rule id, and
            // type SYSTEM. The strategy is chosen by the same rule id.
            PrivacyEncryptModel encryptModel = new PrivacyEncryptModel();
            encryptModel.setFieldType("12");
            encryptModel.setDesensitizeRule(desensitizeRuleId);
            encryptModel.setDesensitizeType("SYSTEM");
            IDesensitizeStrategy strategy = DesensitizeStrategyFactory.getStrategy(desensitizeRuleId);
            String desensitize = strategy.desensitize(encryptModel, val);
            return desensitize;
        } catch (Exception e) {
            logger.error(e);
        }
        return val;
    }
        /**
         * Carries one desensitized field's details. getPrivacyProp fills only field and entityId.
         */
        static class PrivacyFieldVo{
            private String field;
            private String entityId;
            private String desensitizeRuleId;
            /**
             * The constructor does not set encryptRuleId; it is set only through its setter.
             */
            private String encryptRuleId;

            public PrivacyFieldVo(String field, String entityId, String desensitizeRuleId) {
                this.field = field;
                this.entityId = entityId;
                this.desensitizeRuleId = desensitizeRuleId;
            }

            public String getField() {
                return field;
            }

            public void setField(String field) {
                this.field = field;
            }

            public String getEntityId() {
                return entityId;
            }

            public void setEntityId(String entityId) {
                this.entityId = entityId;
            }

            public String getDesensitizeRuleId() {
                return desensitizeRuleId;
            }

            public void setDesensitizeRuleId(String desensitizeRuleId) {
                this.desensitizeRuleId = desensitizeRuleId;
            }

            public String getEncryptRuleId() {
                return encryptRuleId;
            }

            public void setEncryptRuleId(String encryptRuleId) {
                this.encryptRuleId = encryptRuleId;
            }
        }

}
