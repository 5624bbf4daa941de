/*
 * Lists the fetch methods a rule line can use; each constant carries the lowercase combo value
 * stored in the datatype field.
 */
package kd.taxc.bdtaxr.common.enums;

/**
 * 规则行的取数方式（datatype 下拉值）
 */
public enum DataType {
    /** 直接取数 */
    ZJQS("zjqs"),
    /** 含税价换算税额 */
    HSJHSSE("hsjhsse"),
    /** 不含税价换算税额 */
    BHSJHSSE("bhsjhsse"),
    /** 不含税价换算含税价 */
    BHSJHSHSJ("bhsjhshsj"),
    /** 税额换算含税价 */
    SEHSHSJ("sehshsj"),
    /** 计算分类取数 */
    JSFLQS("jsflqs"),
    /** 差异税率倒算取数 */
    CYSLDSQS("cysldsqs");

    private String code;

    DataType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
