/*
 * Validates and updates financial-statement declaration records (entity tcvat_nsrxx) for an
 * organisation and tax period, and picks the statement template that fits the organisation.
 * Operation checks build per-record messages from the bill status and the declare status.
 * updateData then writes the matching status change and saves the batch. checkOrgAndDate is the
 * gate before filling in a statement: it checks the organisation, the period and the tax-main
 * settings, resolves a template through getTemplateType, and then checks the period's shape,
 * overlaps and validity. Excel import checks compare the template's text cells with the imported
 * cells, keyed "sheet#row#col". The shared state is the static lookup tables, which are filled
 * once when the class loads.
 */
package kd.taxc.bdtaxr.common.util.finance;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.constant.TemplateTypeConstant;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.FinanceAccountingStandardsEnum;
import kd.taxc.bdtaxr.common.errorcode.TaxcErrorCode;
import kd.taxc.bdtaxr.common.finance.TcvvtCategoryInfoBusinessImpl;
import kd.taxc.bdtaxr.common.helper.bastax.taxcorg.TaxcOrgDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.refactor.template.SpreadUtils;
import kd.taxc.bdtaxr.common.refactor.template.TemplateUtils;
import kd.taxc.bdtaxr.common.refactor.template.domain.Cell;
import kd.taxc.bdtaxr.common.taxdeclare.NsrxxValidatorUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @description 设施规划：封装校验类
 */
public class DeclareCheckFacility {

    /**
     * 属期类型数组
     */
    private static final String[] TAX_LIMITS = new String[]{"month", "season", "year"};
    /**
     * Field names for the period start and period end on a declaration record.
     */
    private static final String SKSSQQ="skssqq";
    private static final String SKSSQZ="skssqz";
    private static final String NSRTYPE="type";//纳税人类型
    /**
     * Operation keys that callers pass in. They are compared with equals, except that audit is
     * compared case-insensitively in updateData.
     */
    public static final String SUBMIT = "submit";
    public static final  String UNSUBMIT ="unsubmit";
    public static final  String AUDIT = "audit";
    public static final  String UNAUDIT = "unaudit";
    public static final  String APPLY = "apply";
    public static final  String CANCELAPPLY = "cancelapply";
    /**
     * Field names that the status checks read from each declaration record.
     */
    private static final String BILLSTATUS = "billstatus";
    private static final String DECLARESTATUS = "declarestatus";
    private static final String ORG = "org";
    private static final String TYPE="type";
    private static final String DECLARETYPE="declaretype";
    public static final String TCVAT_NSRXX = "tcvat_nsrxx";
    /**
     * Template master entity. Every template lookup in this class queries it by number or id.
     */
    private static final String ENTITY_TEMPLATE = "bdtaxr_template_main";
    // 取消提交操作
    private static final String CANCEL_SUBMIT = "cancel_submit";
    private static final String TAXLIMIT = "taxlimit";


    /**
     * Maps a taxpayer-type code to its display text for error messages. A code missing from the
     * map yields null, and String.format prints that as "null".
     */
    private static Map<String, String> NSR_TYPE_MAP = TemplateTypeConstant.getMap();

    /**
     * Declare statuses that block both unaudit and apply. The values are localized labels that are
     * inserted into the error text, so only the keys are tested.
     */
    private static Map<String, String> canNotUnAuditOrApplyMap = new HashMap();
    static {
        canNotUnAuditOrApplyMap .put("declaring", ResManager.loadKDString("申报中","DeclareCheckFacility_0", "taxc-bdtaxr-common" ,new Object[0]));
        canNotUnAuditOrApplyMap .put("declared", ResManager.loadKDString("申报成功","DeclareCheckFacility_1", "taxc-bdtaxr-common" ,new Object[0]));
        canNotUnAuditOrApplyMap .put("submitted", ResManager.loadKDString("已提交待申报","DeclareCheckFacility_2", "taxc-bdtaxr-common" ,new Object[0]));
        canNotUnAuditOrApplyMap .put("importing", ResManager.loadKDString("已申报未导入","DeclareCheckFacility_3", "taxc-bdtaxr-common" ,new Object[0]));
    }

    /**
     * Template type codes counted as financial statements when looking for existing records. The
     * same five codes are repeated inline in checkOrgAndDate's overlap filter.
     */
    public static final List<String> TEMPALTE_TYPE = Arrays.asList("FR0001", "FR0002", "FR0003", "FR0004","FR0011");

    /**
     * 根据各地区差异化需求在此维护差异化配置
     * 注册地在这些地区时，新准则使用差异化模板
     */
    private static final List<String> provinces;
    static {
        // Localized province names. registeraddressInProvinces matches them by substring against
        // the full administrative-division name. A hit switches the new-rule general-enterprise
        // template from FR0002 to FR0005.
        provinces = new ArrayList<>();
        provinces.add(ResManager.loadKDString("山西省","DeclareCheckFacility_4", "taxc-bdtaxr-common" ,new Object[0]));
        //增加北京地区
        provinces.add(ResManager.loadKDString("北京市","DeclareCheckFacility_5", "taxc-bdtaxr-common" ,new Object[0]));
        //增加贵州、广西地区
        provinces.add(ResManager.loadKDString("贵州省","DeclareCheckFacility_6", "taxc-bdtaxr-common" ,new Object[0]));
        provinces.add(ResManager.loadKDString("广西壮族自治区","DeclareCheckFacility_7", "taxc-bdtaxr-common" ,new Object[0]));
        //增加湖北地区
        provinces.add(ResManager.loadKDString("湖北省","DeclareCheckFacility_8", "taxc-bdtaxr-common" ,new Object[0]));
        //增加河南地区
        provinces.add(ResManager.loadKDString("河南省","DeclareCheckFacility_9", "taxc-bdtaxr-common" ,new Object[0]));
        //增加陕西地区
        provinces.add(ResManager.loadKDString("陕西省","DeclareCheckFacility_10", "taxc-bdtaxr-common" ,new Object[0]));
        //增加江苏地区
        provinces.add(ResManager.loadKDString("江苏省","DeclareCheckFacility_49", "taxc-bdtaxr-common" ,new Object[0]));
        provinces.add(ResManager.loadKDString("广东省","DeclareCheckFacility_50", "taxc-bdtaxr-common" ,new Object[0]));
        provinces.add(ResManager.loadKDString("福建省","DeclareCheckFacility_51", "taxc-bdtaxr-common" ,new Object[0]));
        provinces.add(ResManager.loadKDString("青海省","DeclareCheckFacility_52", "taxc-bdtaxr-common" ,new Object[0]));
        provinces.add(ResManager.loadKDString("天津市","DeclareCheckFacility_53", "taxc-bdtaxr-common" ,new Object[0]));
        provinces.add(ResManager.loadKDString("江西省","DeclareCheckFacility_55", "taxc-bdtaxr-common" ,new Object[0]));
        // 新疆
        provinces.add(ResManager.loadKDString("新疆维吾尔自治区","DeclareCheckFacility_56", "taxc-bdtaxr-common" ,new Object[0]));
        //增加湖南地区
        provinces.add(ResManager.loadKDString("湖南省","DeclareCheckFacility_57", "taxc-bdtaxr-common" ,new Object[0]));
    }

