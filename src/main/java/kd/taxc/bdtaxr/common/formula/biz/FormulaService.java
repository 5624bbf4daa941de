/*
 * Runs a declaration page's data through its page cache. query stores the org, period, template
 * type and business parameters, then returns cached, saved or freshly computed data. cal writes
 * one cell and recomputes the cells whose formulas reference it. save persists the cached data
 * through DataSaveService and stores the resulting declaration id back as cache_sbbid, while
 * cancel clears the cached result and parameters. cal, save and checkFormula read templateid from
 * the cache that query fills, and calVo reads the org and period keys from it, so query must run
 * on the page first.
 */
package kd.taxc.bdtaxr.common.formula.biz;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.TemplateTypeConstant;
import kd.taxc.bdtaxr.common.db.DataSaveService;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.formula.biz.impl.TcvatInitParams;
import kd.taxc.bdtaxr.common.formula.biz.impl.TcvatPrepayInitParams;
import kd.taxc.bdtaxr.common.formula.biz.impl.TcvatSjjtInitParams;
import kd.taxc.bdtaxr.common.formula.cache.CacheUtils;
import kd.taxc.bdtaxr.common.refactor.formula.context.CalFormulaContext;
import kd.taxc.bdtaxr.common.refactor.formula.context.CheckFormulaContext;
import kd.taxc.bdtaxr.common.refactor.formula.db.QueryFormulaService;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.refactor.formula.parse.ParseUtils;
import kd.taxc.bdtaxr.common.taxdeclare.enums.DraftTypeEnum;
import kd.taxc.bdtaxr.common.taxdeclare.template.TemplateUtilsOld;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.FormulaCalVo;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

/**
 * 申报公式服务：申报表页面的取数、单元格联动计算、保存、取消及校验，数据与业务参数放在页面缓存中
 */
public class FormulaService {

    /** 页面缓存：业务参数（json） */
    public static final String CACHE_BIZ_PARAM = "formula_biz_param";

    /**
     * Main table whose "#1#id" key carries the declaration id inside the data map.
     */
    private static final String DECLARE_MAIN = "tcvat_nsrxx";

    /**
     * 单元格属性公式（公式类型3）：给了模板id时取该模板的，否则取该模板类型（编码）的
     */
    public static Map<String, FormulaVo> queryCellConfig(String templateType, String startDate, String endDate, String templateId) {
        // Keyed by formula key; a duplicate key keeps the later formula.
        Map<String, FormulaVo> map = new LinkedHashMap<>();
        QueryFormulaService.queryDBCellConfig(templateType, startDate, endDate, templateId).forEach(vo -> map.put(vo.getFormulaKey(), vo));
        return map;
    }

