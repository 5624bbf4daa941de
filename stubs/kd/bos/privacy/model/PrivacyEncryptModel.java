// Stand-in for the Kingdee platform's PrivacyEncryptModel: what to desensitise a value by (field type, rule, rule type).
package kd.bos.privacy.model;

public class PrivacyEncryptModel {

    private String fieldType;
    private String desensitizeRule;
    private String desensitizeType;

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public String getDesensitizeRule() {
        return desensitizeRule;
    }

    public void setDesensitizeRule(String desensitizeRule) {
        this.desensitizeRule = desensitizeRule;
    }

    public String getDesensitizeType() {
        return desensitizeType;
    }

    public void setDesensitizeType(String desensitizeType) {
        this.desensitizeType = desensitizeType;
    }
}