    /**
     * @param msgList 错误信息列表
     * @param operationKey 操作标识
     * @param dynamicObject 申报表数据
     * @description 根据操作校验单据状态和申报状态，将不符合条件的信息加入错误信息列表
     */
    public static void setErrorMsgListWhenNSRXXOpt(List<String> msgList, String operationKey, DynamicObject dynamicObject) {
        //单据状态
        String billStatus = dynamicObject.getString(BILLSTATUS);
        //申报状态
        String declareStatus = dynamicObject.getString(DECLARESTATUS);
        // Stays null when the operation is allowed. Only a non-empty message is appended at the
        // end, so each record adds at most one message from this variable.
        String errorMsg = null;
        // 组织
        String orgName = dynamicObject.getDynamicObject(ORG).getString("name");
        // 属期开始
        String startDate = DateUtils.format(dynamicObject.getDate(SKSSQQ), DateUtils.YYYYMMDD_CHINESE);
        // 属期结束
        String endDate = DateUtils.format(dynamicObject.getDate(SKSSQZ), DateUtils.YYYYMMDD_CHINESE);
        // 申报方式
        String declareType =  dynamicObject.getString(DECLARETYPE);
        // 纳税人类型
        String declareTypeStr = NSR_TYPE_MAP.get(dynamicObject.getString(TYPE));
        // Bill status "B" is the value written by a submit and "C" the value written by an audit
        // (see updateData). Operation keys not matched below add no message.
        if (SUBMIT.equals(operationKey)) {
            if ("C".equals(billStatus)) {
                errorMsg = String.format(ResManager.loadKDString("数据已审核，请先取消审核：%1$s %2$s %3$s，不符合条件","DeclareCheckFacility_11", "taxc-bdtaxr-common" ,new Object[0]), orgName, declareTypeStr, startDate + "-" + endDate);
            } else if ("B".equals(billStatus)) {
                errorMsg = String.format(ResManager.loadKDString("数据已提交，无需重复提交：%1$s %2$s %3$s，不符合条件","DeclareCheckFacility_12", "taxc-bdtaxr-common" ,new Object[0]), orgName, declareTypeStr, startDate + "-" + endDate);
            }
        }else if (CANCEL_SUBMIT.equals(operationKey)) {
            if (!"B".equals(billStatus)) {
                errorMsg = String.format(ResManager.loadKDString("数据未提交，无法撤销提交：%1$s %2$s %3$s，不符合条件","DeclareCheckFacility_13", "taxc-bdtaxr-common" ,new Object[0]), orgName, declareTypeStr, startDate + "-" + endDate);
            }
        } else if (AUDIT.equals(operationKey)) {
            if ("C".equals(billStatus)) {
                errorMsg = String.format(ResManager.loadKDString("数据已审核，无需重复审核：%1$s %2$s %3$s，不符合条件","DeclareCheckFacility_14", "taxc-bdtaxr-common" ,new Object[0]), orgName, declareTypeStr, startDate + "-" + endDate);
            }
        } else if (UNAUDIT.equals(operationKey)) {
            if (!"C".equals(billStatus)) {
                errorMsg = String.format(ResManager.loadKDString("仅已审核数据可反审核：%1$s %2$s %3$s，不符合条件","DeclareCheckFacility_15", "taxc-bdtaxr-common" ,new Object[0]), orgName, declareTypeStr, startDate + "-" + endDate);
            } else if (canNotUnAuditOrApplyMap.containsKey(declareStatus)) {
                String declareStatusChiStr = canNotUnAuditOrApplyMap.get(declareStatus);
                errorMsg = String.format(ResManager.loadKDString("%1$s %2$s属期报表 %3$s，不能反审核","DeclareCheckFacility_16", "taxc-bdtaxr-common" ,new Object[0]), orgName, startDate + "-" + endDate, declareStatusChiStr);
            }
        } else if (APPLY.equals(operationKey)) {
            if (!"C".equals(billStatus)) {
                errorMsg = String.format(ResManager.loadKDString("已审核的数据才能确认申报：%1$s %2$s %3$s，不符合条件","DeclareCheckFacility_17", "taxc-bdtaxr-common" ,new Object[0]), orgName, declareTypeStr, startDate + "-" + endDate);
            } else if (canNotUnAuditOrApplyMap.containsKey(declareStatus)) {
                String declareStatusChiStr = canNotUnAuditOrApplyMap.get(declareStatus);
                errorMsg = String.format(ResManager.loadKDString("%1$s %2$s属期报表 %3$s，不能确认申报","DeclareCheckFacility_18", "taxc-bdtaxr-common" ,new Object[0]), orgName, startDate + "-" + endDate, declareStatusChiStr);
            }
        } else if (CANCELAPPLY.equals(operationKey)) {
            if (!"declared".equals(declareStatus)) {
                errorMsg = String.format(ResManager.loadKDString("只有申报成功的数据可取消申报： %1$s %2$s %3$s，不符合条件","DeclareCheckFacility_19", "taxc-bdtaxr-common" ,new Object[0]), orgName, declareTypeStr, startDate + "-" + endDate);
            } else if (!"0".equals(declareType)) {
                msgList.add(String.format(ResManager.loadKDString("申报方式为手工申报才能取消申报： %1$s %2$s %3$s，不符合条件","DeclareCheckFacility_20", "taxc-bdtaxr-common" ,new Object[0]), orgName, declareTypeStr, startDate + "-" + endDate));
            }
        }
        // The null and empty cases both skip, so allowed operations leave msgList unchanged.
        if (StringUtils.isNotEmpty(errorMsg)) {
            msgList.add(errorMsg);
        }
    }

