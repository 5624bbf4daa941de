/*
 * Reads tctb_tax_main tax main records, and a tax version table, for orgs; most queries are
 * limited to active rows by activeFilter. Loaders return full objects through
 * BusinessDataServiceHelper in a modifiable list, while id and existence checks use
 * QueryServiceHelper. Single-record lookups take the first loaded row, and enablement checks read
 * the category entry rows into per-org maps. queryTaxcMainByOrgIdAndWhereJson adds caller-supplied
 * field conditions to the active filter.
 */
package kd.taxc.bdtaxr.common.helper.tctb.taxcmain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

/**
 * 纳税主体信息（tctb_tax_main）数据服务。
 * 可用的纳税主体：已审核（status=C）且可用（enable=1），税制为中国（taxationsys=1）；
 * 税种登记在分录 categoryentryentity（taxtype、taxpayertype、enable），其他税费在分录 qtsfentity。
 */
public class TaxcMainDataServiceHelper {

    private static final String TCTB_TAX_MAIN = "tctb_tax_main";
    private static final String TCTB_TAX_VER = "tctb_tax_ver";
    private static final String CATEGORY_ENTRY = "categoryentryentity";
    /**
     * The same key as TaxationsysMappingEnum.CHN.
     */
    private static final long TAXATIONSYS_CHN = 1L;

    /**
     * Builds a new filter on each call, so callers may combine it without affecting other queries.
     */
    private static QFilter activeFilter() {
        // Active means audited status C, enable as the string 1, and the tax system with key 1.
        return new QFilter("status", "=", "C").and("enable", "=", "1").and("taxationsys", "=", TAXATIONSYS_CHN);
    }

    /**
     * A null field list loads every field, entries included; the ArrayList wrapper lets callers
     * change the list, which removeIf-style edits need.
     */
    private static List<DynamicObject> load(QFilter... filters) {
        return new ArrayList<>(Arrays.asList(BusinessDataServiceHelper.load(TCTB_TAX_MAIN, null, filters)));
    }

    private static DynamicObject first(List<DynamicObject> list) {
        // Null when nothing matches; with several matches, whichever row loads first is returned.
        return list.isEmpty() ? null : list.get(0);
    }

    /** 组织的可用纳税主体 */
    public static TaxResult<DynamicObject> queryTaxcMainByOrgId(Long orgId) {
        return new TaxResult<>(first(load(new QFilter("orgid", "=", orgId), activeFilter())));
    }

    /** 组织是否有可用的纳税主体 */
    public static TaxResult<Boolean> isTaxcMainByOrgId(Long orgId) {
        return new TaxResult<>(QueryServiceHelper.exists(TCTB_TAX_MAIN, new QFilter[]{new QFilter("orgid", "=", orgId), activeFilter()}));
    }

    /** 组织是否有可用的纳税主体且是纳税人 */
    public static TaxResult<Boolean> isTaxcMainByOrgIdAndIsTaxpayer(Long orgId) {
        return new TaxResult<>(QueryServiceHelper.exists(TCTB_TAX_MAIN, new QFilter[]{new QFilter("orgid", "=", orgId),
                new QFilter("taxorg.istaxpayer", "=", Boolean.TRUE), activeFilter()}));
    }

    /** 组织在某税制下的纳税主体，不论状态 */
    public static TaxResult<List<DynamicObject>> queryTaxcMainByOrgIdsWithNoStatus(List<Long> orgIds, long taxSystem) {
        // No activeFilter here, so drafts and disabled tax mains are returned too, but only for
        // the given tax system.
        return new TaxResult<>(load(new QFilter("orgid", "in", orgIds), new QFilter("taxationsys", "=", taxSystem)));
    }

    /** 所有可用纳税主体的组织id */
    public static TaxResult<List<Long>> queryTaxcMainOrgIds() {
        return new TaxResult<>(orgIds(activeFilter()));
    }

    /** 按纳税人识别号查可用纳税主体的组织id */
    public static TaxResult<List<Long>> queryTaxcMainOrgIdsByUnifiedsocialCodes(List<String> codes) {
        return new TaxResult<>(orgIds(new QFilter("taxorg.unifiedsocialcode", "in", codes), activeFilter()));
    }

    /**
     * distinct collapses orgs that have more than one matching tax main.
     */
    private static List<Long> orgIds(QFilter... filters) {
        return QueryServiceHelper.query(TCTB_TAX_MAIN, "orgid", filters).stream()
                .map(d -> d.getLong("orgid")).distinct().collect(Collectors.toList());
    }

    /** 按纳税人识别号查纳税主体 */
    public static TaxResult<DynamicObject> queryTaxcMainByUnifiedsocialCode(String code) {
        return new TaxResult<>(first(load(new QFilter("taxorg.unifiedsocialcode", "=", code), activeFilter())));
    }

    /** 按纳税人名称查纳税主体 */
    public static TaxResult<DynamicObject> queryTaxcMainByTaxpayer(String taxpayer) {
        return new TaxResult<>(first(load(new QFilter("taxorg.taxpayer", "=", taxpayer), activeFilter())));
    }

