/*
 * Gathers declaration constants: model version texts, the comma-separated field list of the main
 * declaration query, the set of entities whose sbbid holds a long key, and two labels. The set is
 * unmodifiable, so any change to it throws UnsupportedOperationException. Membership is by exact,
 * case-sensitive entity name.
 */
package kd.taxc.bdtaxr.common.constant;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;

/**
 * 申报表常量
 */
public class DeclareConstant {

    /** 申报模型版本 */
    public static final String MODEL_VERSION_ONE = "1.0";
    public static final String MODEL_VERSION_TWO = "2.0";
    public static final String MODEL_VERSION_THREE = "3.0";

    /** 申报表主表（tcvat_nsrxx）查询的全部字段 */
    public static final String ENTITY_MAIN_ALL_FIELD_STRING = "id,billno,org,type,skssqq,skssqz,declaredate,taxlimit,"
            + "billstatus,declarestatus,paystatus,paytype,declaretype,riskstatus,datatype,zerodeclare,templateid,"
            + "taxauthority,businessno,sbbid,bqybtse,taxtype,version,creator,createtime,modifier,modifytime";

    /** sbbid 字段为长整型（存申报表主键）的实体，其余实体的 sbbid 为文本 */
    public static final Set<String> LONG_SBBID_ENTITIES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "tcvat_nsrxx", "tctb_declare_entry", "bdtaxr_declare_risk")));

    private DeclareConstant() {
    }

    public static String getDeclaredDatdCn() {
        // Loads the localized label on each call rather than caching it.
        return ResManager.loadKDString("申报数据", "DeclareConstant_0", "taxc-bdtaxr-common", new Object[0]);
    }

    public static String getDeclaredEditingCn() {
        return ResManager.loadKDString("申报表编制", "DeclareConstant_1", "taxc-bdtaxr-common", new Object[0]);
    }
}
