/*
 * Builds and saves a step-by-step tax calculation log for one business bill, with one entry per
 * bill line. Callers hand in the bill data, caller bill map, tax-code line log and result text
 * through the collect methods, which do nothing when logging is closed. They add line DTOs to the
 * live list returned by getMaterialLineDtos. When run as a Task, service() fills a step map for
 * each line by calling the seven step builders in order. It then passes every map to saveStepLog,
 * which writes one header record and one content record per line inside a new transaction.
 */
package kd.taxc.bdtaxr.common.refactor.tax.log.taxlog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.ext.taxc.vo.TaxLineVo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.constant.BillTaxStepEnum;
import kd.taxc.bdtaxr.common.constant.TaxLogRuleEnum;
import kd.taxc.bdtaxr.common.refactor.tax.log.taxlog.service.TaxLogAddresstermsService;
import kd.taxc.bdtaxr.common.refactor.tax.log.taxlog.service.TaxLogFourAbstractService;
import kd.taxc.bdtaxr.common.refactor.tax.log.taxlog.service.TaxLogPartyService;
import kd.taxc.bdtaxr.common.refactor.tax.log.taxlog.service.TaxLogProcessService;
import kd.taxc.bdtaxr.common.refactor.tax.log.taxlog.service.TaxLogProductService;
import kd.taxc.bdtaxr.common.refactor.tax.log.taxlog.service.TaxLogSpecificService;
import kd.taxc.bdtaxr.common.refactor.tax.service.impl.TaxRuleAlgoService;
import kd.taxc.bdtaxr.common.refactor.tax.utils.ObjectQueryUtils;
import kd.taxc.bdtaxr.common.refactor.tax.utils.TaxLogUtils;
import kd.taxc.bdtaxr.common.refactor.tax.vo.BillTaxVo;
import kd.taxc.bdtaxr.common.refactor.tax.vo.FieldsAndDataTypeVo;
import kd.taxc.bdtaxr.common.refactor.tax.vo.FourPVo;
import kd.taxc.bdtaxr.common.threadpools.Task;

public class TaxLogService extends Task{
    private static Log logger = LogFactory.getLog(TaxLogService.class);

    /**
     * Step-three/four services keyed by entity key; the LinkedHashMap makes dealStepThreeAndFour
     * visit them in insertion order: product, address terms, party, process, specific product.
     */
    private static final Map<String, TaxLogFourAbstractService> map = new LinkedHashMap<>();
    /**
     * Labels used by dealStepFive to name each rule condition's entry class; only four keys are
     * registered here, and bastax_specific_product has no label.
     */
    private static final Map<String, String> fourNameMap = new LinkedHashMap<>();
    static {
        map.put("bastax_taxproduct", new TaxLogProductService());
        map.put("bastax_addresstype", new TaxLogAddresstermsService());
        map.put("bastax_party_type", new TaxLogPartyService());
        map.put("bastax_process_type", new TaxLogProcessService());
        map.put("bastax_specific_product", new TaxLogSpecificService());

        fourNameMap.put("bastax_taxproduct", TaxLogMultiLangConstant.getFOURP_Product());
        fourNameMap.put("bastax_addresstype", TaxLogMultiLangConstant.getFOURP_Addressterms());
        fourNameMap.put("bastax_party_type", TaxLogMultiLangConstant.getFOURP_Party());
        fourNameMap.put("bastax_process_type", TaxLogMultiLangConstant.getFOURP_Process());
    }
    /**
     * 具体业务单据行日志信息
     */
    private List<TaxLogMaterialLineDto> materialLineDtos = new ArrayList<>(0);

    /**
     * Raw map read by saveStepLog under the keys billid, billno and billlname; it must be
     * collected before service runs, or saveStepLog fails on a null map.
     */
    private Map callBillMap;

    /**
     * Keyed by the same 1-based line number strings that service uses for the step log, so
     * saveStepLog can pair each line with its tax-code log.
     */
    private Map<String, String> taxCodeLineLog;

    private String taxResults;
    /**
     * Fixed at construction; when true, every collect method ignores its input and service returns
     * before building or saving anything.
     */
    private boolean isCloseWriteLog;