    /**
     * 申报表数据：业务参数放入页面缓存；已保存且不刷新时取保存的数据，否则按模板（页面缓存 templateid）公式计算
     */
    public static Map<String, String> query(IPageCache cache, String templateType, String org, String skssqq, String skssqz, boolean refresh) {
        // These four keys are read back by calVo, cancel and save, so they are written before any
        // early return.
        cache.put("templatetype", templateType);
        cache.put("orgid", org);
        cache.put("skssqq", skssqq);
        cache.put("skssqz", skssqz);
        InitParams initParams = getInitParams(templateType);
        // Types without a parameter builder get empty business parameters; the JSON is rewritten
        // on every query, whether or not it refreshes.
        Map<String, String> bizParam = initParams == null ? new HashMap<>(0)
                : initParams.setBizParam(cache, templateType, org, skssqq, skssqz);
        cache.put(CACHE_BIZ_PARAM, JSON.toJSONString(bizParam));

        Map<String, String> cached = CacheUtils.getInstance().getDataResult(cache);
        // An empty cached result counts as absent, so the data is loaded or computed again.
        if (!refresh && !cached.isEmpty()) {
            return cached;
        }
        // The template is looked up only when the page has not supplied templateid; if none is
        // found, the query returns an empty map and caches no data.
        if (StringUtil.isBlank(cache.get("templateid"))) {
            // 申报表页面把模板id放在它自己的页面缓存时，取该属期的模板
            DynamicObject template = TemplateUtilsOld.getTemplateObjectByConfig(templateType, org,
                    DateUtils.stringToDate(skssqq), DateUtils.stringToDate(skssqq));
            if (template != null) {
                cache.put("templateid", template.getString("id"));
            } else {
                return new HashMap<>(0);
            }
        }
        Long templateId = Long.valueOf(cache.get("templateid"));
        String sbbid = cache.get("cache_sbbid");
        if (StringUtil.isBlank(sbbid)) {
            // 页面没带申报表id时，取组织该类型该属期已有的申报表；没有则为新申报表先分配id
            DynamicObject declareMain = YbnsrService.queryYbnsr(org, templateType, skssqq, skssqz, null);
            // The generated id is kept in the cache, so a later save reuses it instead of creating
            // another declaration.
            sbbid = declareMain != null ? declareMain.getString("id") : String.valueOf(DB.genLongId(DECLARE_MAIN));
            cache.put("cache_sbbid", sbbid);
        }
        Map<String, FormulaVo> formulas = QueryFormulaService.queryDBFormulaById(templateId);
        // On refresh the saved rows are ignored and everything is recomputed; without refresh the
        // saved rows are read first.
        Map<String, String> data = refresh || StringUtil.isBlank(sbbid) ? new ConcurrentHashMap<>()
                : querySavedData(sbbid, templateType, formulas);
        // Computation runs only when nothing was loaded, for example for a new declaration or when
        // the main row for the id no longer exists. The id key is then added so that save and
        // later queries keep the same declaration.
        if (data.isEmpty()) {
            FormulaCalVo calVo = calVo(cache, templateId, bizParam);
            new CalFormulaContext().initCal(calVo, data, formulas, new HashMap<>(0), getMFormulas(formulas));
            if (StringUtil.isNotBlank(sbbid)) {
                data.put(DECLARE_MAIN + "#1#id", sbbid);
            }
        }
        CacheUtils.getInstance().setDataResult(cache, data);
        // Returns a separate HashMap, so a caller changing it does not change the map just handed
        // to the cache.
        return new HashMap<>(data);
    }

    /**
     * 单元格修改后重算依赖它的单元格，返回全部数据
     */
    public static Map<String, String> cal(IPageCache cache, String key, String value) {
        // A null value is stored as "" because a ConcurrentHashMap rejects null values with
        // NullPointerException.
        Map<String, String> data = new ConcurrentHashMap<>(CacheUtils.getInstance().getDataResult(cache));
        data.put(key, value == null ? "" : value);
        Long templateId = Long.valueOf(cache.get("templateid"));
        Map<String, FormulaVo> formulas = QueryFormulaService.queryDBFormulaById(templateId);
        // Recalculation starts from the changed key and follows the dependants map built from the
        // template's Q and S references.
        new CalFormulaContext().cal(data, calVo(cache, templateId, getBizParam(cache)), formulas, getDependants(formulas),
                new HashMap<>(0), key);
        CacheUtils.getInstance().setDataResult(cache, data);
        return new HashMap<>(data);
    }

    /**
     * 保存页面数据到申报表各表，申报表id放入页面缓存（cache_sbbid）
     */
    public static void save(IPageCache cache) {
        Map<String, String> data = CacheUtils.getInstance().getDataResult(cache);
        String sbbid = cache.get("cache_sbbid");
        if (StringUtil.isBlank(sbbid)) {
            // When query left no id, a new one is generated here.
            sbbid = String.valueOf(DB.genLongId(DECLARE_MAIN));
        }
        // Values already in the data win over the cache for type, org and period; the id always
        // comes from the cache or the new id.
        Map<String, String> toSave = new HashMap<>(data);
        toSave.put(DECLARE_MAIN + "#1#id", sbbid);
        toSave.putIfAbsent(DECLARE_MAIN + "#1#type", cache.get("templatetype"));
        toSave.putIfAbsent(DECLARE_MAIN + "#1#org", cache.get("orgid"));
        toSave.putIfAbsent(DECLARE_MAIN + "#1#skssqq", cache.get("skssqq"));
        toSave.putIfAbsent(DECLARE_MAIN + "#1#skssqz", cache.get("skssqz"));
        // Since toSave carries the DECLARE_MAIN row 1 id, DataSaveService picks DECLARE_MAIN as
        // the main table, and the first main row is the one saved.
        DynamicObject main = DataSaveService.mapToTable(Long.parseLong(cache.get("templateid")), toSave).get(DECLARE_MAIN).get(0);
        String id = String.valueOf(main.getPkValue());
        cache.put("cache_sbbid", id);
        // The id is also written into the cached data, so the next query or save targets the same
        // declaration.
        data.put(DECLARE_MAIN + "#1#id", id);
        CacheUtils.getInstance().setDataResult(cache, data);
    }