    /**
     * @description 根据操作更新单据状态、申报状态等字段并保存
     */
    public static void updateData(List<DynamicObject> updateList,String operationKey){
        // A null or empty list returns before anything is saved. Otherwise every object gets its
        // status fields for the operation plus modifier and modify-time stamps. An unmatched key
        // still gets those stamps and is saved.
        if(CollectionUtils.isEmpty(updateList)){
            return ;
        }
        for (DynamicObject obj: updateList) {
            // Audit moves the bill to "C" and records the current user and time as auditor and
            // audit date.
            if(AUDIT.equalsIgnoreCase(operationKey)){
                obj.set("billstatus","C");
                obj.set("auditdate",new Date());
                obj.set("auditor", RequestContext.get().getCurrUserId());
            }
            if(SUBMIT.equals(operationKey)){
                obj.set("billstatus","B");
            }
            // Unsubmit and unaudit both return the bill to "A". Unaudit also clears the audit
            // stamp.
            if(UNSUBMIT.equals(operationKey)){
                obj.set("billstatus","A");
            }
            if(UNAUDIT.equals(operationKey)){
                obj.set("billstatus","A");
                obj.set("auditdate",null);
                obj.set("auditor", null);

            }
            // Apply marks the record declared with declare type "0". setErrorMsgListWhenNSRXXOpt
            // later requires that pair before cancel-apply is allowed.
            if(APPLY.equals(operationKey)){
                obj.set("declarestatus","declared");
                obj.set("declaretype","0");
                obj.set("sbrq",new Date());
                obj.set("declarer", RequestContext.get().getCurrUserId());
            }
            // Cancel-apply returns the record to "editing" and clears the payment fields and the
            // declaration date, type and user.
            if(CANCELAPPLY.equals(operationKey)){
                obj.set("declarestatus","editing");
                obj.set("paystatus",null);
                obj.set("declaretype",null);
                obj.set("paytype",null);
                obj.set("sbrq",null);
                obj.set("paydate",null);
                obj.set("payer", null);
                obj.set("declarer", null);
            }
            obj.set("modifier", RequestContext.get().getCurrUserId());
            obj.set("modifytime", new Date());
        }
        // All records are written in one save call after the loop, so no record is saved if the
        // loop throws.
        SaveServiceHelper.save(updateList.toArray(new DynamicObject[0]));

    }

    /**
     * Runs the pre-filling checks in a fixed order and throws KDBizException at the first failure.
     * The order is: organisation id and dates present, organisation is a taxpayer, taxpayer info
     * reviewed, tax-main record present, new-rule choice, financial reporting enabled, required
     * fields, template resolved, start not after end, period already passed, period inside the
     * template's validity, registration time, whole month/quarter/year, and no overlapping
     * month/quarter records. A null template is resolved from the organisation's settings.
     */
    public static void checkOrgAndDate(DynamicObject template, String orgId, String reporttype, Date startDate, Date endDate) throws KDBizException {
        if (StringUtil.isEmpty(orgId)) {
            throw new KDBizException(ResManager.loadKDString("税务组织不存在","DeclareCheckFacility_21", "taxc-bdtaxr-common" ,new Object[0]));
        } else if (startDate == null) {
            throw new KDBizException(ResManager.loadKDString("所属期起不存在","DeclareCheckFacility_22", "taxc-bdtaxr-common" ,new Object[0]));
        } else if (endDate == null) {
            throw new KDBizException(ResManager.loadKDString("所属期止不存在","DeclareCheckFacility_23", "taxc-bdtaxr-common" ,new Object[0]));
        } else if (!checkIsTaxpayer(orgId)) {
            throw new KDBizException(ResManager.loadKDString("该组织非可用纳税主体，请检查纳税人信息的正确性。","DeclareCheckFacility_24", "taxc-bdtaxr-common" ,new Object[0]));
        } else {
            NsrxxValidatorUtils.nsrxxReviewed(Long.parseLong(orgId));
            // 检查纳税主体信息是否选择执行新准则
            QFilter orgFilter = new QFilter("orgid", "=", Long.parseLong(orgId));
            // The tax-main record supplies the accounting standard, the new-rule flag and the
            // registration time used by the later checks. If it is missing, control falls to the
            // final else.
            DynamicObject dTctb = QueryServiceHelper.queryOne("tctb_tax_main", "accountingstandards,newrule,registertime", new QFilter[]{orgFilter});
            if (dTctb != null) {
                String newrule = dTctb.getString("newrule");
                long accountingstandards = dTctb.getLong("accountingstandards");
                // For the accounting standard with this fixed id, the new-rule choice must be
                // filled in. An empty value or the literal "empty" is rejected.
                if (accountingstandards == 1072508277482326016L) {
                    if (StringUtil.isEmpty(newrule) || "empty".equalsIgnoreCase(newrule)) {
                        throw new KDBizException(ResManager.loadKDString("请前往基础设置-税务组织管理-纳税主体信息选择维护“执行新准则”的相关信息，再进行填报","DeclareCheckFacility_25", "taxc-bdtaxr-common" ,new Object[0]));
                    }
                }

                // 校验组织是否开启财务报表报送
                boolean isOpenTaxMainFinancial = isOpenTaxMainFinancial(orgId);
                if (!isOpenTaxMainFinancial) {
                    throw new KDBizException(ResManager.loadKDString("组织财务报表报送未启用，请到纳税主体信息维护。","DeclareCheckFacility_27", "taxc-bdtaxr-common" ,new Object[0]));
                }
                // 开启进行必填项校验
                allRequiredFieldValidator(orgId);
                // A null result from getTemplateType can mean that more than one record exists for
                // the period. This re-query separates that case so it gets its own message.
                if (Objects.isNull(template)) {
                    template = getTemplateType(orgId, startDate, endDate);
                    // 未获取到模板时，校验当前属期是否存在多份申报表
                    if (null == template) {
                        // 时间必填也就不用判null了
                        String startdateStr = DateUtils.format(startDate, "yyyy-MM-dd");
                        String enddateStr = DateUtils.format(endDate, "yyyy-MM-dd");
                        DynamicObjectCollection collection = queryYbnsr(orgId, TEMPALTE_TYPE, startdateStr, enddateStr, Collections.emptyMap());
                        if (collection.size() > 1) {
                            throw new KDBizException(ResManager.loadKDString("当前组织所属税期申报表存在多份数据，请检查。","DeclareCheckFacility_28", "taxc-bdtaxr-common" ,new Object[0]));
                        }
                    }
                }

                if (Objects.isNull(template)) {
                    throw new KDBizException(ResManager.loadKDString("当前所属税期申报表模板尚未维护或该准则适用的财务报表功能尚未上线，敬请期待。","DeclareCheckFacility_29", "taxc-bdtaxr-common" ,new Object[0]));
                } else if (startDate.compareTo(endDate) > 0) {
                    throw new KDBizException(ResManager.loadKDString("税款所属期填写错误。","DeclareCheckFacility_30", "taxc-bdtaxr-common" ,new Object[0]));
                } else {
                    Date now = new Date();
                    // The period must have started strictly before now and must already have
                    // ended. A period whose end timestamp is still in the future is rejected even
                    // if it started long ago.
                    if (now.compareTo(startDate) <= 0 || now.compareTo(endDate) < 0) {
                        throw new KDBizException(ResManager.loadKDString("所属税期不得晚于当前时间","DeclareCheckFacility_31", "taxc-bdtaxr-common" ,new Object[0]));
                    }

                    Date tempStartDate = template.getDate("startdate");
                    Date tempEndDate = template.getDate("enddate");
                    // This is an overlap test, not a containment test. A template with no end date
                    // has no upper bound, so any period ending on or after the template start
                    // passes.
                    if (tempStartDate.compareTo(endDate) > 0 || tempEndDate != null && tempEndDate.compareTo(startDate) < 0) {
                        throw new KDBizException(ResManager.loadKDString("所属税期不在模板有效期范围内。","DeclareCheckFacility_32", "taxc-bdtaxr-common" ,new Object[0]));
                    }
                    // Registration inside the period is accepted. Only registration after the
                    // period end is rejected.
                    Date fregistertime = dTctb.getDate("registertime");
                    if (fregistertime != null && fregistertime.after(endDate)) {
                        throw new KDBizException(ResManager.loadKDString("所属税期不得早于企业登记时间。","DeclareCheckFacility_33", "taxc-bdtaxr-common" ,new Object[0]));
                    } else {
                        if (reporttype == null) {
                            // When the caller gives no report type, it is derived from the dates.
                            // A period that is not a whole month, quarter or year leaves it null
                            // and ends in the final else.
                            reporttype = getReportType(startDate, endDate);
                        }
                        if (reporttype != null) {
                            String taxLimit = getTaxLimits(reporttype);
                            // Checks the dates against the chosen limit. For a caller-supplied
                            // report type this catches, say, a quarter-long period sent as
                            // monthly.
                            boolean validDateRangeResult = DateUtils.validDateRange(taxLimit, startDate, endDate);
                            if (!validDateRangeResult) {
                                String showDateErrorMsg = showDateErrorMsg(reporttype);
                                throw new KDBizException(showDateErrorMsg);
                            }
                            // The overlap rules only look at financial-statement record types.
                            QFilter orgIdFilter = new QFilter("org", "=", Long.parseLong(orgId));
                            boolean exists = false;
                            QFilter typeFilter = new QFilter("type", "in", Lists.newArrayList("FR0001", "FR0002", "FR0003", "FR0004", "FR0011"));
                            // Monthly request: rejected if a quarterly record covers its start
                            // date, so a month inside an already-filed quarter fails.
                            if ("aysb".equalsIgnoreCase(reporttype)) {
                                QFilter taxLimitFilter = new QFilter("taxlimit", "=", "season");
                                QFilter skssqqzFilter = (new QFilter("skssqq", "<=", startDate)).and(new QFilter("skssqz", ">=", startDate));
                                exists = QueryServiceHelper.exists("tcvat_nsrxx", new QFilter[]{orgIdFilter, typeFilter, taxLimitFilter, skssqqzFilter});
                            } else if ("ajsb".equalsIgnoreCase(reporttype)) {
                                QFilter taxLimitFilter = new QFilter("taxlimit", "=", "month");
                                QFilter skssqqzFilter = (new QFilter("skssqq", ">=", startDate)).and(new QFilter("skssqz", "<=", endDate));
                                exists = QueryServiceHelper.exists("tcvat_nsrxx", new QFilter[]{orgIdFilter, typeFilter, taxLimitFilter, skssqqzFilter});
                            }

                            if (exists) {
                                throw new KDBizException(ResManager.loadKDString("按月或季申报时，所属税期不能存在交集，请修改","DeclareCheckFacility_35", "taxc-bdtaxr-common" ,new Object[0]));
                            } else if ("ansb".equalsIgnoreCase(reporttype) && "FR0003".equalsIgnoreCase(template.getString("type.number"))) {
                                throw new KDBizException(ResManager.loadKDString("暂不支持小企业会计制度按年申报方式","DeclareCheckFacility_36", "taxc-bdtaxr-common" ,new Object[0]));
                            }
                        }else {
                            throw new KDBizException(ResManager.loadKDString("所属税期需为月度、季度或年度期间，请检查所属时期的正确性。","DeclareCheckFacility_34", "taxc-bdtaxr-common" ,new Object[0]));
                        }
                    }
                }
            }else{
                throw new KDBizException(ResManager.loadKDString("当前没有可用的税务组织，请前往基础设置进行配置或联系管理员。","DeclareCheckFacility_26", "taxc-bdtaxr-common" ,new Object[0]));
            }
        }
    }

