/*
 * Saves a declaration record received from the tax bureau, or a history copy of one, as a single
 * row under a caller-given entity. saveData takes a distributed lock keyed by report id, template
 * type, period and extend params, then builds the row with createYbnsr as a table#1#field map and
 * writes it. Afterwards it hands the raw data to a handler chosen by template type, if one exists.
 * For tax bureau rows, createYbnsr reuses the id of an existing record found through
 * queryTaxBureau and getQFilters, then fills status, period, template, taxpayer and bank fields.
 * getQFilters can also shift the period by months and match the start date as a range.
 */
package kd.taxc.bdtaxr.common.declare.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.db.DataSaveService;
import kd.taxc.bdtaxr.common.declare.handler.TaxBureauDataHandler;
import kd.taxc.bdtaxr.common.declare.handler.TaxBureauDataServiceFactory;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.refactor.template.TemplateUtils;
import kd.taxc.bdtaxr.common.taxorg.TaxOrgUtil;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

/**
 * @Desc 申报主入口-税局接口
 */
public class TaxBureauServiceHelper {
    private static final Log LOGGER = LogFactory.getLog(TaxBureauServiceHelper.class);

    private static final String SPLITSTRING = "#";
    /**
     * Field name of the declaration serial number, which createYbnsr sets to "1" on every row it
     * builds.
     */
    public static final String EWBLXH = "ewblxh";
    // 电子税局字段
    private static final String ORGID = "org";
    private static final String STATUS = "declarestatus";
    private static final String PAY_STATUS = "paystatus";
    private static final String SKSSQQ = "skssqq";
    private static final String SKSSQZ = "skssqz";
    private static final String NSRTYPE = "type";
    private static final String TAXLIMIT = "taxlimit";
    private static final String TEMPLATE_ID = "templateid";
    private static final String ID = "id";
    /**
     * 保存申报表<br>
     *
     * @param nsrxx        主表纳税人信息 <br>
     * @param entryName    entry表名称 <br>
     * @param requestModel 请求入参model <br>
     * @param data         申报表数据 <br>
     */
    public static void saveData(DynamicObject nsrxx, String entryName, DeclareRequestModel requestModel, String data) {
        // The lock key covers the request id, template type, period and extend params, so only
        // identical requests serialise.
        DLock dLock = DLock.create(createLockKey(requestModel));
        try {
            // When another save holds the key, tryLock fails and this call saves nothing; any
            // exception is only logged, so the caller cannot tell whether the row was written.
            if (dLock.tryLock()) {
                //新增或修改主表记录
                Map<String, String> object = createYbnsr(nsrxx, entryName, requestModel, data);
                // The main row is written before the handler runs, so the handler can rely on it
                // existing.
                DataSaveService.mapToTable(entryName, object);

                // A template type with no handler saves only the main row.
                TaxBureauDataHandler handler = TaxBureauDataServiceFactory.createHandler(requestModel.getTemplateType());
                if (handler != null) {
                    handler.saveTaxBureauData(entryName, requestModel, data);
                }
            }
        } catch (Exception e) {
            LOGGER.error("保存申报表数据失败", e);
        } finally {
            dLock.unlock();
        }

    }

    /**
     * Joins id, template type, period start and period end with '-', then appends each extend
     * param value with backslashes, newlines and tabs removed and null or blank values as empty
     * text; id 5, type T, start S, end E and one value a, tab, b give "5-T-S-E-ab". Param order
     * follows the map's iteration order.
     */
    private static String createLockKey(DeclareRequestModel requestModel) {
        StringBuilder sb = new StringBuilder();
        sb.append(requestModel.getId());
        sb.append("-").append(requestModel.getTemplateType());
        sb.append("-").append(requestModel.getSkssqq());
        sb.append("-").append(requestModel.getSkssqz());
        if(EmptyCheckUtils.isNotEmpty(requestModel.getExtendParams())){
            for (Map.Entry<String, Object> entry : requestModel.getExtendParams().entrySet()) {
                Object value = entry.getValue();
                String appStr = "";
                if (value != null) {
                    appStr = StringUtil.isNotBlank(String.valueOf(value)) ? String.valueOf(value).replace("\\","").replace("\n","").replace("\t","") : "";
                }
                sb.append("-").append(appStr);
            }
        }
        return sb.toString();
    }