    /**
     * 取消：清除页面缓存中的计算结果与业务参数
     */
    public static void cancel(IPageCache cache) {
        // The builder is chosen from the cached template type, so it can remove the cache values
        // it added during query.
        InitParams initParams = getInitParams(cache.get("templatetype"));
        if (initParams != null) {
            initParams.deleteSelfCache(cache);
        }
        CacheUtils.getInstance().setDataResult(cache, null);
        cache.remove(CACHE_BIZ_PARAM);
    }

    /**
     * 校验公式（公式类型2）：不通过的校验的提示
     */
    public static List<Map<String, String>> checkFormula(IPageCache cache) {
        Long templateId = Long.valueOf(cache.get("templateid"));
        // Check formulas see only the business parameters, without the org, period and type keys
        // that calVo adds.
        Map<String, Object> param = new HashMap<>(getBizParam(cache));
        return new CheckFormulaContext().calCheckFormulas(CacheUtils.getInstance().getDataResult(cache), param,
                getCheckFormulas(templateId), new HashMap<>(0));
    }

    /**
     * 模板的校验公式（一个单元格可有多条），按单元格key分组
     */
    public static Map<String, List<FormulaVo>> getCheckFormulas(Long templateId) {
        // A key with several check formulas keeps them in load order.
        Map<String, List<FormulaVo>> grouped = new LinkedHashMap<>();
        for (DynamicObject row : BusinessDataServiceHelper.load(QueryFormulaService.FORMULA_ENTITY, QueryFormulaService.FORMULA_FIELDS,
                new QFilter[]{new QFilter("templateid", "=", templateId), new QFilter("formulatype", "=", "2")})) {
            FormulaVo vo = QueryFormulaService.toFormulaVo(row);
            grouped.computeIfAbsent(vo.getFormulaKey(), k -> new ArrayList<>()).add(vo);
        }
        return grouped;
    }

    /**
     * 被引用的单元格到引用它的公式key（Q/S引用）
     */
    public static Map<String, Map<String, String>> getDependants(Map<String, FormulaVo> formulas) {
        // For each formula, every Q or S reference adds an entry under the referenced cell, with
        // the formula's own key as both key and value. For example, if A#1#x references B#2#y, the
        // result holds B#2#y -> {A#1#x=A#1#x}. Blank formulas and other reference types add
        // nothing.
        Map<String, Map<String, String>> dependants = new HashMap<>(formulas.size());
        for (FormulaVo vo : formulas.values()) {
            if (StringUtil.isBlank(vo.getFormula())) {
                continue;
            }
            for (String f : ParseUtils.parseformula(vo.getFormula())) {
                Map<String, String> info = ParseUtils.parseFormulaZKH(f);
                String type = ParseUtils.getType(info);
                if ("Q".equals(type) || "S".equals(type)) {
                    dependants.computeIfAbsent(ParseUtils.getValue(info), k -> new LinkedHashMap<>())
                            .put(vo.getFormulaKey(), vo.getFormulaKey());
                }
            }
        }
        return dependants;
    }

    /**
     * 公式中的M公式（元数据取数）：公式文本hash到公式文本
     */
    public static Map<String, String> getMFormulas(Map<String, FormulaVo> formulas) {
        // Keyed by the hash of the M reference text, so the same text used in several formulas
        // appears once.
        Map<String, String> mFormulas = new HashMap<>(8);
        for (FormulaVo vo : formulas.values()) {
            if (StringUtil.isBlank(vo.getFormula())) {
                continue;
            }
            for (String f : ParseUtils.parseformula(vo.getFormula())) {
                Map<String, String> info = ParseUtils.parseFormulaZKH(f);
                if ("M".equals(ParseUtils.getType(info))) {
                    mFormulas.put(StringUtil.hashFormulaStr(ParseUtils.getValue(info)), ParseUtils.getValue(info));
                }
            }
        }
        return mFormulas;
    }