    public TaxLogService(boolean isCloseWriteLog) {
        this.isCloseWriteLog = isCloseWriteLog;
    }
    /**
     * 方法入口
     */
    public void service() {
        logger.info("taxc-TaxLogService saveTaxLog");
        if(isCloseWriteLog){
            return;
        }
        logger.info("taxc-TaxLogService begin write");

        // <行号，计算日志map>
        Map<String, LinkedHashMap<String, String>> log = new LinkedHashMap<>(materialLineDtos.size());
        // Keys are 1-based positions held as strings (the third DTO gets "3"), and saveStepLog
        // turns them back into list indexes with parseInt(key) - 1.
        for (int i = 0; i < materialLineDtos.size(); i++) {
            TaxLogMaterialLineDto materialLineDto = materialLineDtos.get(i);
            // Each step builder writes its text into this map through TaxLogUtils.setLogV under
            // its own step name, so the calls below can run in this fixed order without
            // overwriting each other.
            log.put(String.valueOf(i + 1), TaxLogUtils.initStepMap());
            LinkedHashMap<String, String> stepLogMap = log.get(String.valueOf(i + 1));
            dealStepOne(materialLineDto, stepLogMap);
            dealStepTwo(materialLineDto, stepLogMap);
            dealStepThreeAndFour(materialLineDto, stepLogMap);
            dealStepFive(materialLineDto, stepLogMap);
            dealStepSix(materialLineDto, stepLogMap);
            dealStepSeven(materialLineDto, stepLogMap);
        }
        // Saved once, after every line is processed, so a single header record covers all lines.
        saveStepLog(log,taxResults,taxCodeLineLog);
    }

    /**
     * Writes one "tax code name / tax rate name" message per tax line, querying both records by
     * id; a missing record leaves its name empty. A null tax line list skips the step entirely, so
     * step seven keeps whatever initStepMap put there.
     */
    private void dealStepSeven(TaxLogMaterialLineDto materialLineDto, LinkedHashMap<String, String> stepLogMap) {
        List<TaxLineVo> taxLineVos = materialLineDto.getTaxLineVos();
        if(null == taxLineVos) return;
        List<String> stepStepSevenLog = new ArrayList<>();
        taxLineVos.stream().forEach(vo -> {
            StringBuilder message = new StringBuilder();
            Long codeId = vo.getTaxCode();
            Long rateId = vo.getTaxRate();
            logger.info("getTaxCode:" + codeId + ",getTaxRate" + rateId);
            DynamicObject taxCode = ObjectQueryUtils.queryDynamicObject("bastax_taxcode", "name,number", codeId);
            message.append(TaxLogMultiLangConstant.getTAXCODE()).append(null == taxCode ? "" : taxCode.getString("name")).append(" ");
            DynamicObject taxRate = ObjectQueryUtils.queryDynamicObject("bd_taxrate", "name,number", rateId);
            message.append(TaxLogMultiLangConstant.getTAXRATE()).append(null == taxRate ? "" : taxRate.getString("name"));
            stepStepSevenLog.add(message.toString());
        });
        // A trailing blank entry is added after the messages, as step four also does.
        stepStepSevenLog.add(" ");
        TaxLogUtils.setLogV(BillTaxStepEnum.STEP_SEVEN.getStepName(), stepLogMap, stepStepSevenLog);
    }

    /**
     * Logs the number and name of the line's last tax rule; with no rule, setLogV still runs with
     * an empty list.
     */
    private void dealStepSix(TaxLogMaterialLineDto materialLineDto, LinkedHashMap<String, String> stepLogMap) {
        DynamicObject dynamicObject = materialLineDto.getLastTaxRule();
        List<String> stepStepSixLog = new ArrayList<>();
        if(null != dynamicObject){
            stepStepSixLog.add(dynamicObject.getString("number") + " " + dynamicObject.getString("name") + "\n");
        }
        TaxLogUtils.setLogV(BillTaxStepEnum.STEP_SIX.getStepName(), stepLogMap, stepStepSixLog);
    }