    /**
     * Builds one row for entryName as field values keyed table#1#field; later set calls overwrite
     * earlier ones, which the declaredatatype rule and the extend params rely on.
     */
    private static Map<String, String> createYbnsr(DynamicObject nsrxx, String entryName, DeclareRequestModel requestModel, String declaredata) {
        String orgId = String.valueOf(requestModel.getOrgId());
        String startDate = requestModel.getSkssqq();
        String endDate = requestModel.getSkssqz();
        Map<String, Object> extendParams = requestModel.getExtendParams();
        String type = requestModel.getTemplateType();

        Map<String, String> map = new HashMap<>();
        Long id = null;
        // History rows copy the data type and the id of the given source record, which is stored
        // as sbbid.
        if ("bdtaxr_history_sbb".equals(entryName) && EmptyCheckUtils.isNotEmpty(nsrxx)) {
            set(map, entryName, "datatype", nsrxx.getString("datatype"));
            set(map, entryName, "sbbid", nsrxx.getString("id"));
        } else if ("bdtaxr_taxbureau_sbb".equals(entryName)) {
            // A tax bureau row for the same organisation, type and period keeps its existing id,
            // so the write updates it instead of adding a duplicate.
            DynamicObject taxBureau = queryTaxBureau(orgId, type, startDate, endDate, extendParams);
            if (EmptyCheckUtils.isNotEmpty(taxBureau)) {
                id = taxBureau.getLong("id");
            }

            set(map, entryName, "datatype", "3");
            set(map, entryName, "comparestatus","undo");
            set(map, entryName, "convertstatus","undo");
            // A declaredatatype of "0" marks compare and convert as not needed, overriding the
            // "undo" values set just above.
            if (EmptyCheckUtils.isNotEmpty(requestModel.getBusinessMap())
                    && EmptyCheckUtils.isNotEmpty(requestModel.getBusinessMap().get("declaredatatype"))) {
                String declareDataType = (String) requestModel.getBusinessMap().get("declaredatatype");
                set(map, entryName, "declaredatatype", declareDataType);

                if ("0".equals(declareDataType)) {
                    set(map, entryName, "comparestatus","noneed");
                    set(map, entryName, "convertstatus","noneed");
                }
            }
        }

        // Other entities, and tax bureau rows with no match, get a new id from that entity's own
        // sequence.
        if (id == null) {
            // 没有已存在的记录时生成新id
            id = DeclareServiceHelper.generateSBBId(entryName);
        }

        set(map, entryName, "id", String.valueOf(id));

        // A billno is generated on every save, even when an existing id is reused.
        String billno = DeclareServiceHelper.generateSBBNo(entryName,orgId);
        set(map, entryName, "billno", billno);
        // 组织
        set(map, entryName, ORGID, orgId);
        // 申报状态
        set(map, entryName, STATUS, "declared");
        // 缴款状态
        set(map, entryName, PAY_STATUS, "unpaid");
        // 所属期起
        set(map, entryName, SKSSQQ, startDate);
        // 所属期止
        set(map, entryName, SKSSQZ, endDate);
        // 纳税人类型
        set(map, entryName, NSRTYPE, type);
        //申报表取数标示
        set(map, entryName, "declaredata_tag", declaredata);
        // 模板id
        DynamicObject template = TemplateUtils.getTemplateObjectByConfig(type, orgId, DateUtils.stringToDate(startDate), DateUtils.stringToDate(endDate));
        // The template id is set only when the configuration finds a template for the type,
        // organisation and period.
        if (template != null) {
            set(map, entryName, TEMPLATE_ID, template.getString("id"));
        }
        // 申报期限
        set(map, entryName, TAXLIMIT, DateUtils.getTaxLimit(DateUtils.stringToDate(startDate), DateUtils.stringToDate(endDate)));

        // 申报流水序号
        set(map, entryName, EWBLXH, "1");

        // 创建人
        set(map, entryName, "creator", RequestContext.get().getUserId());
        // 创建时间
        set(map, entryName, "createtime", DateUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss"));
        // 单据状态
        set(map, entryName, "billstatus", "C");
        // 修改人
        set(map, entryName, "modifier", RequestContext.get().getUserId());
        // 修改时间
        set(map, entryName, "modifytime", DateUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss"));

        // 纳税人请信息相关字段
        DynamicObject taxMain = (DynamicObject) TaxcMainDataServiceHelper.queryTaxcMainByOrgId(Long.parseLong(orgId)).getData();
        // Taxpayer, tax office, industry, registration, contact and bank fields come from the
        // organisation's tax main data; without it they stay unset.
        if (taxMain != null) {
            DynamicObject taxorg = taxMain.getDynamicObject("taxorg");
            // 纳税人识别号- 统一社会信用代码
            set(map, entryName, "nsrsbh", TaxOrgUtil.getUnifiedsocialcode(taxorg));
            // 纳税人名称- 纳税人名称
            set(map, entryName, "nsrmc", TaxOrgUtil.getTaxpayer(taxorg));
            // 税务机关代码 TRCTD_TAXOFFICE ，基础资料
            set(map, entryName, "taxauthority", taxMain.getString("taxoffice.id"));
            // 所属行业名称 TCTB_CODEANDNAME
            set(map, entryName, "sshymc", taxMain.getString("codeandname.name"));
            // 法定代表人（负责人）姓名
            set(map, entryName, "fddbrxm", taxMain.getString("legalpeople"));
            // 注册类型名称
            set(map, entryName, "registertype", taxMain.getString("registertype.name"));
            // 注册地址
            set(map, entryName, "zcdz", "");
            // 生产经营地址
            set(map, entryName, "scjydz", "");
            // 联系人固定电话
            set(map, entryName, "phonenum", taxMain.getString("contactinformation"));

            // zcdz and scjydz were blanked above and take the detail address only when the
            // matching address field is not empty.
            String registeraddress = taxMain.getString("registeraddress");
            if (StringUtils.isNotEmpty(registeraddress)) {
                String registeraddrdetail = taxMain.getString("registeraddrdetail");
                set(map, entryName, "zcdz", registeraddrdetail);
            }

            String actualaddress = taxMain.getString("actualaddress");
            if (StringUtils.isNotEmpty(actualaddress)) {
                set(map, entryName, "scjydz", taxMain.getString("actualaddrdetail"));
            }

            DynamicObjectCollection m = taxMain.getDynamicObjectCollection("entryentity");
            // Bank name and account come from the first bank row only.
            if (null != m && m.size() > 0) {
                // 开户银行
                set(map, entryName, "khyh", m.get(0).getString("bankname"));
                // 银行账号
                set(map, entryName, "yhzh", m.get(0).getString("bankacct"));
            }
        }

        set(map, entryName, "sblx", "1");
        set(map, entryName, "serialno", "0");

        // 额外补充字段 不确定表格字段是否与参数字段对应 直接先设置一遍
        if (null == extendParams || extendParams.size() == 0) {
            return map;
        }
        // Extend params are written last under their own keys, overriding any same-named field set
        // above; each value is cast to String.
        for (Map.Entry<String, Object> entry : extendParams.entrySet()) {
            set(map, entryName, entry.getKey(), (String) entry.getValue());
        }

        return map;
    }

    /**
     * 按 表名#1#字段 的格式写入，行号固定为1
     */
    private static void set(Map<String, String> map, String entryName, String key, String value) {
        // set(map, "bdtaxr_taxbureau_sbb", "org", "7") stores "7" under
        // "bdtaxr_taxbureau_sbb#1#org".
        map.put(entryName + SPLITSTRING + "1" + SPLITSTRING + key, value);
    }

    /**
     * Finds one tax bureau record with the exact period start (no month shift, no range) and reads
     * only its id and billstatus.
     */
    public static DynamicObject queryTaxBureau(String orgid, String type, String startDate, String endDate, Map<String, Object> extendParams) {
        List<QFilter> qFilters = getQFilters(orgid, type, startDate, endDate, 0, false, extendParams);
        return QueryServiceHelper.queryOne("bdtaxr_taxbureau_sbb", ID + ",billstatus", qFilters.toArray(new QFilter[0]));
    }

    /**
     * Builds filters on organisation, type, period start, period end and tax limit; month shifts
     * both period dates, so with month 0 and dateRange false the start must equal startData and
     * the end must fall on or before the last day of endData's month.
     */
    public static List<QFilter> getQFilters(String orgid, String stype, String startData, String endData, int month, boolean dateRange, Map<String, Object> extendParams) {
        List<QFilter> qFilters = new ArrayList<>();
        // 集团汇总报送时不按组织过滤
        if (!checkGroupSubmmitted(stype, extendParams)) {
            // Group-submitted reports drop the organisation filter, so records of any organisation
            // in the period can match.
            qFilters.add(new QFilter(ORGID, "=", Long.parseLong(orgid)));
        }
        qFilters.add(new QFilter(NSRTYPE, "=", stype));
        // With dateRange the start filter becomes a lower bound, so records starting at the
        // shifted start or later match.
        if (dateRange) {
            qFilters.add(new QFilter(SKSSQQ, ">=", DateUtils.addMonth(DateUtils.stringToDate(startData), month)));
        } else {
            qFilters.add(new QFilter(SKSSQQ, "=", DateUtils.addMonth(DateUtils.stringToDate(startData), month)));
        }
        qFilters.add(new QFilter(SKSSQZ, "<=", DateUtils.getLastDateOfMonth(DateUtils.addMonth(DateUtils.stringToDate(endData), month))));
        // The tax limit is derived from the unshifted period dates, even when month moves the
        // other two filters.
        qFilters.add(new QFilter(TAXLIMIT, "=", DateUtils.getTaxLimit(DateUtils.stringToDate(startData), DateUtils.stringToDate(endData))));
        return qFilters;
    }

    /**
     * True only for template type "qhjtbs" with non-empty extend params that contain a non-blank
     * groupid.
     */
    private static boolean checkGroupSubmmitted(String type, Map<String, Object> extendParams) {
        return StringUtils.equals("qhjtbs", type) && EmptyCheckUtils.isNotEmpty(extendParams)
                && StringUtils.isNotBlank(extendParams.get("groupid"));
    }

}
