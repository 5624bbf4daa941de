// Stand-in for the Kingdee platform's PrivacyCenterServiceHelper: the privacy centre's desensitised fields. A field is
// desensitised when pcs_desensitize_field in the store has an enabled row for its entity, field and scene; its value
// is then masked by the row's rule (see DesensitizeStrategyFactory).
package kd.bos.servicehelper.privacy;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.privacy.DesensitizeStrategyFactory;
import kd.bos.privacy.model.PrivacyEncryptModel;
import kd.bos.servicehelper.QueryServiceHelper;

public class PrivacyCenterServiceHelper {

    private static DynamicObject config(String entityId, String field, String scene) {
        return QueryServiceHelper.queryOne("pcs_desensitize_field", "desensitizerule", new QFilter[]{
                new QFilter("entitynumber", "=", entityId), new QFilter("fieldkey", "=", field),
                new QFilter("scene", "=", scene), new QFilter("enable", "=", Boolean.TRUE)});
    }

    public static boolean isDesensitizeField(String entityId, String field, String lang, String scene, Object extend) {
        return config(entityId, field, scene) != null;
    }

    public static Object getDesensitizeValue(String entityId, String field, String lang, String scene, DynamicObject data, Object value) {
        DynamicObject config = config(entityId, field, scene);
        if (config == null || value == null) {
            return value;
        }
        PrivacyEncryptModel model = new PrivacyEncryptModel();
        model.setDesensitizeRule(config.getString("desensitizerule"));
        return DesensitizeStrategyFactory.getStrategy(model.getDesensitizeRule()).desensitize(model, value.toString());
    }
}
