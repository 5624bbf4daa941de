/*
 * Overrides the setParam hook of TcvatInitParams to fill the parameter map for these draft
 * templates, and returns the bqsfsyjzzc value from a policy confirmation record. The type picks
 * one of two query sets. The first filters by the taxperiod month range and the deadline; the
 * second requires exact start and end dates and a taxpayer type. Each set raises data-present
 * flags, loads three difference-deduction totals and reads the policy confirmation. Approved jzjt
 * filings that cover the period are then looked up, and their reduction item number is mapped
 * through the three static maps to tsfs, tsbl and a jmxmmc code.
 */
package kd.taxc.bdtaxr.common.formula.biz.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;

import org.apache.commons.collections4.CollectionUtils;

public class TcvatSjjtInitParams extends TcvatInitParams {

    //超税负退税
    private static final String jmxmmcId1 = "jmxmmc_jzjt_4";

    //专项法/税负预期返还/税负差异返还
    private static final String jmxmmcId2 = "jmxmmc_jzjt_3";

    //集团内资源综合利用/超税负
    private static final String jmxmmcId3 = "jmxmmc_jzjt_1";

    //集团内资源综合利用/按比例
    private static final String jmxmmcId4 = "jmxmmc_jzjt_2";

    private static final String jmxmmcId5 = "jmxmmc_jzjt_5";

    /**
     * Maps a reduction item number to its refund-method label, loaded through ResManager so the
     * text can be localized.
     */
    private static final Map<String, String> tsfsMap = new HashMap<String, String>() {
        {
            put(jmxmmcId1, ResManager.loadKDString("超税负退税", "TcvatSjjtInitParams_0", "taxc-bdtaxr-common"));
            put(jmxmmcId2, ResManager.loadKDString("", "TcvatSjjtInitParams_1", "taxc-bdtaxr-common"));
            put(jmxmmcId3, ResManager.loadKDString("超税负退税", "TcvatSjjtInitParams_0", "taxc-bdtaxr-common"));
            put(jmxmmcId4, ResManager.loadKDString("按比例退税", "TcvatSjjtInitParams_2", "taxc-bdtaxr-common"));
            put(jmxmmcId5, ResManager.loadKDString("超税负退税", "TcvatSjjtInitParams_0", "taxc-bdtaxr-common"));
        }
    };

    /**
     * Refund ratios written as percent strings; setParam keeps them as they are for one template
     * and turns them into decimal fractions for the others.
     */
    private static final Map<String, String> tsblMap = new HashMap<String, String>() {
        {
            put(jmxmmcId1, "3%");
            put(jmxmmcId2, "");
            put(jmxmmcId3, "3%");
            put(jmxmmcId4, "50%");
            put(jmxmmcId5, "6%");
        }
    };

    /**
     * key：减免项目名称编码
     * value：减免项目名称  1：超税负退税, 2: 专项法/税负预期返还/税负差异返还,3: 集团内资源综合利用/超税负退税,4:集团内资源综合利用/按比例退税
     */
    private static final Map<String, String> jmxmmcMap = new HashMap<String, String>() {
        {
            put(jmxmmcId1, "1");
            put(jmxmmcId2, "2");
            put(jmxmmcId3, "3");
            put(jmxmmcId4, "4");
            put(jmxmmcId5, "5");
        }
    };