    /**
     * 按报表类型取页面业务参数构造器：增值税预缴、增值税一般纳税人（含汇总及底稿、税金计提底稿），其它无
     */
    public static InitParams getInitParams(String templateType) {
        if (templateType == null) {
            return null;
        }
        // Order matters: the sjjt template check comes before the prefix test, so a sjjt template
        // whose code also starts with one of the prefixes gets TcvatSjjtInitParams.
        if (TemplateTypeConstant.ZZSYJSKB.equals(templateType)) {
            return new TcvatPrepayInitParams();
        }
        if (Arrays.asList(DraftTypeEnum.TCVAT_SJJT.getTemplates()).contains(templateType)) {
            return new TcvatSjjtInitParams();
        }
        if (templateType.startsWith(TemplateTypeConstant.ZZSYBNSR) || templateType.startsWith(TemplateTypeConstant.DRAFT_ZZSYBNSR)) {
            return new TcvatInitParams();
        }
        return null;
    }

    private static Map<String, String> getBizParam(IPageCache cache) {
        String json = cache.get(CACHE_BIZ_PARAM);
        // With no JSON in the cache, for example before query has run, the result is empty
        // parameters.
        return json == null ? new HashMap<>(0) : JSON.parseObject(json, new TypeReference<HashMap<String, String>>() {
        });
    }

    private static FormulaCalVo calVo(IPageCache cache, Long templateId, Map<String, String> bizParam) {
        FormulaCalVo calVo = new FormulaCalVo();
        calVo.setTemplateId(templateId);
        // Cache values overwrite business parameters of the same name, and null values are then
        // removed; setBusinessParam receives the unmerged map.
        Map<String, Object> param = new HashMap<>(bizParam);
        param.put("orgid", cache.get("orgid"));
        param.put("skssqq", cache.get("skssqq"));
        param.put("skssqz", cache.get("skssqz"));
        param.put("templatetype", cache.get("templatetype"));
        param.values().removeIf(v -> v == null);
        calVo.setParamMap(param);
        calVo.setBusinessParam(bizParam);
        return calVo;
    }

    /**
     * 已保存的申报表数据：主表及模板类型的各表、公式涉及的表中挂在该申报表上的行，行号取其 ewblxh
     */
    private static Map<String, String> querySavedData(String sbbid, String templateType, Map<String, FormulaVo> formulas) {
        Map<String, String> data = new ConcurrentHashMap<>();
        // A missing main row returns empty data, which makes query compute the declaration afresh.
        DynamicObject main = QueryServiceHelper.queryOne(DECLARE_MAIN, "*", new QFilter("id", "=", Long.valueOf(sbbid)).toArray());
        if (main == null) {
            return data;
        }
        // The main row is filed as row 1, matching the "#1#id" key used elsewhere.
        put(data, DECLARE_MAIN, "1", main);
        // The main table was already read by id, not by sbbid, so it is skipped here.
        for (String entity : entities(templateType, formulas)) {
            if (DECLARE_MAIN.equals(entity)) {
                continue;
            }
            // Rows are read in id order and filed under their ewblxh; two rows with the same
            // ewblxh merge, and the later one overwrites shared fields.
            for (DynamicObject obj : QueryServiceHelper.query(entity, "*", new QFilter("sbbid", "=", sbbid).toArray(), "id")) {
                put(data, entity, obj.getString(TemplateUtilsOld.EWBLXH), obj);
            }
        }
        return data;
    }

    /**
     * Combines the entities configured for the template type with the entity part of every formula
     * key that contains '#', without duplicates. The names are sorted so the read order is fixed.
     */
    private static List<String> entities(String templateType, Map<String, FormulaVo> formulas) {
        List<String> entities = new ArrayList<>(TemplateUtilsOld.queryEntityByTypeId(templateType).keySet());
        for (String key : formulas.keySet()) {
            String entity = key.split("#")[0];
            if (key.contains("#") && !entities.contains(entity)) {
                entities.add(entity);
            }
        }
        Collections.sort(entities);
        return entities;
    }

    private static void put(Map<String, String> data, String entity, String row, DynamicObject obj) {
        obj.getDynamicObjectType().getProperties().forEach(p -> {
            Object v = obj.get(p.getName());
            // Null values, referenced objects and collections are not copied; dates become text
            // through DateUtils.format and any other value through toString.
            if (v != null && !(v instanceof DynamicObject) && !(v instanceof Iterable)) {
                data.put(entity + "#" + row + "#" + p.getName(), v instanceof Date
                        ? DateUtils.format((Date) v) : v.toString());
            }
        });
    }
}
