/*
 * Validates corporate income tax declaration data, both before save and when a reduction item is
 * chosen in a dyn3 dynamic row. The save path checks two updated fields and returns a failed
 * result rather than throwing. The first is the small low-profit enterprise flag, checked against
 * the reduction items on the sheet; the second is the operator ID number, checked against an
 * 18-character pattern. The cell path throws a business exception instead, and it is skipped for
 * organizations with an effective independent group for the declared period. Both paths turn item
 * ids into numbers through tpo_discount_tree.
 */
package kd.taxc.bdtaxr.common.refactor.declare.savecheck;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.declare.model.result.BaseResult;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

/**
 * 企业所得税申报表校验
 * /1.独立组织校验
 * /2.填报值判断
 */
public class QysdsTaxDeclareCheckImpl implements TaxDeclareCheckHandler {

    /**
     * Shape of an 18-character ID: a non-zero first digit, five more digits, a four-digit year
     * starting 1-9, a month from 01 to 12, a day field, three digits, then a digit or X/x. The
     * final check character is matched by shape only and is not computed.
     */
    public static final String REGEX_ID_CARD18 = "^[1-9]\\d{5}[1-9]\\d{3}((0\\d)|(1[0-2]))(([0|1|2]\\d)|3[0-1])\\d{3}([0-9Xx])$";

    @Override
    public BaseResult beforeSaveCheck(Map<String, String> updateMap, Map<String, String> newDataMap, DeclareResponseModel responseModel) {
        // A null update map means nothing changed, so the save passes without any query.
        if(updateMap==null){
            return BaseResult.ok();
        }
        return checkIsMinCompany(updateMap,newDataMap);
    }

    @Override
    public Boolean dynCheck(Map<String, String> data, String cellId, String number) {
        return checkDyn3(data, cellId, number);
    }

    private Boolean checkDyn3(Map<String, String> data, String cellId, String number) {
        // Only cells of the dyn3 reduction rows are checked; any other cell, or missing data,
        // passes.
        if (null == data || !cellId.startsWith("tccit_qysds_ext_dyn3")) {
            return true;
        }
        // Organization and tax period come from the taxpayer-info sheet and all three feed the
        // group lookup, so a blank one stops the edit with an exception.
        String orgid =  data.get("tcvat_nsrxx#1#org");
        String skssqq =  data.get("tcvat_nsrxx#1#skssqq");
        String skssqz =  data.get("tcvat_nsrxx#1#skssqz");
        if(StringUtil.isBlank(orgid) || StringUtil.isBlank(skssqq) || StringUtil.isBlank(skssqz)){
            throw new KDBizException(ResManager.loadKDString("申报表组织属期不能为空！","QysdsTaxDeclareCheckImpl_0","taxc-bdtaxr-common",new Object[0]));
        }
        boolean independenceOrg = isIndependenceOrg(Long.parseLong(orgid), DateUtils.stringToDate(skssqq),DateUtils.stringToDate(skssqz));
        // Organizations with an effective independent group skip every conflict rule below.
        if(independenceOrg){
            return true;
        }
        List<String> checkList = Arrays.asList("JMSE00301A","JMSE00302A","JMSE00303A","JMSE00304A","JMSE00305A","JMSE00308A","JMSE00309A","JMSE00302B","JMSE00303B","JMSE00304B","JMSE00306B","JMSE00307B","JMSE00308B","JMSE00309B","JMSE00602");
        // 查询动态行的number值
        List<Long> collect = data.entrySet().stream().filter(e -> e.getKey().startsWith("tccit_qysds_ext_dyn3")).filter(e -> e.getKey().endsWith("item")).filter(e -> StringUtil.isNotEmpty(e.getValue())).filter(e -> !cellId.equals(e.getKey())).map(e -> Long.parseLong(e.getValue())).collect(Collectors.toList());
        // Ids come from every other dyn3 item cell, leaving out the cell being edited, so the new
        // choice is compared only with rows already filled in. If no id has a tree row, the edit
        // passes.
        DynamicObjectCollection numbers = QueryServiceHelper.query("tpo_discount_tree", "number", new QFilter[]{new QFilter("id", "in", collect)});
        if(numbers.size()<=0){
            return true;
        }
        // A zero id is an empty row. If more than one other row is filled, this choice would make
        // a third item, so it is refused. Example: other rows hold ids 5 and 0, so existCount has
        // one entry and the checks go on.
        List<Long> existCount = collect.stream().filter(e -> 0L != e).collect(Collectors.toList());
        if(existCount.size()>1){
            throw new KDBizException(ResManager.loadKDString("该减免所得税额条目，不允许超过两条！","QysdsTaxDeclareCheckImpl_1","taxc-bdtaxr-common",new Object[0]));
        }
        // Only the first returned number is compared. Example: old JMSE00601 with new JMSE00302A
        // passes all four tests below.
        String oldNumber = numbers.get(0).getString("number");
        // 行项目之间相冲突判断：100 -》非100、601 -》非可组合项目、可组合项目 -》非601
        if("JMSE00100".equals(oldNumber) && !"JMSE00100".equals(number)){
            throw new KDBizException(ResManager.loadKDString("存在相冲突的减免所得税额优惠项目，请重新选择","QysdsTaxDeclareCheckImpl_2","taxc-bdtaxr-common",new Object[0]));
        }
        if("JMSE00601".equals(oldNumber) && !checkList.contains(number)){
            throw new KDBizException(ResManager.loadKDString("存在相冲突的减免所得税额优惠项目，请重新选择","QysdsTaxDeclareCheckImpl_2","taxc-bdtaxr-common",new Object[0]));
        }
        if(checkList.contains(oldNumber) && !"JMSE00601".equals(number)){
            throw new KDBizException(ResManager.loadKDString("存在相冲突的减免所得税额优惠项目，请重新选择","QysdsTaxDeclareCheckImpl_2","taxc-bdtaxr-common",new Object[0]));
        }
        // Any existing number outside JMSE00100, JMSE00601 and checkList blocks every new choice.
        if(!"JMSE00100".equals(oldNumber) && !checkList.contains(oldNumber) && !"JMSE00601".equals(oldNumber)){
            throw new KDBizException(ResManager.loadKDString("存在相冲突的减免所得税额优惠项目，请重新选择","QysdsTaxDeclareCheckImpl_2","taxc-bdtaxr-common",new Object[0]));
        }
        return true;
    }

