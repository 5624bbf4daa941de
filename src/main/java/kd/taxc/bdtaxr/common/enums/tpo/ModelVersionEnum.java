/*
 * Wraps the three declaration model version strings from DeclareConstant in constants; getVersion
 * returns the underlying string unchanged.
 */
package kd.taxc.bdtaxr.common.enums.tpo;

import kd.taxc.bdtaxr.common.constant.DeclareConstant;

/**
 * 申报模型版本
 */
public enum ModelVersionEnum {
    MODEL1(DeclareConstant.MODEL_VERSION_ONE),
    MODEL2(DeclareConstant.MODEL_VERSION_TWO),
    MODEL3(DeclareConstant.MODEL_VERSION_THREE);

    private String version;

    ModelVersionEnum(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }
}