    /**
     * Parses the id as a long, so a non-numeric id throws NumberFormatException before any lookup.
     */
    private static boolean checkIsTaxpayer(String orgId) {
        return isTaxcOrgExistByOrgIdAndIsTaxpayer(Long.parseLong(orgId));
    }

    private static boolean checkIsAudit(String orgId) {
        return (Boolean) TaxcMainDataServiceHelper.isTaxcMainByOrgId(Long.parseLong(orgId)).getData();
    }

    /**
     * 根据所属期起止推算申报类型
     *
     * @param startDate 所属期起
     * @param endDate 所属期止
     * @return 申报类型，无法匹配整月、整季或整年时返回null
     */
    private static String getReportType(Date startDate, Date endDate) {
        // Spans over 366 days cannot be any limit and return null at once. Otherwise month, season
        // and year are tried in that order and the first match wins. For example, the three months
        // of a quarter fail the whole-month test and pass as season, giving "ajsb".
        int dayDiff = DateUtils.getDayDiff(startDate, endDate);
        if (dayDiff > 366) {
            return null;
        } else {
            String[] taxLimits = TAX_LIMITS;
            int length = taxLimits.length;

            for (int i = 0; i < length; ++i) {
                String taxLimit = taxLimits[i];
                if (DateUtils.validDateRange(taxLimit, startDate, endDate)) {
                    return getReportType(taxLimit);
                }
            }

            return null;
        }
    }

    /**
     * Maps a tax limit to its report-type code: month to "aysb", season to "ajsb", year to "ansb".
     * Anything else gives null.
     */
    public static String getReportType(String taxLimit) {
        if ("season".equals(taxLimit)) {
            return "ajsb";
        } else if ("year".equals(taxLimit)) {
            return "ansb";
        } else {
            return "month".equals(taxLimit) ? "aysb" : null;
        }
    }

