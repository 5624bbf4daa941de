/*
 * Runs formula calculation for imported report data. A static table maps each template type to the
 * formula keys it needs. cal looks up that list, or the single default key for types not in the
 * table. It then loads the matching formulas of the template and builds business parameters from
 * the org and period. Finally it passes these, with the caller's import data and field types, to
 * CalFormulaContext.calcUnknownKeys. cal returns nothing, so any result of the calculation is left
 * to calcUnknownKeys and the arguments it receives.
 */
package kd.taxc.bdtaxr.common.cal.eval;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.declare.initparam.InitParamsService;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.refactor.formula.context.CalFormulaContext;
import kd.taxc.bdtaxr.common.refactor.formula.db.QueryFormulaService;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;

/**
 * @Description 导入报表计算
 */
public class ImportReportCalService {

    /**
     * Fallback list used when a template type has no entry in map; Collections.singletonList makes
     * it immutable.
     */
    public static final List<String> defaultKeys = Collections.singletonList("tcvat_nsrxx#1#bqybtse");
    /**
     * Template type to the formula keys queried for it. Each key has three parts separated by '#'.
     * The map is filled once in the static block and only read afterwards; the Arrays.asList lists
     * are fixed-size, so adding to them throws.
     */
    private static final Map<String, List<String>> map = new HashMap<>();

    static {
        map.put("qysdsjb",Arrays.asList("tcvat_nsrxx#1#bqybtse",
                "tccit_qysds_zb#1#fsjybsdse",
                "tccit_qysds_zb#1#zyjsrsjynse",
                "tccit_qysds_zb#1#dfjsrsjynse",
                "tccit_qysds_zb#1#businesstype"));

        map.put("qysdsnb",Arrays.asList("tcvat_nsrxx#1#bqybtse",
                "tccit_qysds_a100000#1#bnybtsdse",
                "tccit_qysds_a100000#1#sjynsdse",
                "tccit_qysds_a100000#1#bnljsjyyjsdse"));

        map.put("zzsybnsr",Arrays.asList("tcvat_nsrxx#1#bqybtse",
                "tctb_declare_entry#1#bqdybtse","tcvat_ybnsr_zb#1#bqybtse","tcvat_ybnsr_zb#3#bqybtse",
                "tctb_declare_entry#2#bqdybtse",
                "tctb_declare_entry#3#bqdybtse","tcvat_ybnsr_zb#1#cswhjssbqybtse",
                "tctb_declare_entry#4#bqdybtse","tcvat_ybnsr_zb#1#jyffjbqybtsfe",
                "tctb_declare_entry#5#bqdybtse","tcvat_ybnsr_zb#1#dfjyfjbqybtsfe"));

        map.put("zzsxgmnsr",Arrays.asList("tcvat_nsrxx#1#bqybtse",
                "tctb_declare_entry#1#bqdybtse","tcvat_xgm_zb#1#bqybtse","tcvat_xgm_zb#2#bqybtse",
                "tctb_declare_entry#2#bqdybtse",
                "tctb_declare_entry#3#bqdybtse","tcvat_xgm_zb#5#cswhjssbqybtse",
                "tctb_declare_entry#4#bqdybtse","tcvat_xgm_zb#5#jyffjbqybtsfe",
                "tctb_declare_entry#5#bqdybtse","tcvat_xgm_zb#5#dfjyfjbqybtsfe"));

        map.put("zzsybnsr_zjg",Arrays.asList("tcvat_nsrxx#1#bqybtse",
                "tctb_declare_entry#1#bqdybtse",
                "tctb_declare_entry#2#bqdybtse","tctb_declare_entry#3#bqdybtse",
                "tctb_declare_entry#4#bqdybtse","tctb_declare_entry#5#bqdybtse"));

        map.put("zzsybnsr_fzjg",Arrays.asList("tcvat_nsrxx#1#bqybtse",
                "tctb_declare_entry#1#bqdybtse",
                "tctb_declare_entry#2#bqdybtse","tctb_declare_entry#3#bqdybtse",
                "tctb_declare_entry#4#bqdybtse","tctb_declare_entry#5#bqdybtse"));

        map.put("zzsybnsr_ybhz",Arrays.asList("tcvat_nsrxx#1#bqybtse",
                "tctb_declare_entry#1#bqdybtse","tcvat_ybnsr_zb#3#bqybtse","tcvat_ybnsr_zb#1#bqybtse",
                "tctb_declare_entry#2#bqdybtse",
                "tctb_declare_entry#3#bqdybtse","tcvat_ybnsr_zb#1#cswhjssbqybtse",
                "tctb_declare_entry#4#bqdybtse","tcvat_ybnsr_zb#1#jyffjbqybtsfe",
                "tctb_declare_entry#5#bqdybtse","tcvat_ybnsr_zb#1#dfjyfjbqybtsfe"));

        map.put("zzsybnsr_hz_zjg",Arrays.asList("tcvat_nsrxx#1#bqybtse",
                "tctb_declare_entry#1#bqdybtse",
                "tcvat_ybnsr_zb#1#bqybtse","tcvat_ybnsr_zb#3#bqybtse",
                "tctb_declare_entry#2#bqdybtse",
                "tctb_declare_entry#3#bqdybtse",
                "tctb_declare_entry#4#bqdybtse",
                "tctb_declare_entry#5#bqdybtse",
                "tcvat_ybnsr_zb#1#cswhjssbqybtse",
                "tcvat_ybnsr_zb#1#jyffjbqybtsfe",
                "tcvat_ybnsr_zb#1#dfjyfjbqybtsfe"));

        map.put("zzsybnsr_yz_zjg",Arrays.asList("tcvat_nsrxx#1#bqybtse",
                "tctb_declare_entry#1#bqdybtse",
                "tcvat_ybnsr_zb#1#bqybtse","tcvat_ybnsr_zb#3#bqybtse",
                "tctb_declare_entry#2#bqdybtse",
                "tctb_declare_entry#3#bqdybtse",
                "tctb_declare_entry#4#bqdybtse",
                "tctb_declare_entry#5#bqdybtse",
                "tcvat_ybnsr_zb#1#cswhjssbqybtse",
                "tcvat_ybnsr_zb#1#jyffjbqybtsfe",
                "tcvat_ybnsr_zb#1#dfjyfjbqybtsfe"));

        map.put("zzsybnsr_yz_fzjg",Arrays.asList("tcvat_nsrxx#1#bqybtse",
                "tctb_declare_entry#1#bqdybtse",
                "tcvat_ybnsr_zb#1#bqybtse","tcvat_ybnsr_zb#3#bqybtse",
                "tctb_declare_entry#2#bqdybtse",
                "tctb_declare_entry#3#bqdybtse",
                "tcvat_ybnsr_zb#1#cswhjssbqybtse",
                "tctb_declare_entry#4#bqdybtse",
                "tcvat_ybnsr_zb#1#jyffjbqybtsfe",
                "tctb_declare_entry#5#bqdybtse",
                "tcvat_ybnsr_zb#1#dfjyfjbqybtsfe"));

        map.put("fjsf",Arrays.asList("tcvat_nsrxx#1#bqybtse",
                "tctb_declare_entry#2#bqdybtse"));

        map.put("kjqysds",Arrays.asList("tcvat_nsrxx#1#bqybtse",
                "tcnfep_kjqysds_entity#1#payeename",
                "tcnfep_kjqysds_entity#1#taxregistplace",
                "tcnfep_kjqysds_entity#1#incomeitems",
                "tcnfep_kjqysds_entity#1#ynssde",
                "tcnfep_kjqysds_entity#1#ynse",
                "tcnfep_kjqysds_entity#1#sjse"));

        // etrscsum is the only list here that does not start with tcvat_nsrxx#1#bqybtse, so for
        // this type that key is not queried.
        map.put("etrscsum",Arrays.asList("tcetr_declare_main#1#mdtsehj",
                "tcetr_declare_main#1#ytse",
                "tcetr_declare_main#1#mdse"));

    }