    /**
     * Builds three sub-sections for step five: ONE lists every candidate rule, TWO lists the rules
     * that fail to match, and THREE lists the rules that match. A rule fails as soon as any one of
     * its condition rows finds no row in the line's four-P data. A null rule array skips the step.
     */
    private void dealStepFive(TaxLogMaterialLineDto materialLineDto, LinkedHashMap<String, String> stepLogMap) {
        List<String> stepStepFiveLog = new ArrayList<>();
        // 税税匹配规则
        DynamicObject[] taxRules = materialLineDto.getTaxRules();
        if(null == taxRules) return;
        LinkedHashMap<String, String> ruleMap = TaxLogRuleEnum.initRuleLogMap();

        // Keyed by rule number, so a duplicate number keeps only the last text. Being a HashMap,
        // it also means the order of section THREE does not follow the rule array.
        Map<String, String> allRuleMap = new HashMap<>();

        StringBuilder one = new StringBuilder();
        Arrays.stream(taxRules).forEach(dynamicObject -> {
            one.append(dynamicObject.getString("number"));
            one.append(" ");
            one.append(dynamicObject.getString("name"));
            one.append("\n");
            DynamicObjectCollection collection = dynamicObject.getDynamicObjectCollection("entryentity");
            StringBuilder meg = new StringBuilder();
            // Each condition row is rendered as "label type condition valuename link " with a
            // trailing space. A blank type name becomes an empty string.
            collection.stream().forEach(o4 -> {
                meg.append(fourNameMap.get(o4.getString("entryclass"))).append(" ");
                meg.append(StringUtils.isBlank(o4.getString("entrytype.name"))?"":o4.getString("entrytype.name")).append(" ");
                meg.append(o4.getString("condition")).append(" ");
                meg.append(o4.getString("valuename")).append(" ");
                meg.append( o4.getString("link")).append(" ");
            });
            // Drops a final "AND " left by the last row's link, e.g. "Product = A AND " becomes
            // "Product = A ". The length check keeps a text that is exactly "AND " unchanged.
            String tempMeg = (meg.toString().endsWith("AND ") && meg.toString().length() > 4) ? meg.toString().substring(0, meg.toString().length()- 4) : meg.toString();
           allRuleMap.put(dynamicObject.getString("number"), getTaxRuleLineInfo(dynamicObject, tempMeg));
        });
        ruleMap.put(TaxLogRuleEnum.ONE.getName(), one.toString());


        List<String> noMeetList = new ArrayList<>();
        List<FourPVo> fourP = materialLineDto.getFourP();
        // The line's four-P values become a DataSet that each condition filter built by
        // createFilter is tested against.
        DataSet dataSet = TaxRuleAlgoService.handlerFourPVo(fourP);
        for (DynamicObject dd : taxRules) {
            DynamicObjectCollection entry = dd.getDynamicObjectCollection("entryentity");
            for (DynamicObject v : entry) {
                String filter = createFilter(v);
                // Filters a copy so the shared dataSet stays available for the next condition row.
                // The break stops at the first failing row, so a rule number is added to
                // noMeetList at most once per rule.
                if (dataSet.copy().filter(filter).isEmpty()) {
                    noMeetList.add(dd.getString("number"));
                    break;
                }
            }

        }
        StringBuilder noMeet = new StringBuilder();
        noMeetList.stream().forEach(o3 -> {
            noMeet.append(allRuleMap.get(o3));
            noMeet.append("\n");
        });

        ruleMap.put(TaxLogRuleEnum.TWO.getName(), noMeet.toString());

        List<String> yesMeet = new ArrayList<>();
        // Matched rules are all rule numbers not in noMeetList, looked up for their display text.
        allRuleMap.keySet().stream().filter(o3 -> !noMeetList.contains(o3)).forEach(key -> {
            yesMeet.add(allRuleMap.get(key));
        });
        ruleMap.put(TaxLogRuleEnum.THREE.getName(), String.join("\n", yesMeet));
        stepStepFiveLog.addAll(TaxLogUtils.generateSmallStepLogInfo(ruleMap));
        TaxLogUtils.setLogV(BillTaxStepEnum.STEP_FIVE.getStepName(), stepLogMap, stepStepFiveLog);

    }

