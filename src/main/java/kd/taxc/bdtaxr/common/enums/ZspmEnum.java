/*
 * Catalogues levy items, each tied to a template type, a Long id, a code number, a localized name
 * and a tax category. It offers lookups over values() by name with template type, by number, by id
 * and by template type. Constants built with the longer constructor also carry a zero-declaration
 * parameter key plus zero and empty field lists. The shorter constructor leaves those three null,
 * and getZeroZspmEnums uses that null to tell the two groups apart. Every single-result lookup
 * returns the first match in declaration order, or null when nothing matches.
 */
package kd.taxc.bdtaxr.common.enums;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.taxc.bdtaxr.common.constant.BaseTaxCategory;
import kd.taxc.bdtaxr.common.constant.ZspmConstant;
import kd.taxc.bdtaxr.common.i18n.MultiLangEnumBridge;

public enum ZspmEnum {

    GHJH("qtsf_tysbb", ZspmConstant.ID_GHJH_ZPSM,"0086", new MultiLangEnumBridge("工会经费","ZspmEnum_0","taxc-bdtaxr-common"),"zerodeclare_ghjf", ZspmConstant.zeroFields_ty, ZspmConstant.emptyFields, BaseTaxCategory.QTSR),

//工会筹备金
    GHCBJ("qtsf_tysbb", ZspmConstant.ID_GHCBJ_ZPSM,"0087", new MultiLangEnumBridge("工会筹备金","ZspmEnum_1","taxc-bdtaxr-common"),"zerodeclare_ghcbj", ZspmConstant.zeroFields_ty, ZspmConstant.emptyFields,BaseTaxCategory.QTSR),
    //地方水利建设基金
    DFSLJSJJ("qtsf_tysbb", ZspmConstant.ID_DFSLJSJJ_ZPSM,"0089", new MultiLangEnumBridge("地方水利建设基金","ZspmEnum_2","taxc-bdtaxr-common"),"zerodeclare", ZspmConstant.zeroFields_ty, ZspmConstant.emptyFields,BaseTaxCategory.SLHSZXSR),

    //堤围防护费
    DWFHF("qtsf_tysbb", ZspmConstant.ID_DWFHF_ZPSM,"0090", new MultiLangEnumBridge("堤围防护费","ZspmEnum_3","taxc-bdtaxr-common"),BaseTaxCategory.SLHSZXSR),

    CZLJCLF("qtsf_fsstysbb", ZspmConstant.ID_CZLJCLF_ZPSM,"0091", new MultiLangEnumBridge("城镇垃圾处理费","ZspmEnum_4","taxc-bdtaxr-common"),"zerodeclare_czljcl", ZspmConstant.zeroFields_fssrty, ZspmConstant.emptyFields,BaseTaxCategory.JSXZSYXSFSR),

    /**
     * Shares id, number 0089 and name with DFSLJSJJ and differs only in template type, so
     * valueOfNumber and valueOfZspmId always resolve to DFSLJSJJ; only lookups that also check
     * template type can reach this constant.
     */
    DFSLJSJJFS("qtsf_fsstysbb", ZspmConstant.ID_DFSLJSJJ_ZPSM,"0089", new MultiLangEnumBridge("地方水利建设基金","ZspmEnum_2","taxc-bdtaxr-common"),"zerodeclare", ZspmConstant.zeroFields_fssrty, ZspmConstant.emptyFields,BaseTaxCategory.SLHSZXSR),

    WHSYJSF("whsyjsf", ZspmConstant.ID_WHSYJSF_ZPSM,"0096", new MultiLangEnumBridge("文化事业建设费","ZspmEnum_5","taxc-bdtaxr-common"),BaseTaxCategory.WHSYJSF),
    //水土保持补偿费
    STBCBCF("qtsf_fsstysbb", ZspmConstant.ID_STBCBCF_ZPSM,"301760101", new MultiLangEnumBridge("水土保持补偿费收入","ZspmEnum_6","taxc-bdtaxr-common"),BaseTaxCategory.STBCBCF),
    //水土保持补偿费收入-建设期收入
    STBCBCF_JSQSR("qtsf_fsstysbb", ZspmConstant.ID_STBCBCF_JSQSR_ZPSM,"301760102", new MultiLangEnumBridge("水土保持补偿费收入-建设期收入","ZspmEnum_7","taxc-bdtaxr-common"), BaseTaxCategory.STBCBCF),
    //水土保持补偿费收入-开采期收入
    STBCBCF_KCQSR("qtsf_fsstysbb", ZspmConstant.ID_STBCBCF_KCQSR_ZPSM,"301760103", new MultiLangEnumBridge("水土保持补偿费收入-开采期收入","ZspmEnum_8","taxc-bdtaxr-common"), BaseTaxCategory.STBCBCF),
    //水土保持补偿费收入-其他收入
    STBCBCF_QTSR("qtsf_fsstysbb", ZspmConstant.ID_STBCBCF_QTSR_ZPSM,"301760104", new MultiLangEnumBridge("水土保持补偿费收入-其他收入","ZspmEnum_9","taxc-bdtaxr-common"), BaseTaxCategory.STBCBCF),