    /**
     * templatetype selects both the key list and the init-param service. orgId must parse as a
     * long, or Long.parseLong throws NumberFormatException before any calculation starts.
     * startDate and endDate are passed on as given, without parsing.
     */
    public static void cal(Long templateid, String templatetype, String orgId, String startDate, String endDate, Map<String, String> importDataMap, Map<String, EntityField> typeMap) {
        List<QFilter> listFilters = new ArrayList<>();
        // A type missing from map falls back to defaultKeys, so a type such as "xyz" queries only
        // tcvat_nsrxx#1#bqybtse. A null templatetype also takes the default, because HashMap
        // accepts a null key lookup.
        listFilters.add(new QFilter("formulakey", "in", map.getOrDefault(templatetype,defaultKeys)));
        // The template id is compared as text, so 1001 becomes "1001"; a null id becomes the
        // string "null" rather than throwing.
        listFilters.add(new QFilter("templateid", "=", String.valueOf(templateid)));
        // The or is built inside this single filter, so formula type 1 or 4 stays grouped apart
        // from the key and template conditions.
        listFilters.add(new QFilter("formulatype", "=", "1").or(new QFilter("formulatype", "=", "4")));
        Map<String, FormulaVo> formulaVoMap = QueryFormulaService.getFormulaVoMap(listFilters);
        DeclareRequestModel requestModel = new DeclareRequestModel();
        requestModel.setOrgId(Long.parseLong(orgId));
        requestModel.setSkssqq(startDate);
        requestModel.setSkssqz(endDate);
        // Business parameters come from the init-param service chosen by the template type. They
        // are built from the org id and the period set on requestModel just above.
        Map<String, String> businessMap = InitParamsService.getInitParams(templatetype).buildBizParam(requestModel);
        //计算未知key值
        CalFormulaContext calFormulaContext = new CalFormulaContext();
        // businessMap is copied into a new HashMap, so calcUnknownKeys gets its own mutable map
        // rather than the one returned by buildBizParam.
        calFormulaContext.calcUnknownKeys(importDataMap, new HashMap<>(businessMap), formulaVoMap, typeMap);
    }


}