    /**
     * True when a qysds group row for the org has billstatus C and status 2, an effect date on or
     * before the period start, and an invalid date that is empty or on or after the period end, so
     * the group covers the whole period.
     */
    private boolean isIndependenceOrg(long orgId,Date startDate,Date endDate){
        QFilter q1 = new QFilter("orgrow.orgid", "=", orgId);
        QFilter q2 = new QFilter("taxtype", "=", "qysds");
        QFilter q3 = new QFilter("billstatus", "=", "C");
        QFilter q4 = new QFilter("effectdate", "<=", startDate);
        QFilter q5 = new QFilter("invaliddate", "is null", null).or(new QFilter("invaliddate", ">=", endDate));
        QFilter q6 = new QFilter("status", "=", "2");
        return QueryServiceHelper.exists("tctb_org_group_latest",new QFilter[]{q1,q2,q3,q4,q5,q6});
    }

    /**
     * 保存前校验：
     * /1.小型微利企业与动态行13行减免项目冲突判断
     * /2.经办人身份证校验（18位合法）
     */
    private BaseResult checkIsMinCompany(Map<String, String> updateMap, Map<String, String> newData) {
        // The conflict check runs only when the small low-profit flag is in the update map;
        // newData supplies the current dyn3 items.
        Optional<Map.Entry<String, String>> any = updateMap.entrySet().stream().filter(e -> "tccit_qysds_zb#1#xxwlqy".equals(e.getKey())).findAny();
        if (any.isPresent()) {
            Map.Entry<String, String> entry = any.get();
            String value = entry.getValue();
            List<Long> dynList = newData.entrySet().stream().filter(e -> e.getKey().startsWith("tccit_qysds_ext_dyn3")).filter(e -> e.getKey().endsWith("item")).filter(e -> StringUtil.isNotEmpty(e.getValue())).map(e -> Long.parseLong(e.getValue())).filter(e -> 0L != e).collect(Collectors.toList());
            if(dynList.size() == 0){
                return BaseResult.ok();
            }
            DynamicObjectCollection checkList = QueryServiceHelper.query("tpo_discount_tree", "number", new QFilter[]{new QFilter("id", "in", dynList)});
            String number =  checkList.get(0).getString("number");
            // Flag 1 allows exactly one item, and it must be JMSE00100; flag 0 forbids JMSE00100.
            // Example: flag 1 with two non-zero items fails on the count alone. Other flag values
            // pass.
            if(("1".equals(value) && dynList.size()>1) || ("1".equals(value) &&  !"JMSE00100".equals(number))){
                return BaseResult.fail(ResManager.loadKDString("动态行13行存在相冲突的减免所得税额优惠项目，请重新选择","QysdsTaxDeclareCheckImpl_3","taxc-bdtaxr-common",new Object[0]));
            }
            if(("0".equals(value) && "JMSE00100".equals(number))){
                return BaseResult.fail(ResManager.loadKDString("动态行13行存在相冲突的减免所得税额优惠项目，请重新选择","QysdsTaxDeclareCheckImpl_3","taxc-bdtaxr-common",new Object[0]));
            }
        }
        // The ID is checked only when the operator field was updated, and an empty value is
        // accepted.
        Optional<Map.Entry<String, String>> optional = updateMap.entrySet().stream().filter(e -> "tcvat_nsrxx#1#operatorno".equals(e.getKey())).findAny();
        if(optional.isPresent()){
            Map.Entry<String, String> entry = optional.get();
            String operatorno = entry.getValue();
            if(StringUtil.isNotEmpty(operatorno) && !isIDCard18(operatorno)){
                return BaseResult.fail(ResManager.loadKDString("经办人身份证不合法！","QysdsTaxDeclareCheckImpl_4","taxc-bdtaxr-common",new Object[0]));
            }
        }
        return BaseResult.ok();
    }

    /**
     * 判定18位身份证合法性
     * @param input 身份证号
     * @return true 合法 false 不合法
     */
    public static boolean isIDCard18(CharSequence input){
        // matches() needs the whole input to fit the pattern, so a 19th character fails.
        Pattern p = Pattern.compile(REGEX_ID_CARD18);
        Matcher matcher = p.matcher(input);
        return matcher.matches();
    }

}