    /**
     * Runs only when the line has a last bill tax config. Each registered service returns its
     * step-three lines and fills its own list for step four. Non-empty lists are kept by key and
     * printed under that key's label, and blank ones are skipped. It reads the billTaxVo field, so
     * collectBillTaxVo is expected to have been called.
     */
    private void dealStepThreeAndFour(TaxLogMaterialLineDto materialLineDto, LinkedHashMap<String, String> stepLogMap) {
        DynamicObject businessScenario = materialLineDto.getLastBillTaxConfig();
        List<String> stepThreeLog = new ArrayList<>();
        List<String> stepFourLog = new ArrayList<>();
        Map<String, List<String>> stepFourLogMap = new LinkedHashMap<>();
        if(null != businessScenario){
            map.forEach((k, v) -> {
                List<String> log = new ArrayList<>();
                stepThreeLog.addAll(v.service(billTaxVo, materialLineDto,log));
                if(!ObjectUtils.isEmpty(log)) stepFourLogMap.put(k, log);
            });
        }
        stepFourLogMap.forEach((key, value) -> {
            String info = String.join("\n", value);
            if(StringUtils.isNotBlank(info)){
                if (StringUtils.equalsIgnoreCase(key, "bastax_taxproduct")) {
                    stepFourLog.add(TaxLogMultiLangConstant.getFOURP_Product() + "\n" + info);
                } else if (StringUtils.equalsIgnoreCase(key, "bastax_addresstype")) {
                    stepFourLog.add(TaxLogMultiLangConstant.getFOURP_Addressterms() + "\n" + info);
                } else if (StringUtils.equalsIgnoreCase(key, "bastax_party_type")) {
                    stepFourLog.add(TaxLogMultiLangConstant.getFOURP_Party() + "\n" + info);
                } else if(StringUtils.equalsIgnoreCase(key, "bastax_process_type")) {
                    stepFourLog.add(TaxLogMultiLangConstant.getFOURP_Process() + "\n" + info);
                }else if(StringUtils.equalsIgnoreCase(key, "bastax_specific_product")){
                    stepFourLog.add(TaxLogMultiLangConstant.getFOURP_Specific() + "\n" + info);
                }
            }
        });
        stepFourLog.add( " ");
        TaxLogUtils.setLogV(BillTaxStepEnum.STEP_THREE.getStepName(), stepLogMap, stepThreeLog);
        TaxLogUtils.setLogV(BillTaxStepEnum.STEP_FOUR.getStepName(), stepLogMap, stepFourLog);
    }

    /**
     * Logs the chosen business scenario as "number name", or the literal NULL when the line has
     * none.
     */
    private void dealStepTwo(TaxLogMaterialLineDto materialLineDto, LinkedHashMap<String, String> stepLogMap) {
        DynamicObject businessScenario = materialLineDto.getLastBillTaxConfig();
        List<String> stepTwoLog = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        if(null != businessScenario){
            sb.append(businessScenario.getString("number")).append(" ").append(businessScenario.getString("name"));
        }else{
            sb.append("NULL");
        }
        stepTwoLog.add(sb.append("\n").toString());
        TaxLogUtils.setLogV(BillTaxStepEnum.STEP_TWO.getStepName(), stepLogMap, stepTwoLog);
    }

