/*
 * Holds result codes for tax cloud calls; only the success code, 200, is defined.
 */
package kd.taxc.bdtaxr.common.errorcode;

/**
 * 税务云服务调用结果编码（TaxResult 的 code）
 */
public enum TaxcErrorCode {

    /**
     * 调用成功
     */
    TAXC_SUCCESS_CODE("200");

    private final String code;

    TaxcErrorCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