    /**
     * Picks the whole-month, whole-quarter or whole-year message from the report type. An unknown
     * type returns null, which becomes the exception message.
     */
    private static String showDateErrorMsg(String reporttype) {
        String errorMsg = null;
        String taxLimit = getTaxLimits(reporttype);
        if ("season".equals(taxLimit)) {
            errorMsg = ResManager.loadKDString("所属税期需为整季度。","DeclareCheckFacility_37", "taxc-bdtaxr-common" ,new Object[0]);
        } else if ("month".equals(taxLimit)) {
            errorMsg = ResManager.loadKDString("所属税期需为整月。","DeclareCheckFacility_38", "taxc-bdtaxr-common" ,new Object[0]);
        } else if ("year".equals(taxLimit)) {
            errorMsg = ResManager.loadKDString("所属税期需为整年。","DeclareCheckFacility_39", "taxc-bdtaxr-common" ,new Object[0]);
        }
        return errorMsg;
    }
    /**
     * Inverse of getReportType(String). An unknown report type yields a single space rather than
     * null.
     */
    private static String getTaxLimits(String reporttype) {
        if ("ajsb".equals(reporttype)) {
            return "season";
        } else if ("ansb".equals(reporttype)) {
            return "year";
        } else {
            return "aysb".equals(reporttype) ? "month" : " ";
        }
    }

    /**
     * Description: 根据纳税组织和所属时期获取模板
     *
     * @param orgid
     * @param sksqq
     * @param sksqz
     * @return:DynamicObject
     */
    private static DynamicObject getTemplateTypeFromTp(String orgid, Date sksqq, Date sksqz) {

        // Looks up the message record whose period start and end both equal the given dates, then
        // resolves the template from that record's accounting standard and new-rule flag. Without
        // an exact match it returns null.
        QFilter orgFilter = new QFilter("orgid", "=", Long.parseLong(orgid));
        QFilter startFilter = new QFilter("startdate", "=", sksqq);
        QFilter endFilter = new QFilter("enddate", "=", sksqz);
        DynamicObject massageTp = BusinessDataServiceHelper.loadSingle("tcvvt_message", "id,accountingstandards,newrule,registeraddress", new QFilter[]{orgFilter, startFilter, endFilter});
        if (massageTp != null) {
            return getTemplateType(massageTp.getLong("accountingstandards.id"), massageTp.getString("newrule"), orgid, sksqq, sksqz);
        }
        return null;
    }

    /**
     * Description: 判断组织是否开启组织主表财务报送
     *
     * @param orgId
     * @return:boolean
     */
    public static boolean isOpenTaxMainFinancial(String orgId) {
        // A blank id or a missing reporting-category record counts as disabled. Otherwise the
        // record's "enable" flag decides.
        boolean isOpen = false;
        // 纳税组织
        if (StringUtil.isBlank(orgId)) {
            return isOpen;
        }
        // 从组织主表报送开关能力中获取
        DynamicObject dynamicObject = TcvvtCategoryInfoBusinessImpl.querycwbbCategoryInfoByOrgId(orgId);
        if (ObjectUtils.isEmpty(dynamicObject)) {
            return isOpen;
        }
        if (dynamicObject.getBoolean("enable")) {
            isOpen = true;
        }
        return isOpen;
    }

    /**
     * Description: 这个方法为获取模板查询公共方法 getTemplateType
     *
     * @param accountingStandardId   适用会计准则
     * @param newrule                是否执行新会计准则
     * @param orgid                  纳税组织
     * @return: kd.bos.dataentity.entity.DynamicObject
     */
    public static DynamicObject getTemplateType(Long accountingStandardId, String newrule, String orgid, Date sksqq, Date sksqz) {

        // 模板编号
        String templateType = null;
        // Reads the accounting standard's project name. Each check below compares it with a
        // localized label, so the stored name must equal the text returned for the current
        // language. If the standard is not found, null is returned before any template query.
        QFilter accountingStandardIdFilter = new QFilter("id", "=", accountingStandardId);
        DynamicObject accountingStandard = QueryServiceHelper.queryOne("tpo_tccit_bizdef_kjzz", "id,projectname", new QFilter[]{accountingStandardIdFilter});

        if (accountingStandard == null) {
            return null;
        }
        String projectname = accountingStandard.getString("projectname");

        // 一般企业 + no = 一般
        if (ResManager.loadKDString("一般企业会计准则","DeclareCheckFacility_40", "taxc-bdtaxr-common" ,new Object[0]).equals(projectname) && "no".equalsIgnoreCase(newrule)) {
            // The checks are separate ifs, not else-ifs, but the project names are distinct, so at
            // most one sets templateType.
            templateType = "FR0001";
        }
        // 一般企业 + yes = 新准则
        if (ResManager.loadKDString("一般企业会计准则","DeclareCheckFacility_40", "taxc-bdtaxr-common" ,new Object[0]).equals(projectname) && "yes".equalsIgnoreCase(newrule)) {
            // 新准则按组织和属期从配置中获取模板
            DynamicObject templateObj = TemplateUtils.getTemplateObjectByConfig("FR0002",orgid,sksqq,sksqz);
            if(Objects.isNull(templateObj)){
                return null;
            }
            templateType = templateObj.getString("number");
        }

        // 小企业 + 无需判断是否执行新准则
        if (ResManager.loadKDString("小企业会计准则","DeclareCheckFacility_41", "taxc-bdtaxr-common" ,new Object[0]).equals(projectname)) {
            templateType = "FR0003";
        }

        // 企业会计制度
        if (ResManager.loadKDString("企业会计制度","DeclareCheckFacility_42", "taxc-bdtaxr-common" ,new Object[0]).equals(projectname)) {
            templateType = "FR0004";
        }

        // 根据报表类型，查询当前模板
        QFilter typeFilter = new QFilter("number", "=", templateType);
        // Returns the first template whose number matches. This version has no bank-standard or
        // zero-declare mapping.
        return QueryServiceHelper.queryOne(ENTITY_TEMPLATE, "id,number,name,type,startdate,enddate,conditionjson,general", new QFilter[]{typeFilter});
    }