    /** 组织的纳税主体，税种分录只留该税种 */
    public static TaxResult<List<DynamicObject>> queryTaxcMainCategoryByOrgIdsAndTaxtype(List<Long> orgIds, String taxtype) {
        List<DynamicObject> mains = load(new QFilter("orgid", "in", orgIds), activeFilter());
        for (DynamicObject main : mains) {
            // Changes only the loaded objects in memory; for example, with taxtype zzs, rows for
            // qysds and yhs are dropped. Saving these objects would also save the trimmed entries.
            main.getDynamicObjectCollection(CATEGORY_ENTRY).removeIf(row -> !taxtype.equals(row.getString("taxtype")));
        }
        return new TaxResult<>(mains);
    }

    /** 组织的纳税主体及其企业所得税相关的登记信息（登记注册类型、登记时间、从业人数、资产总额），税种分录全留 */
    public static TaxResult<List<DynamicObject>> queryTaxcMainQysdsByOrgIds(List<Long> orgIds) {
        // Runs the same query as queryTaxcMainQtsfByOrgId; because all fields load, both category
        // and qtsf entries are present.
        return new TaxResult<>(load(new QFilter("orgid", "in", orgIds), activeFilter()));
    }

    public static TaxResult<List<DynamicObject>> queryTaxcMainFjsfByOrgId(List<Long> orgIds) {
        // Keeps only the fjsf rows in each tax main's category entries.
        return queryTaxcMainCategoryByOrgIdsAndTaxtype(orgIds, "fjsf");
    }

    /** 组织的纳税主体及其其他税费分录（qtsfentity） */
    public static TaxResult<List<DynamicObject>> queryTaxcMainQtsfByOrgId(List<Long> orgIds) {
        return new TaxResult<>(load(new QFilter("orgid", "in", orgIds), activeFilter()));
    }

    /** 组织其他税费税种是否启用 */
    public static TaxResult<Boolean> isTaxcMainQtsfEnableByOrgId(Long orgId) {
        // An org with no active tax main gets an empty map, and one without a qtsf row falls back
        // to false below.
        Map<String, Boolean> enables = isTaxcMainCategoryEnableByOrgIds(java.util.Collections.singletonList(orgId)).getData()
                .getOrDefault(orgId, new HashMap<>());
        return new TaxResult<>(enables.getOrDefault("qtsf", Boolean.FALSE));
    }

    /** 各组织各税种是否启用：组织id -> 税种 -> 是否启用 */
    public static TaxResult<Map<Long, Map<String, Boolean>>> isTaxcMainCategoryEnableByOrgIds(List<Long> orgIds) {
        Map<Long, Map<String, Boolean>> result = new LinkedHashMap<>();
        for (DynamicObject main : load(new QFilter("orgid", "in", orgIds), activeFilter())) {
            // If one org has several active tax mains, their entries merge into one map, and a
            // later row overwrites the same tax type.
            Map<String, Boolean> enables = result.computeIfAbsent(main.getLong("orgid"), k -> new HashMap<>());
            for (DynamicObject row : main.getDynamicObjectCollection(CATEGORY_ENTRY)) {
                // Either the text 1 or a boolean true counts as enabled.
                enables.put(row.getString("taxtype"), "1".equals(row.getString("enable")) || row.getBoolean("enable"));
            }
        }
        return new TaxResult<>(result);
    }

    /** 组织某税种在某日生效的最新税种认定（tctb_tax_ver，变更内容在分录 entryentity） */
    public static TaxResult<DynamicObject> queryTaxVerByOrgId(Long orgId, String tax, Date effectiveDate) {
        // Sorts versions effective on or before the date newest first; for example, versions
        // effective on day 1 and day 20, queried for day 10, give the day-1 version.
        DynamicObject[] vers = BusinessDataServiceHelper.load(TCTB_TAX_VER, null, new QFilter[]{new QFilter("org", "=", orgId),
                new QFilter("taxtype", "=", tax), new QFilter("effectivedate", "<=", effectiveDate)}, "effectivedate desc");
        // Null when no version is effective by that date.
        return new TaxResult<>(vers.length == 0 ? null : vers[0]);
    }

    /**
     * 组织的可用纳税主体是否满足条件。条件为 JSON 对象：字段 -> 值（值为数组时取 in）。
     */
    public static TaxResult<Boolean> queryTaxcMainByOrgIdAndWhereJson(Long orgId, String whereJson) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("orgid", "=", orgId));
        filters.add(activeFilter());
        JSONObject where = JSON.parseObject(whereJson);
        for (Map.Entry<String, Object> e : where.entrySet()) {
            Object v = e.getValue();
            // Array values become an in filter and scalars an equals filter; for example,
            // {"taxorg.istaxpayer":true} adds an equals test, and a JSON array value adds an in
            // test.
            filters.add(new QFilter(e.getKey(), v instanceof Collection ? "in" : "=", v));
        }
        // Keys are used as field names as given, so an unknown field makes the query fail rather
        // than being skipped.
        return new TaxResult<>(QueryServiceHelper.exists(TCTB_TAX_MAIN, filters.toArray(new QFilter[0])));
    }
}