    ;



    private String templateType;
    private Long id;
    private String number;
    private MultiLangEnumBridge  name;
    /**
     * Null for constants made with the five-argument constructor, where zeroFields and emptyFields
     * are null as well, so callers must check before iterating them.
     */
    private String paramKey;
    private List<String> zeroFields;
    private List<String> emptyFields;
    private Long taxcatetory;
    ZspmEnum(String templateType, Long id, String number, MultiLangEnumBridge name, Long taxcatetory) {
        this.templateType = templateType;
        this.id = id;
        this.number = number;
        this.name = name;
        this.taxcatetory = taxcatetory;
    }

    ZspmEnum(String templateType, Long id, String number, MultiLangEnumBridge name, String paramKey, List<String> zeroFields, List<String> emptyFields, Long taxcatetory) {
        this.templateType = templateType;
        this.id = id;
        this.number = number;
        this.name = name;
        this.paramKey = paramKey;
        this.zeroFields = zeroFields;
        this.emptyFields = emptyFields;
        this.taxcatetory = taxcatetory;
    }

    public String getTemplateType() {
        return templateType;
    }

    public void setTemplateType(String templateType) {
        this.templateType = templateType;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    /**
     * Calls loadKDString on every invocation, so the name lookups below compare zspmName against
     * the string it returns rather than against a stored value.
     */
    public String getName() {
        return name.loadKDString();
    }


    public String getParamKey() {
        return paramKey;
    }

    public List<String> getZeroFields() {
        return zeroFields;
    }

    public List<String> getEmptyFields() {
        return emptyFields;
    }

    public Long getTaxcatetory() {
        return taxcatetory;
    }

    /**
     * Both name and template type must match, which is what separates DFSLJSJJ from DFSLJSJJFS:
     * the shared name with qtsf_tysbb reaches DFSLJSJJ, and with qtsf_fsstysbb it reaches
     * DFSLJSJJFS.
     */
    public static Long getZspmIdByNameAndTemplateType(String zspmName, String templateType) {
        for (ZspmEnum zspmEnum : values()) {
            if (zspmEnum.getName().equals(zspmName) && zspmEnum.getTemplateType().equals(templateType)) {
                return zspmEnum.getId();
            }
        }
        return null;
    }

    /**
     * Uses the same matching as getZspmIdByNameAndTemplateType but returns the tax category
     * instead of the id.
     */
    public static Long getTaxcatetoryByNameAndTemplateType(String zspmName, String templateType) {
        for (ZspmEnum zspmEnum : values()) {
            if (zspmEnum.getName().equals(zspmName) && zspmEnum.getTemplateType().equals(templateType)) {
                return zspmEnum.getTaxcatetory();
            }
        }
        return null;
    }

    /**
     * Collects ids in declaration order. For whsyjsf the list holds only WHSYJSF's id, and an
     * unknown template type gives an empty list, not null.
     */
    public static List<Long> getZspmIdsByTemplateType(String templateType) {
        List<ZspmEnum> zspmEnums = new ArrayList<>();
        for (ZspmEnum zspmEnum : values()) {
            if (zspmEnum.getTemplateType().equals(templateType)) {
                zspmEnums.add(zspmEnum);
            }
        }
        return zspmEnums.stream().map(ZspmEnum::getId).collect(Collectors.toList());
    }

    /**
     * 获取指定模板类型下配置了零申报参数的征收品目
     */
    public static List<ZspmEnum> getZeroZspmEnums(String templateType) {
        // Selection hinges on paramKey being non-null. Example: qtsf_tysbb yields GHJH, GHCBJ and
        // DFSLJSJJ but not DWFHF, which was built without a parameter key; qtsf_fsstysbb yields
        // CZLJCLF and DFSLJSJJFS.
        List<ZspmEnum> zeroZspmList = new ArrayList<>();
        for (ZspmEnum zspmEnum : values()) {
            if (zspmEnum.getTemplateType().equals(templateType)&& zspmEnum.getParamKey() != null) {
                zeroZspmList.add(zspmEnum);
            }
        }
        return zeroZspmList;
    }

    public static ZspmEnum valueOfNumber(String number) {
        for (ZspmEnum zspmEnum : values()) {
            if (zspmEnum.getNumber().equals(number)) {
                return zspmEnum;
            }
        }
        return null;
    }

    /**
     * Takes the id as a String and compares it with String.valueOf of each stored id, so the
     * argument must be the plain decimal text of the Long.
     */
    public static Long getTaxcatetoryByZspmId(String ZspmId) {
        for (ZspmEnum zspmEnum : values()) {
            if (String.valueOf(zspmEnum.getId()).equals(ZspmId)) {
                return zspmEnum.getTaxcatetory();
            }
        }
        return null;
    }
    /**
     * Compares with equals on the boxed Long, so a null argument finds nothing and returns null.
     */
    public  static ZspmEnum valueOfZspmId(Long zspmId) {
        for (ZspmEnum zspmEnum : values()) {
            if (zspmEnum.getId().equals(zspmId)) {
                return zspmEnum;
            }
        }
        return null;
    }

}