    /**
     * Description: 为填报所有必填项校验工具类
     *
     * @param orgId
     * @return:void
     */
    public static void allRequiredFieldValidator(String orgId) {

        // A blank id or a missing tax-main record skips the check silently. Reference fields are
        // read as their ".id" strings, and "0" marks an unset reference, while text fields are
        // tested for emptiness.
        if (kd.bos.dataentity.utils.StringUtils.isNotBlank(orgId)) {
            DynamicObject taxMain = (DynamicObject) TaxcMainDataServiceHelper.queryTaxcMainByOrgId(Long.parseLong(orgId)).getData();
            if (taxMain != null) {
                // 税务组织信息
                DynamicObject taxorg = taxMain.getDynamicObject("taxorg");
                // The organisation name appears only in the error text. This read assumes the
                // tax-main record has a linked tax organisation.
                String orgname = taxorg.getString("org.name");
                // 主管税务机关
                String taxoffice = taxMain.getString("taxoffice.id");
                // 登记注册类型
                String registertype = taxMain.getString("registertype.id");
                // 企业登记时间
                String registertime = taxMain.getString("registertime");
                // 注册地址
                String registeraddress = taxMain.getString("registeraddress");
                // 行业信息
                String codeandname = taxMain.getString("codeandname.id");
                // 经营地址
                String actualaddress = taxMain.getString("actualaddress");
                // 适用会计准则
                String admindivisionObject = taxMain.getString("accountingstandards.id");
                // 任意为空，直接抛出异常
                if (kd.bos.dataentity.utils.StringUtils.isEmpty(registeraddress) || "0".equalsIgnoreCase(admindivisionObject) || "0".equalsIgnoreCase(taxoffice) || "0".equalsIgnoreCase(registertype) || kd.bos.dataentity.utils.StringUtils.isEmpty(registertime)
                    || "0".equalsIgnoreCase(codeandname) || kd.bos.dataentity.utils.StringUtils.isEmpty(actualaddress)) {
                    // Any one missing item throws a single message naming the organisation, under
                    // error code "allRequiredField".
                    ErrorCode errorCode = new ErrorCode("allRequiredField",
                        String.format(ResManager.loadKDString(
                            "【%1$s】纳税主体信息维护不完整，请先完善纳税主体信息。","DeclareCheckFacility_43", "taxc-bdtaxr-common" ,new Object[0]), orgname));
                    throw new KDBizException(errorCode, new Object[0]);
                }
            }
        }
    }

    /**
     * <p>校验组织在税务组织中是否存在且为纳税人</p>
     *
     * @param orgid 组织ID
     * @return true: 存在且为纳税人 false：不存在或查询失败
     */
    public static boolean isTaxcOrgExistByOrgIdAndIsTaxpayer(Long orgid) {
        // Returns false when the helper result is empty or carries a non-success code. Only a
        // success result passes its data through.
        TaxResult<Boolean> taxResult = TaxcOrgDataServiceHelper.isTaxcOrgExistByOrgIdAndIsTaxpayer(orgid);
        boolean isExist = false;
        if (EmptyCheckUtils.isNotEmpty(taxResult) && kd.bos.dataentity.utils.StringUtils.equals(TaxcErrorCode.TAXC_SUCCESS_CODE.getCode(), taxResult.getCode())) {
            isExist = taxResult.getData();
        }
        return isExist;
    }


    /**
     * Description:申报未导入，当前申报表查询
     *
     * @param orgid
     * @param stype
     * @param startData
     * @param endData
     * @return: kd.bos.dataentity.entity.DynamicObjectCollection
     */
    public static DynamicObjectCollection queryYbnsr(String orgid, List<String> stype, String startData, String endData, Map<String, Object> extendParams) {
        // 根据业务规则，查询当前所填报的申报表情况
        List<QFilter> qFilters = getQFilters(orgid, stype, startData, endData, 0, false, extendParams);
        // Uses month offset 0 and an exact start-date match, and fetches every field of the
        // declaration entity. Callers use the result size: one record, several records, or none.
        String allFieldString = MetadataUtil.getAllFieldToQuery(TCVAT_NSRXX);
        QFilter[] qFilterArr = new QFilter[qFilters.size()];

        return QueryServiceHelper.query(TCVAT_NSRXX, allFieldString, qFilters.toArray(qFilterArr));
    }