    /**
     * Step one has two parts. The first lists the bill tax configs with their call conditions, or
     * a no-config message. The second shows the configured fields, each with its display name and
     * value.
     */
    private void dealStepOne(TaxLogMaterialLineDto materialLineDto, LinkedHashMap<String, String> stepLogMap) {
        List<String> stepOneLog = new ArrayList<>();
        stepOneLog.add(TaxLogMultiLangConstant.getONE_ONE());
        DynamicObject[] taxConfigs = materialLineDto.getBillTaxConfigs();
        if(null != taxConfigs && taxConfigs.length > 0){
            StringBuilder sb = new StringBuilder();
            Arrays.stream(taxConfigs).forEach(row -> {
                sb.append(row.getString("number")).append(" ").append(row.getString("name"));
                sb.append(",");
                sb.append(TaxLogMultiLangConstant.getCALL_CONDITIONS()).append(row.getString("callcondition"));
                sb.append("\n");
            });
            stepOneLog.add(sb.toString());
        } else {
            stepOneLog.add(TaxLogMultiLangConstant.getONE_ONE_NO());
        }
        stepOneLog.add(TaxLogMultiLangConstant.getONE_TWO());
        List<FieldsAndDataTypeVo> list = materialLineDto.getBillConfigsFieldList();
        String entityName = billTaxVo.getCurrentBillKey();
        if(ObjectUtils.isEmpty(list)){
            stepOneLog.add("NULL");
        }else{
            List<String> fields = list.stream().map(vo -> vo.getFields()).collect(Collectors.toList());
            // Null field values become "" because Collectors.toMap rejects null values. A repeated
            // field name would make toMap throw IllegalStateException.
            Map<String, Object> fieldValueMap =  list.stream().collect(Collectors.toMap(o -> o.getFields(), b -> null == b.getValue() ? "" : b.getValue()));
            QFilter billnumberQ = new QFilter("billnumber", "=", entityName);
            QFilter numberQ = new QFilter("number", "in", fields.toArray());
            // Display names come from bdtaxr_where_fields for this bill key. A configured field
            // without a row there is left out of the output.
            DynamicObjectCollection collection = QueryServiceHelper.query("bdtaxr_where_fields", "name,number", new QFilter[]{billnumberQ, numberQ});
            StringBuilder sb = new StringBuilder();
            collection.stream().forEach(o -> {
                sb.append("[").append(o.get("name")).append("]").append(":");
                sb.append(TaxLogUtils.getEntityFieldValue(fieldValueMap.get(o.getString("number")), entityName, o.getString("number")));
                sb.append("\n");
            });
            stepOneLog.add(sb.toString());
        }
        TaxLogUtils.setLogV(BillTaxStepEnum.STEP_ONE.getStepName(), stepLogMap, stepOneLog);
    }

    /**
     * Builds a DataSet filter expression from one rule condition row. For example, entryclass
     * bastax_taxproduct, entrytype id 5, condition "=" and valueid 100 give ` entryClass =
     * "bastax_taxproduct" and entryType = 5 and valueId =100`. A condition containing "in" wraps
     * the value as "(1,2)", and a row with no entrytype uses 0.
     */
    private String createFilter(DynamicObject dd) {
        StringBuilder sb = new StringBuilder();
        String entryClass = dd.getString("entryclass");
        sb.append(" entryClass = \"").append(entryClass).append('"');
        DynamicObject d = dd.getDynamicObject("entrytype");
        long entryType = 0;
        if (null != d)
            entryType = dd.getDynamicObject("entrytype").getLong("id");
        sb.append(" and entryType = ").append(entryType);
        String value = dd.getString("valueid");
        String conditions = dd.getString("condition");
        if (conditions.contains("in")) {
            sb.append(" and valueId ").append(conditions).append('(').append(value).append(')');
        } else {
            sb.append(" and valueId ").append(conditions).append(value);
        }
        return sb.toString();
    }


    /**
     * Formats one rule for sections TWO and THREE as "number name" on one line, then the condition
     * label followed by the condensed condition text.
     */
    private String getTaxRuleLineInfo(DynamicObject dynamicObject, String ruleInfo) {
        StringBuilder info = new StringBuilder();
        info.append(dynamicObject.getString("number"));
        info.append(" ");
        info.append(dynamicObject.getString("name"));
        info.append("\n");
        info.append(TaxLogMultiLangConstant.getTAXRULE_CONDITION());
        info.append(ruleInfo);
        return info.toString();
    }


