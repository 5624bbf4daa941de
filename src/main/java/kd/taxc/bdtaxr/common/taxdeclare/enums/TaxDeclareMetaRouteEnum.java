/*
 * Each constant pairs an appId with a page entity name and a list page entity name for a "two"
 * variant and for a "three" variant. getEnumByDeclarePage finds a constant by its two-variant page
 * name alone; the other names are only read back through the getters.
 */
package kd.taxc.bdtaxr.common.taxdeclare.enums;

/**
 * 一体化申报 表单页面跳转配置
 */
public enum TaxDeclareMetaRouteEnum {

    tcnfep_kj("tcnfep_kj","tcnfep","tcnfep_kjqysds_declare","tcnfep_kj_declare_new","tcnfep_kj_declare_main","tcnfep_kj_decl_main_new"),
    tcnfep_dkdj("tcnfep_dkdj","tcnfep","tcnfep_dkdj_declare","tcnfep_dkdj_declare_new","tcnfep_dkdj_declare_main","tcnfep_dkdj_decl_main_new"),
    /**
     * The tcvat and tccit constants hold "" for both three-variant names, so their getters return
     * an empty string, not null.
     */
    TCVAT_SB("tcvat_sb","tcvat","tcvat_declare_home","","tcvat_zzs_declare_list",""),
    TCCIT_NB("tccit_nb","tccit","tccit_newmainpage","","tccit_quarterly_report",""),
    TCCIT_JB("tccit_jb","tccit","tccit_seasonal_declare2","","tccit_query_report","")
    ;

    private String name;
    private String appid;
    private String twoMetaEntity;
    private String threeMetaEntity;

    private String twoListMetaEntity;
    private String threeListMetaEntity;

    /**
     * The match is exact and case-sensitive against twoMetaEntity only. A null declarePage throws
     * NullPointerException because equals is called on it. Unknown pages return null.
     */
    public static TaxDeclareMetaRouteEnum getEnumByDeclarePage(String declarePage) {
        for (TaxDeclareMetaRouteEnum value : values()) {
            if (declarePage.equals(value.getTwoMetaEntity())) {
                return value;
            }
        }
        return null;
    }

    TaxDeclareMetaRouteEnum(String name, String appid, String twoMetaEntity, String threeMetaEntity,String twoListMetaEntity,String threeListMetaEntity) {
        this.name = name;
        this.appid = appid;
        this.twoMetaEntity = twoMetaEntity;
        this.threeMetaEntity = threeMetaEntity;
        this.twoListMetaEntity=twoListMetaEntity;
        this.threeListMetaEntity=threeListMetaEntity;
    }

    public String getTwoListMetaEntity() {
        return twoListMetaEntity;
    }

    public String getThreeListMetaEntity() {
        return threeListMetaEntity;
    }

    public String getName() {
        return name;
    }

    public String getAppid() {
        return appid;
    }

    public String getTwoMetaEntity() {
        return twoMetaEntity;
    }

    public String getThreeMetaEntity() {
        return threeMetaEntity;
    }

}