    /**
     * Description: 查询申报表的公共方法
     *
     * @param orgid
     * @param stype
     * @param startData
     * @param endData
     * @param month
     * @param dateRange
     * @param extendParams
     * @return: java.util.List<kd.bos.orm.query.QFilter>
     */
    public static List<QFilter> getQFilters(String orgid, List<String> stype, String startData, String endData, int month, boolean dateRange, Map<String, Object> extendParams) {
        // The organisation id must be numeric and both date strings must parse with
        // DateUtils.stringToDate2. The month offset is passed to DateUtils.addMonth for both
        // bounds, while taxlimit is derived from the unshifted dates.
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter("org", "=", Long.parseLong(orgid)));
        qFilters.add(new QFilter("type", "in", stype));
        // dateRange为true时所属期起按范围查询，否则按相等查询
        if (dateRange) {
            // With dateRange true, any start on or after the shifted start matches. Otherwise the
            // start must match exactly.
            qFilters.add(new QFilter("skssqq", ">=", DateUtils.addMonth(DateUtils.stringToDate2(startData),month)));
        } else {
            qFilters.add(new QFilter("skssqq", "=", DateUtils.addMonth(DateUtils.stringToDate2(startData),month)));
        }
        // The end bound is the last day of the shifted end month, so a stored end earlier in that
        // month still matches.
        qFilters.add(new QFilter("skssqz", "<=", DateUtils.getLastDateOfMonth(DateUtils.addMonth(DateUtils.stringToDate2(endData),month))));
        qFilters.add(new QFilter("taxlimit", "=", DateUtils.getTaxLimit(DateUtils.stringToDate2(startData),DateUtils.stringToDate2(endData))));
        return qFilters;
    }

    public static DynamicObject getTemplateType(String orgid, Date sksqq, Date sksqz) {
        // 纳税主体信息不存在时返回null
        QFilter orgIdFilter = new QFilter("orgid", "=", Long.parseLong(orgid));
        // Without a tax-main record there is nothing to derive a template from.
        DynamicObject taxMainInfo = BusinessDataServiceHelper.loadSingleFromCache("tctb_tax_main", new QFilter[]{orgIdFilter});
        if (null == taxMainInfo) {
            return null;
        }

        // 时间必填也就不用判null了
        String startdateStr = DateUtils.format(sksqq, "yyyy-MM-dd");
        String enddateStr = DateUtils.format(sksqz, "yyyy-MM-dd");
        DynamicObjectCollection collection = queryYbnsr(orgid, TEMPALTE_TYPE, startdateStr, enddateStr, Collections.emptyMap());
        // Exactly one existing record for the period returns the template stored on it, so
        // reopening a period keeps its template even if the settings changed since. More than one
        // returns null, and checkOrgAndDate reports that as a duplicate.
        if (collection.size() == 1) {
            DynamicObject dynamicObject = collection.get(0);
            long templateid = dynamicObject.getLong("templateid");
            return BusinessDataServiceHelper.loadSingleFromCache(templateid, "bdtaxr_template_main");
        } else if (collection.size() > 1) {
            return null;
        }


        String projectname = taxMainInfo.getString("accountingstandards.projectname");
        String newrule = taxMainInfo.getString("newrule");
        Long registeraddress = taxMainInfo.getLong("registeraddress");
        long accountingstandards = taxMainInfo.getLong("accountingstandards.id");

        // Same new-rule requirement as in checkOrgAndDate, raised here with the "allRequiredField"
        // error code.
        if (accountingstandards == 1072508277482326016L) {
            if (StringUtil.isEmpty(newrule) || "empty".equalsIgnoreCase(newrule)) {
                ErrorCode errorCode = new ErrorCode(
                    "allRequiredField",
                    ResManager.loadKDString(
                        "请前往基础设置-税务组织管理-纳税主体信息选择维护“执行新准则”的相关信息，再进行填报","DeclareCheckFacility_25", "taxc-bdtaxr-common" ,new Object[0]));
                throw new KDBizException(errorCode, new Object[0]);
            }
        }
        // The required-field check runs after this lookup but before the division's full name is
        // read.
        DynamicObject admindivisionObject = BusinessDataServiceHelper.loadSingleFromCache(registeraddress, "bd_admindivision");


        // 校验纳税主体必填信息
        allRequiredFieldValidator(orgid);
        // 注册地行政区划全称
        String registeraddressName = admindivisionObject.getString("fullname");
        String templateNumber = "";
        // 一般企业 + no = 一般
        if (ResManager.loadKDString("一般企业会计准则","DeclareCheckFacility_40", "taxc-bdtaxr-common" ,new Object[0]).equals(projectname) && "no".equalsIgnoreCase(newrule)) {
            templateNumber = "FR0001";
        }
        if (ResManager.loadKDString("一般企业会计准则","DeclareCheckFacility_40", "taxc-bdtaxr-common" ,new Object[0]).equals(projectname) && "yes".equalsIgnoreCase(newrule)) {
            // The new-rule general template becomes the regional FR0005 when the registered
            // division's full name contains a listed province.
            templateNumber = "FR0002";
            Boolean registeraddressInProvinces = registeraddressInProvinces(registeraddressName);
            if(registeraddressInProvinces){
                templateNumber = "FR0005";
            }
        }

        // 小企业
        if (ResManager.loadKDString("小企业会计准则","DeclareCheckFacility_41", "taxc-bdtaxr-common" ,new Object[0]).equals(projectname)) {
            templateNumber = "FR0003";
        }

        // 企业会计制度
        if (ResManager.loadKDString("企业会计制度","DeclareCheckFacility_42", "taxc-bdtaxr-common" ,new Object[0]).equals(projectname)) {
            templateNumber = "FR0004";
        }

        // 银行企业会计准则
        if (ResManager.loadKDString("银行企业会计准则","DeclareCheckFacility_44", "taxc-bdtaxr-common" ,new Object[0]).equals(projectname)) {
            templateNumber = "FR0011";
        }

        // 零申报组织切换为对应的零申报模板
        boolean isZeroDeclareOrg = isZeroDeclareOrg(orgid);
        // Zero-declare organisations switch to the zero-declare template paired with the derived
        // one. For example, FR0002 becomes FR0007 and FR0005 becomes FR0010. FR0011 has no pair
        // and is kept.
        if(isZeroDeclareOrg){
            switch (templateNumber){
                case "FR0001":
                    templateNumber = "FR0006";
                    break;
                case "FR0002":
                    templateNumber = "FR0007";
                    break;
                case "FR0003":
                    templateNumber = "FR0008";
                    break;
                case "FR0004":
                    templateNumber = "FR0009";
                    break;
                case "FR0005":
                    templateNumber = "FR0010";
                    break;
                default:
            }
        }

        // 根据模板编号查询模板
        QFilter numberFilter = new QFilter("number", "=", templateNumber);
        // Loads the template by number from the cache.
        return BusinessDataServiceHelper.loadSingleFromCache(ENTITY_TEMPLATE, new QFilter[]{numberFilter});
    }

    /**
     * @description 判断当前组织是否开启零申报参数
     */
    public static boolean isZeroDeclareOrg(String orgId){
        boolean isZeroDeclareOrg = false;
        // Reads the zerodeclare parameter of the tcvvt application for this organisation. A
        // missing value or false gives false.
        Boolean temp = (Boolean) SystemParamUtil.getAppParameter("tcvvt", "zerodeclare", Long.parseLong(orgId));
        if(ObjectUtils.isNotEmpty(temp) && temp){
            isZeroDeclareOrg = true;
        }
        return isZeroDeclareOrg;
    }

    public static Boolean registeraddressInProvinces(String registeraddress) {
        // Substring match against the full division name, so a name that starts with a listed
        // province and continues with the city and district matches. The first hit returns.
        for (String province : provinces) {
            if (registeraddress.contains(province)) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }


    /**
     * @param templateId
     * @param excelDataMap
     * @description 校验导入的Excel文字与模板是否一致
     */
    public static void checkExcelTemplate(long templateId, Map<String, String> excelDataMap, List<String> sheetNameList) {
        // A missing template is rejected before any sheet is parsed.
        DynamicObject templateObject = BusinessDataServiceHelper.loadSingle(templateId, ENTITY_TEMPLATE);
        if (Objects.isNull(templateObject)) {
            throw new KDBizException(ResManager.loadKDString("此模板为空，请检查模板合法性","DeclareCheckFacility_45", "taxc-bdtaxr-common" ,new Object[0]));
        }
        String number = templateObject.getString("number");
        String jsonString = templateObject.getString("content_tag");
        // 获取模版json数据
        LinkedHashMap<String, LinkedHashMap> jsonMap = SpreadUtils.getTemplateSheetMapFromJsonString(jsonString);

        // For FR0005 every sheet in the template must be among the imported sheet names, otherwise
        // the import is rejected. Other templates compare only the sheets that were imported.
        for (Map.Entry<String, LinkedHashMap> entry : jsonMap.entrySet()) {
            String tableName = entry.getKey();
            if("FR0005".equals(number) && !sheetNameList.contains(tableName)){
                throw new KDBizException(ResManager.loadKDString("请检查模板的正确性","DeclareCheckFacility_46", "taxc-bdtaxr-common" ,new Object[0]));
            }
        }

        // 获取模板的cell和value
        LinkedHashMap<String, String> templateTextCellMap = getTempTextCell(jsonString, jsonMap, sheetNameList);
        // excelMap校验
        if (CollectionUtils.isEmpty(templateTextCellMap) || CollectionUtils.isEmpty(excelDataMap)){
            throw new KDBizException(ResManager.loadKDString("此模板为空，请检查模板合法性","DeclareCheckFacility_45", "taxc-bdtaxr-common" ,new Object[0]));
        }
        for (Map.Entry<String, String> entry : templateTextCellMap.entrySet()) {
            // Keys have the form sheet#row#col, so the part before the first "#" is the sheet name
            // used in the message.
            String tableName =entry.getKey().split("#")[0];
            // A template cell missing from the import is compared as an empty string, so it fails
            // unless the template text is "--".
            String excelValue = excelDataMap.get(entry.getKey()) == null ? "" : excelDataMap.get(entry.getKey());
            String temValue = entry.getValue() == null ? "" : entry.getValue();
            // Spaces are removed from both sides before the comparison, so spacing differences do
            // not count. The comparison also ignores case.
            excelValue=excelValue.replace(" ", "").replace("  ","").replace(" ","");
            temValue=temValue.replace(" ", "").replace("  ","").replace(" ","");
            // "--" in the template accepts any imported value. The first cell that differs stops
            // the check and names its sheet.
            if ("--".equalsIgnoreCase(temValue) || excelValue.equalsIgnoreCase(temValue)) {
                continue;
            }
            throw new KDBizException(String.format(ResManager.loadKDString("【%s】存在与原EXCEL模板文字不符的单元格，请下载正确模板再填报","DeclareCheckFacility_47", "taxc-bdtaxr-common" ,new Object[0]), tableName));
        }
    }

    /**
     * @param jsonString
     * @param jsonMap
     * @description 获取模版匹配的文本数据
     */
    public static LinkedHashMap<String, String> getTempTextCell(String jsonString, LinkedHashMap<String, LinkedHashMap> jsonMap, List<String> sheetNameList) {
        // Collects only the literal text cells of the requested sheets, keyed sheet#row#col.
        // Insertion order keeps template sheet and cell order, so checkExcelTemplate reports the
        // first mismatch in that order.
        LinkedHashMap<String, String> temMap = new LinkedHashMap<>(1024);
        for (Map.Entry<String, LinkedHashMap> entry : jsonMap.entrySet()) {
            String tableName = entry.getKey();
            if(!sheetNameList.contains(tableName)){
                continue;
            }
            // Styles are parsed from the full template JSON once per sheet before the sheet's
            // cells are read.
            Map<Integer, List<Cell>> dataMap = SpreadUtils.getDataCell(entry, SpreadUtils.parseStyles(JSONObject.parseObject(jsonString)));
            for (Map.Entry<Integer, List<Cell>> data : dataMap.entrySet()) {
                for (Cell cell : data.getValue()) {
                    String text = cell.getText();
                    if (StringUtils.isNotEmpty(text)) {
                        // Spaces are removed before the formula test, so text with leading spaces
                        // before "${" is still recognised as a formula.
                        text = text.replace(" ", "");
                    }
                    int col = cell.getCol();
                    int row = cell.getRow();
                    // 是文字，并不能${开头，因为${开头的是公式，公式都以${开头
                    if (StringUtils.isNotEmpty(text) && !text.startsWith("${")) {
                        String key = tableName + "#" + row + "#" + col;
                        temMap.put(key, text);
                    }
                }
            }
        }
        return temMap;
    }

    /**
     * @description 横向评估校验财务报表是否适用会计准则/制度
     * @param templateNumber
     * @param orgId
     * @return void
     **/
    public static void checkAccountstandard(String templateNumber, Long orgId) {
        // Builds the organisation's standard as project name plus new-rule flag, with "empty" or
        // missing values taken as "". It then compares that, ignoring case, with the description
        // plus new-rule flag of the enum entry for the template number.
        TaxResult<DynamicObject> tctbMain = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(orgId);
        String accountstandard = "";
        String newRule = "";
        String result = "";
        //定义一个组织变量，但是初始为空
        String orgNumber = "";
        if (!ObjectUtils.isEmpty(tctbMain) && !ObjectUtils.isEmpty(tctbMain.getData())) {
            if (!ObjectUtils.isEmpty(tctbMain.getData().getDynamicObject("accountingstandards")) && !ObjectUtils.isEmpty(tctbMain.getData().getDynamicObject("accountingstandards").getString("projectname"))) {
                accountstandard = tctbMain.getData().getDynamicObject("accountingstandards").getString("projectname");
            }
            if (!ObjectUtils.isEmpty(tctbMain.getData().getString("newrule")) && !"empty".equalsIgnoreCase(tctbMain.getData().getString("newrule"))) {
                newRule = tctbMain.getData().getString("newrule");
            }
        }
        // All entries are scanned and the last match wins. An unknown template number leaves
        // result empty, which passes only when the organisation has neither a standard nor a
        // new-rule value.
        for (FinanceAccountingStandardsEnum value : FinanceAccountingStandardsEnum.values()) {
            if (value.getTemplateNumber().equalsIgnoreCase(templateNumber)) {
                result = value.getAccountStandard().getDescription() + value.getNewrule();
            }
        }
        // 如果请求参数中的模板适用会计准则和纳税主体信息查询到的不一致，那么就报不适用
        if (!result.equalsIgnoreCase(accountstandard+newRule)) {
            throw new KDBizException(ResManager.loadKDString("请检查适用会计准则或会计制度的正确性。","DeclareCheckFacility_48", "taxc-bdtaxr-common" ,new Object[0]));
        }
    }

    /**
     * Blocks filling when the same organisation and exact period already have a financial
     * statement ("FR" type) under a different template. The message names that other template.
     */
    public static void queryExistsbb(Long orgid, String orgName, Date skssqq, Date skssqz, DynamicObject template) {
        QFilter skssqqf = new QFilter("skssqq", "=", skssqq); // 所属期起
        QFilter skssqzf = new QFilter("skssqz", "=", skssqz); // 所属期止
        QFilter orgf = new QFilter("org", "=", orgid);
        QFilter teplateidf = new QFilter("templateid", "!=", template.getLong("id"));
        QFilter templateTypef = new QFilter("type", "like", "FR%");
        // 查询一条数据，避免不必要的资源消耗
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("tcvat_nsrxx", "templateid", new QFilter[]{skssqqf, skssqzf, orgf, teplateidf, templateTypef});
        if(!ObjectUtils.isEmpty(dynamicObject)){
            // 当前这个属期这个组织已经存在其他财务报表，直接禁止填报当前模板
            // 查询dynamicObject中关联【bdtaxr_template_main】的name字段
            QFilter idf = new QFilter("id", "=", dynamicObject.getLong("templateid"));
            DynamicObject templateDyo = QueryServiceHelper.queryOne("bdtaxr_template_main",
                "name", new QFilter[] { idf });
            throw new KDBizException(String.format(
                ResManager.loadKDString(
                    "系统中已存在【%1$s】【%2$s】【%3$s】的【%4$s】财务报表。", "DeclareCheckFacility_54",
                    "taxc-bdtaxr-common", new Object[0]),
                orgName, DateUtils.format(skssqq, "yyyy-MM-dd"),
                DateUtils.format(skssqz, "yyyy-MM-dd"), templateDyo.getString("name")));

        }
    }
}