    /**
     * 保存日志到数据库
     * @param logs  计算日志map
     */
    public void saveStepLog(Map<String, LinkedHashMap<String, String>> logs,String taxResults,Map<String, String> taxcodeLineLogs) {
        // 写主表
        DynamicObject billtaxlog = BusinessDataServiceHelper.newDynamicObject("bdtaxr_billtaxlog");
        billtaxlog.set("billid",callBillMap.get("billid"));
        billtaxlog.set("number",callBillMap.get("billno"));
        billtaxlog.set("billlname",callBillMap.get("billlname"));
        billtaxlog.set("createtime",new Date());
        billtaxlog.set("creator", RequestContext.get().getUserId());
        billtaxlog.set("enable",1);
        billtaxlog.set("status", "C");
        // The log number is produced by TaxLogUtils from the "JS" prefix and the caller's bill
        // name.
        billtaxlog.set("lognumber",TaxLogUtils.getLogNumber("JS",String.valueOf(callBillMap.get("billlname"))));
        billtaxlog.set("taxResults",taxResults);
        try(TXHandle h = TX.requiresNew()) {
            try {
                DynamicObject[] saveDb = SaveServiceHelper.save(new DynamicObject[]{billtaxlog});
                Long id = saveDb[0].getLong("id");
                //循环写从表
                List<DynamicObject> list = new ArrayList<>();
                logs.forEach((key, value) -> {
                    DynamicObject content = BusinessDataServiceHelper.newDynamicObject("bdtaxr_logcontent");
                    content.set("number",key);
                    content.set("taxcodelinelog", ResManager.loadKDString("详情", "TaxLogService_0", "taxc-bdtaxr-common"));
                    // The per-line tax-code log is attached only when a map was collected, using
                    // the same line key.
                    if(null != taxcodeLineLogs)  content.set("taxcodelinelog_tag",taxcodeLineLogs.get(key));
                    content.set("billtaxlog",id);
                    content.set("enable",1);
                    content.set("status", "C");
                    // Recovers the line's DTO from its 1-based key; this relies on the list being
                    // unchanged since service built the keys.
                    TaxLogMaterialLineDto dto = materialLineDtos.get(Integer.parseInt(key) - 1);
                    // A line with no tax lines is marked "fail", otherwise "succ".
                    content.set("lineresults",ObjectUtils.isEmpty(dto.getTaxLineVos()) ? "fail" : "succ");
                    StringBuilder business = new StringBuilder();
                    // Concatenates the steps in map order, each as a newline, the step number with
                    // its name, another newline, then that step's text.
                    value.forEach((k, v) -> {
                        business.append("\n");
                        business.append(BillTaxStepEnum.getStepNo(k)).append(k);
                        business.append("\n");
                        business.append(v);
                    });
                    content.set("businesslog", ResManager.loadKDString("详情", "TaxLogService_0", "taxc-bdtaxr-common"));
                    content.set("businesslog_tag", business.toString());
                    list.add(content);
                });
                SaveServiceHelper.save(list.toArray(new DynamicObject[list.size()]));
            } catch (Exception e) {
                // 记录日志保存失败，不干扰业务线程处理
                logger.error("taxc-TaxLogService saveStepLog fail:",e.getMessage());
                h.markRollback();
            }
        }
    }



    /**
     * Returns the live list, so callers add line DTOs to it directly before executor runs.
     */
    public List<TaxLogMaterialLineDto> getMaterialLineDtos() {
        return this.materialLineDtos;
    }

    private BillTaxVo billTaxVo;
    /**
     * Stores the bill data read by steps one, three and four; ignored when logging is closed.
     */
    public void collectBillTaxVo(BillTaxVo billTaxVo) {
        if(isCloseWriteLog) return;
        this.billTaxVo = billTaxVo;
    }

    public void collectCallBillMap(Map callBillMap){
        if(isCloseWriteLog) return;
        this.callBillMap = callBillMap;
    }

    public void collectTaxCodeLineLog(Map<String, String> taxCodeLineLog){
        if(isCloseWriteLog) return;
        this.taxCodeLineLog = taxCodeLineLog;
    }

    public void collectTaxResults(String taxResults){
        if(isCloseWriteLog) return;
        this.taxResults = taxResults;
    }


    @Override
    public List getValue() {
        return Collections.singletonList("");
    }

    @Override
    public Object executor(Object ex){
        service();
        return null;
    }


}