    /**
     * Returns null when type matches neither branch or no policy confirmation record is found.
     */
    @Override
    protected String setParam(IPageCache cache, String type, String orgId, String startData, String endData, Map<String, String> param, String deadLine,
                              Date skssqq, Date skssqz) {
        String bqsfsyjzzc = null;
        // Built from the cached taxPayerType and draftpurpose: for example "zzsybnsr" and "sjjt"
        // give "draft_zzsybnsr_sjjt", the value later checked to decide how tsbl is written.
        param.put("templatetype", "draft_" + cache.get("taxPayerType") + "_" + cache.get("draftpurpose"));
        // Long.valueOf throws NumberFormatException when orgId is not numeric.
        QFilter orgFilter = new QFilter("org", QCP.equals, Long.valueOf(orgId));
        // The three totals stay "0" when type matches neither branch.
        String cekcdgBqfseHj = "0";
        String cekcdgBqfseHjJzjtF = "0";
        String cekcdgBqfseHjJzjtS = "0";
        if ("zzsybnsr".equals(type) || "draft_zzsybnsr_sjjt".equals(type)) {
            // substring(0, 7) keeps the year-month prefix of yyyy-MM-dd strings; a string shorter
            // than seven characters throws StringIndexOutOfBoundsException.
            QFilter taxPeriodFilter = new QFilter("taxperiod", QCP.large_equals, startData.substring(0, 7)).and(
                    new QFilter("taxperiod", QCP.less_equals, endData.substring(0, 7)));
            QFilter deadLineFilter = new QFilter("deadline", QCP.equals, deadLine);
            if (QueryServiceHelper.exists("tcvat_account_sum_sjjt", new QFilter[]{orgFilter,
                    taxPeriodFilter, deadLineFilter})) {
                // These flags are only ever set to "1" here; when no records exist this code does
                // not write the key.
                param.put("income", "1");
            }
            if (QueryServiceHelper.exists("tcvat_diffdeduct_sjjt", new QFilter[]{orgFilter,
                    taxPeriodFilter, deadLineFilter})) {
                param.put("diff", "1");
            }
            cekcdgBqfseHj = getCekcdgBqfseHj("tcvat_diffdeduct_sjjt", new QFilter[]{orgFilter, taxPeriodFilter, deadLineFilter});
            cekcdgBqfseHjJzjtF = getCekcdgBqfseHjJzjtF("tcvat_diffdeduct_sjjt", new QFilter[]{orgFilter, taxPeriodFilter, deadLineFilter});
            cekcdgBqfseHjJzjtS = getCekcdgBqfseHjJzjtS("tcvat_diffdeduct_sjjt", new QFilter[]{orgFilter, taxPeriodFilter, deadLineFilter});
            // Policy confirmation rows qualify when reportperiod lies within skssqq..skssqz and
            // draftpurpose matches; queryOne returns a single row even if several match.
            QFilter dateFilter = new QFilter("reportperiod", QCP.large_equals, skssqq).and(new QFilter("reportperiod", QCP.less_equals, skssqz));
            QFilter draftPurposeFilter = new QFilter("draftpurpose", QCP.equals, cache.get("draftpurpose"));
            DynamicObject policyConfirm = QueryServiceHelper.queryOne("tcvat_policy_confirm", "bqsfsyjzzc", new QFilter[]{
                            new QFilter("orgid", QCP.equals, Long.parseLong(orgId)),
                            dateFilter,
                            draftPurposeFilter
                    }
            );
            if (policyConfirm != null) {
                bqsfsyjzzc = policyConfirm.getString("bqsfsyjzzc");
            }
        }
        if ("zzsybnsr_ybhz".equals(type) || "draft_zzsybnsr_ybhz_sjjt".equals(type)) {
            // Unlike the month-range branch, this branch needs the record's start and end dates to
            // equal the period bounds exactly.
            QFilter skssqqzFilter = new QFilter("startdate", QCP.equals, skssqq).and(new QFilter("enddate", QCP.equals, skssqz));
            QFilter payerTypeFilter = new QFilter("taxpayertype", QCP.equals, cache.get("taxPayerType"));
            if (QueryServiceHelper.exists("tcvat_hz_account_sum_sjjt", new QFilter[]{orgFilter,
                    skssqqzFilter, payerTypeFilter})) {
                param.put("income", "1");
            }
            if (QueryServiceHelper.exists("tcvat_hz_diffdeduct_sjjt", new QFilter[]{orgFilter,
                    skssqqzFilter, payerTypeFilter})) {
                param.put("diff", "1");
            }
            if (QueryServiceHelper.exists("tcvat_hz_deduction_sum_jt", new QFilter[]{orgFilter,
                    skssqqzFilter, payerTypeFilter})) {
                param.put("deduct", "1");
            }
            // Here the policy confirmation only has to fall inside the period (start on or after
            // skssqq, end on or before skssqz) rather than match it exactly.
            QFilter dateFilter = new QFilter("startdate", QCP.large_equals, skssqq).and(
                    new QFilter("enddate", QCP.less_equals, skssqz));
            QFilter draftPurposeFilter = new QFilter("draftpurpose", QCP.equals, cache.get("draftpurpose"));
            DynamicObject policyConfirm = QueryServiceHelper.queryOne("tcvat_ybhz_policy_confirm", "bqsfsyjzzc", new QFilter[]{
                            new QFilter("orgid", QCP.equals, Long.parseLong(orgId)),
                            dateFilter,
                            draftPurposeFilter
                    }
            );
            if (policyConfirm != null) {
                bqsfsyjzzc = policyConfirm.getString("bqsfsyjzzc");
            }
            cekcdgBqfseHj = getCekcdgBqfseHj("tcvat_hz_diffdeduct_sjjt", new QFilter[]{orgFilter, skssqqzFilter, payerTypeFilter});
            cekcdgBqfseHjJzjtF = getCekcdgBqfseHjJzjtF("tcvat_hz_diffdeduct_sjjt", new QFilter[]{orgFilter, skssqqzFilter, payerTypeFilter});
            cekcdgBqfseHjJzjtS = getCekcdgBqfseHjJzjtS("tcvat_hz_diffdeduct_sjjt", new QFilter[]{orgFilter, skssqqzFilter, payerTypeFilter});
        }
        // "-" is the default when no filing is found; tsbl gets the "-" default only for the
        // draft_zzsybnsr_sjjt template, so other templates leave tsbl unset in that case.
        param.put("tsfs", "-");
        if ("draft_zzsybnsr_sjjt".equals(param.get("templatetype"))) {
            param.put("tsbl", "-");
        }

        // A filing applies only if its validity spans the whole period (starts on or before skssqq
        // and ends on or after skssqz) and its billstatus is "C".
        QFilter bayxqFilter = new QFilter("bayxqq", QCP.less_equals, skssqq).and(
                new QFilter("bayxqz", QCP.large_equals, skssqz));
        DynamicObjectCollection jzjtFilings = QueryServiceHelper.query("tcvat_jzjt_filing",
                "jmxmmc.number as jmxmmc",
                new QFilter[]{orgFilter, bayxqFilter,
                        new QFilter("billstatus", "=", "C")});
        if (CollectionUtils.isNotEmpty(jzjtFilings)) {
            // Takes the first non-blank label in query order; numbers missing from tsfsMap map to
            // null and are filtered out, and an empty string results if none remain.
            String tsfs = jzjtFilings.stream().map(item -> item.getString("jmxmmc"))
                    .map(tsfsMap::get).filter(StringUtils::isNotBlank).distinct().findFirst().orElse("");
            param.put("tsfs", tsfs);
            String tsbl = jzjtFilings.stream().map(item -> item.getString("jmxmmc"))
                    .map(tsblMap::get).filter(StringUtils::isNotBlank).distinct().findFirst().orElse("");
            if ("draft_zzsybnsr_sjjt".equals(param.get("templatetype"))) {
                param.put("tsbl", tsbl);
            } else {
                // For other templates the percent is turned into a fraction at scale 2, half up:
                // "50%" gives 0.50 and "3%" gives 0.03, formatted with "0.00#"; a blank ratio
                // gives zero.
                String tsblStr = tsbl.replace("%", "");
                BigDecimal tsblDecimal = BigDecimal.ZERO;
                if (StringUtils.isNotBlank(tsblStr)) {
                    tsblDecimal = new BigDecimal(tsblStr).divide(new BigDecimal("100"), 2, RoundingMode.HALF_UP);
                }
                param.put("tsbl", BigDecimalUtil.format(tsblDecimal, "0.00#"));
            }
            // Uses the first filing row only; if its number is not in jmxmmcMap the stored value
            // is null.
            param.put("jmxmmc", jmxmmcMap.get(jzjtFilings.get(0).getString("jmxmmc")));
        }
        param.put("cekcdgBqfseHj", cekcdgBqfseHj);
        param.put("cekcdgBqfseHjJzjtF", cekcdgBqfseHjJzjtF);
        param.put("cekcdgBqfseHjJzjtS", cekcdgBqfseHjJzjtS);
        // predeclaresbbid is read from param as filled before this hook runs, defaulting to "0"
        // when absent.
        final String predeclaresbbid = param.getOrDefault("predeclaresbbid", "0");
        String sqsbbFb3Qmye = getYbnsrSqsbbFb3Qmye(predeclaresbbid);
        param.put("sqsbbFb3Qmye", sqsbbFb3Qmye);

        return bqsfsyjzzc;
    }




}
