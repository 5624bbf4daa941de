/*
 * Collects tax rules for a set of organisations and orders them for display or calculation. Shared
 * rule ids come from two share-plan entities; private rule ids come from the rule entity itself.
 * queryRulesByType merges both id sets, loads the full records, and filters them by organisation
 * status, rule purpose and enable flag. It stores each type's list under that type and also
 * appends it to a combined ALL list in the same result map. The sort helpers then order a loaded
 * list by a referenced number, a taxation priority or a tax rate.
 */
package kd.taxc.bdtaxr.common.util;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.RuleTypeEnum;

import org.apache.commons.collections.CollectionUtils;

public class RuleUtils {

    // 征收顺序排序map,数值越大优先级越高
    private static final Map<String, Integer> taxationOrderMap = new HashMap<>();

    static {
        taxationOrderMap.put("YBJS", 2);
        taxationOrderMap.put("JYZS_3", 1);
        taxationOrderMap.put("JYZS_5", 1);
    }

    /**
     * 获取本申报组织和共享申报组织的公有和私有规则,不生效的规则不返回
     * <p>
     * excludingRuleIds 排除掉指定的ruleIds
     *
     * @param orgid             组织id,如果是设置界面可以不传
     * @param excludingRuleIds  需排除掉的ruleIds
     * @param taxpayertype      纳税人类型,查询所有则可以不传
     * @return
     */
    public static Map<RuleTypeEnum, List<DynamicObject>> getSharingAndOrgRules(Long orgid, List<Long> excludingRuleIds,
                                                                               RuleTypeEnum type, String taxpayertype, String rulePurpose) {
        // Exclusion runs after loading, so it is applied to every list in the map, the ALL list
        // included. excludingRuleIds must not be null, or contains throws.
        Map<RuleTypeEnum, List<DynamicObject>> sharingAndOrgRules = getSharingAndOrgRules(orgid, type, taxpayertype, rulePurpose);
        for (List<DynamicObject> objects : sharingAndOrgRules.values()) {
            objects.removeIf(next -> excludingRuleIds.contains(next.getLong("id")));
        }
        return sharingAndOrgRules;
    }

    /**
     * 获取本申报组织和共享申报组织的公有和私有规则
     * <p>
     * excludePlanId 排除掉指定的申报方案id相关的共享申报方案及规则,其他规则不受影响
     *
     * @param orgid          组织id,如果是设置界面可以不传
     * @param excludingPlanId  申报方案id
     * @param taxpayertype   纳税人类型,查询所有则可以不传
     * @return
     */
    public static Map<RuleTypeEnum, List<DynamicObject>> getSharingAndOrgRules(Long orgid, Long excludingPlanId,
                                                                               RuleTypeEnum type, String taxpayertype, String rulePurpose) {
        // Boolean.FALSE means disabled private and loaded rules are dropped.
        return getSharingAndOrgRules(Collections.singletonList(orgid), excludingPlanId, type, Boolean.FALSE, taxpayertype, rulePurpose);
    }

    public static Map<RuleTypeEnum, List<DynamicObject>> getSharingAndOrgRules(Long orgid,
                                                                               RuleTypeEnum type, String taxpayertype, String rulePurpose) {
        return getSharingAndOrgRules(Collections.singletonList(orgid), null, type, Boolean.FALSE, taxpayertype, rulePurpose);
    }

    public static Map<RuleTypeEnum, List<DynamicObject>> getSharingAndOrgRules(List<Long> orgidList,
                                                                               RuleTypeEnum type, String taxpayertype, String rulePurpose) {
        return getSharingAndOrgRules(orgidList, null, type, Boolean.FALSE, taxpayertype, rulePurpose);
    }

    /**
     * 获取本申报组织和共享申报组织的公有和私有规则
     *
     * @param orgidList     组织id,如果是设置界面可以不传
     * @param excludingPlanId 申报方案id
     * @param taxpayertype  纳税人类型,查询所有则可以不传
     * @param includingDisable  是否包含无效的,true:包括
     * @return
     */
    public static Map<RuleTypeEnum, List<DynamicObject>> getSharingAndOrgRules(List<Long> orgidList, Long excludingPlanId,
                                                                               RuleTypeEnum type, Boolean includingDisable, String taxpayertype, String rulePurpose) {

        //1 直接查询共享申报方案
        List<QFilter> sbxPlanQfilters = new ArrayList<>(2);
        QFilter sbxOrg = new QFilter("orgentity.orgid", "in", orgidList);
        QFilter sbxSharingorg = new QFilter("orgentity.org", "in", orgidList);
        sbxPlanQfilters.add(sbxSharingorg);
        //排除指定的planid
        if (excludingPlanId != null && !excludingPlanId.equals(0L)) {
            QFilter planIdFilter = new QFilter("id", "!=", excludingPlanId);
            sbxPlanQfilters.add(planIdFilter);
        }
        // A non-null, non-zero excludingPlanId removes only that plan's shared rules. Private
        // rules are still queried without regard to plans. An id of 0 is treated the same as no
        // id.
        DynamicObjectCollection sbxShareplan = QueryServiceHelper.query("tcvat_sbx_shareplan", "ruleentity.rule as ruleid, ruleentity.rule.group as groupid", sbxPlanQfilters.toArray(new QFilter[]{}));
        //增加土地共享查询
        List<QFilter> tzPlanQfilters = new ArrayList<>();
        QFilter tzSharingorg = new QFilter("orgentity.org", "in", orgidList);
        tzPlanQfilters.add(tzSharingorg);
        //排除指定的planid
        if (excludingPlanId != null && !excludingPlanId.equals(0L)) {
            QFilter planIdFilter = new QFilter("id", "!=", excludingPlanId);
            tzPlanQfilters.add(planIdFilter);
        }
        // Shared rules are searched by the organisation entries of the share plan only.
        // taxpayertype and enable are not applied here; both are checked later on the loaded
        // records.
        DynamicObjectCollection tzSharingRules = QueryServiceHelper.query("tcvat_tz_shareplan", "ruleentity.rule as ruleid, ruleentity.rule.group as groupid", tzPlanQfilters.toArray(new QFilter[]{}));
        // Appends the second share-plan result onto the first collection so one loop groups both.
        sbxShareplan.addAll(tzSharingRules);
        Map<String, List<Long>> rulePublicIdMap = new HashMap<>();
        // Groups shared rule ids by the name of the rule type resolved from each rule's group.
        // queryRulesByType later looks them up by that same name.
        for (DynamicObject sharingRule : sbxShareplan) {
            String groupId = sharingRule.getString("groupid");
            RuleTypeEnum ruleTypeEnum = RuleTypeEnum.valueOfGroupId(groupId);
            List<Long> ids = rulePublicIdMap.computeIfAbsent(ruleTypeEnum.getName(), k -> new ArrayList<>());
            ids.add(sharingRule.getLong("ruleid"));
        }
        //2 再查询当前申报组织的私有申报规则
        List<QFilter> filterList = new ArrayList<>();
        filterList.add(new QFilter("org", "in", orgidList));
        filterList.add(new QFilter("ruletype", "=", "private"));
        if (taxpayertype != null) {
            filterList.add(new QFilter("taxpayertype", "=", taxpayertype));
        }
        //只查询有效的,一般申报环节只要有效的
        if (!includingDisable) {
            filterList.add(new QFilter("enable", "=", Boolean.TRUE));
        }
        Map<RuleTypeEnum, List<DynamicObject>> result = new HashMap<>();
        // ALL loads eight types in turn. Each call adds to the shared ALL entry, so that entry
        // ends up as the union of all eight types.
        if (RuleTypeEnum.ALL == type) {
            queryRulesByType(RuleTypeEnum.INCOME, includingDisable, rulePublicIdMap, filterList, result, rulePurpose);
            queryRulesByType(RuleTypeEnum.DEDUCT, includingDisable, rulePublicIdMap, filterList, result, rulePurpose);
            queryRulesByType(RuleTypeEnum.JZJTSE, includingDisable, rulePublicIdMap, filterList, result, rulePurpose);
            queryRulesByType(RuleTypeEnum.ROLL_OUT, includingDisable, rulePublicIdMap, filterList, result, rulePurpose);
            queryRulesByType(RuleTypeEnum.DIFF, includingDisable, rulePublicIdMap, filterList, result, rulePurpose);
            queryRulesByType(RuleTypeEnum.PERPRE, includingDisable, rulePublicIdMap, filterList, result, rulePurpose);
            queryRulesByType(RuleTypeEnum.REDUCE, includingDisable, rulePublicIdMap, filterList, result, rulePurpose);
            queryRulesByType(RuleTypeEnum.MDTS, includingDisable, rulePublicIdMap, filterList, result, rulePurpose);
        } else if(RuleTypeEnum.INCOME == type) {
            queryRulesByType(RuleTypeEnum.INCOME, includingDisable, rulePublicIdMap, filterList, result, rulePurpose);
        } else if(RuleTypeEnum.DEDUCT == type) {
            queryRulesByType(RuleTypeEnum.DEDUCT, includingDisable, rulePublicIdMap, filterList, result, rulePurpose);
        } else if(RuleTypeEnum.JZJTSE == type) {
            queryRulesByType(RuleTypeEnum.JZJTSE, includingDisable, rulePublicIdMap, filterList, result, rulePurpose);
        } else if(RuleTypeEnum.ROLL_OUT == type) {
            queryRulesByType(RuleTypeEnum.ROLL_OUT, includingDisable, rulePublicIdMap, filterList, result, rulePurpose);
        } else if(RuleTypeEnum.DIFF == type) {
            queryRulesByType(RuleTypeEnum.DIFF, includingDisable, rulePublicIdMap, filterList, result,  rulePurpose);
        } else if(RuleTypeEnum.REDUCE == type) {
            queryRulesByType(RuleTypeEnum.REDUCE, includingDisable, rulePublicIdMap, filterList, result, rulePurpose);
        } else if(RuleTypeEnum.APPORTION == type) {
            // APPORTION, WKPSR and REFUND pass an empty purpose, so queryRulesByType skips the
            // purpose check for them. A type not matched by any branch yields an empty map.
            queryRulesByType(RuleTypeEnum.APPORTION, includingDisable, rulePublicIdMap, filterList, result, "");
        } else if(RuleTypeEnum.WKPSR == type) {
            queryRulesByType(RuleTypeEnum.WKPSR, includingDisable, rulePublicIdMap, filterList, result, "");
        } else if(RuleTypeEnum.REFUND == type) {
            queryRulesByType(RuleTypeEnum.REFUND, includingDisable, rulePublicIdMap, filterList, result, "");
        }

        if (RuleTypeEnum.NCP_CPXM == type) {
            queryRulesByType(RuleTypeEnum.NCP_CPXM, includingDisable, rulePublicIdMap, filterList, result, rulePurpose);
        }

        if (RuleTypeEnum.NCPXM == type) {
            queryRulesByType(RuleTypeEnum.NCPXM, includingDisable, rulePublicIdMap, filterList, result, rulePurpose);
        }

        if (RuleTypeEnum.PERPRE == type) {
            queryRulesByType(RuleTypeEnum.PERPRE, includingDisable, rulePublicIdMap, filterList, result, rulePurpose);
        }

        if (RuleTypeEnum.MDTS == type) {
            queryRulesByType(RuleTypeEnum.MDTS, includingDisable, rulePublicIdMap, filterList, result, rulePurpose);
        }

        // Applies the taxpayer type to shared rules too, since the earlier filter only reached the
        // private query. The check is also run over the ALL list.
        if (taxpayertype != null) {
            result.values().stream().forEach(list -> list.removeIf(s -> !taxpayertype.equals(s.getString("taxpayertype"))));
        }

        return result;
    }

    /**
     * 获取组织下指定类型的规则
     * @param ruleType
     * @param orgId
     * @param includingDisable
     * @return
     */
    public static Map<RuleTypeEnum, List<DynamicObject>> getJxdkOrgRules(RuleTypeEnum ruleType, Long orgId, Boolean includingDisable) {
        // Uses no shared ids and no ruletype filter, so every rule of this type for the
        // organisation is queried. A null purpose counts as blank, so only the organisation status
        // and, unless included, the enable flag are checked.
        Map<RuleTypeEnum, List<DynamicObject>> result = Maps.newHashMap();
        QFilter filter = new QFilter("org", "=", orgId);
        queryRulesByType(ruleType, includingDisable, Maps.newHashMap(), Collections.singletonList(filter), result, null);
        return result;
    }

    /**
     * 根据规则类型查询规则
     * @param ruleType
     * @param includingDisable 是否返回无效规则
     * @param rulePublicIdMap
     * @param filterList
     * @param result
     */
    public static void queryRulesByType(RuleTypeEnum ruleType, Boolean includingDisable, Map<String, List<Long>> rulePublicIdMap, List<QFilter> filterList, Map<RuleTypeEnum, List<DynamicObject>> result, String rulePurpose) {
        // When shared ids exist for this type, the list held in rulePublicIdMap itself gets the
        // private ids appended below.
        List<Long> ids = rulePublicIdMap.getOrDefault(ruleType.getName(), new ArrayList<>());
        // Only ids are selected here; full records, including the org reference used below, come
        // from the load call.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(ruleType.getEntry(), "id", filterList.toArray(new QFilter[]{}));
        List<Long> privateids = dynamicObjects.stream().map(r -> r.getLong("id")).collect(Collectors.toList());
        //公有和私有merge
        ids.addAll(privateids);
        List<DynamicObject> rules = new ArrayList<>();
        DynamicObject[] rulearray = BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType(ruleType.getEntry()));
        //数组转换null问题
        CollectionUtils.addAll(rules, rulearray);

        //只取纳税组织生效的规则,rulePurpose=""时,取组织生效的所有规则
        if(StringUtils.isBlank(rulePurpose)) {
            // A rule must have a non-null org reference, or getString on it throws. Only
            // organisations whose enable value is "1" keep their rules.
            rules.removeIf(rule -> !"1".equals(rule.getDynamicObject("org").getString("enable")));
        } else {
            // The purpose test is a substring match. For example, a rulepurpose of "a,b" passes
            // for a rulePurpose of "b".
            rules.removeIf(rule -> !"1".equals(rule.getDynamicObject("org").getString("enable")) || !(rule.getString("rulepurpose").contains(rulePurpose)));
        }

        if (!includingDisable) {
            rules.removeIf(rule -> !rule.getBoolean("enable"));
        }
        // Each type gets its own copy, so later removeIf calls on one list do not change the
        // other. If the caller's map already holds an ALL list, it is appended to rather than
        // replaced.
        result.put(ruleType, new ArrayList<>(rules));
        List<DynamicObject> objects = result.computeIfAbsent(RuleTypeEnum.ALL, r -> new ArrayList<>());
        objects.addAll(new ArrayList(rules));
    }


    /**
     * 收入规则按征收方式和税率排序
     * @param list
     * @return
     */
    public static List<DynamicObject> sortIncomeRules(List<DynamicObject> list) {
        // A null or empty list is returned as the same instance. A non-empty list comes back as a
        // new list.
        if(CollectionUtils.isNotEmpty(list)) {
            // Stream sorting of an ordered stream is stable, so the second sort decides the order
            // and the first only breaks ties. Higher tax rates come first, and equal rates are
            // ordered by taxation priority. For example, "13%" comes before "6%", and at equal
            // rates a YBJS rule comes before a JYZS_3 rule.
            return list.stream().sorted((rule1, rule2) -> compareTaxation(rule1, rule2))
                    .sorted((rule1, rule2) -> compareTaxRate(rule1, rule2))
                    .collect(Collectors.toList());
        }
        return list;
    }

    /**
     * 转出规则按转出类型编码排序
     */
    public static List<DynamicObject> sortRolloutRules(List<DynamicObject> list) {
        if(CollectionUtils.isNotEmpty(list)) {
            // Codes compare as strings, so "10" sorts before "2". A rule with no rollouttype
            // reference throws here.
            return list.stream().sorted((rule1, rule2) ->{
                String number1 = rule1.getDynamicObject("rollouttype").getString("number");
                String number2 = rule2.getDynamicObject("rollouttype").getString("number");
                return number1.compareTo(number2); })
                    .collect(Collectors.toList());
        }
        return list;
    }

    /**
     * 差额规则按差额类型编码排序
     */
    public static List<DynamicObject> sortDiffRules(List<DynamicObject> list) {
        if(CollectionUtils.isNotEmpty(list)) {
            // Ascending string order on the diff type code; the same lexical caveat applies, and a
            // missing difftype reference throws.
            return list.stream().sorted((rule1, rule2) ->{
                String number1 = rule1.getDynamicObject("difftype").getString("number");
                String number2 = rule2.getDynamicObject("difftype").getString("number");
                return number1.compareTo(number2); })
                    .collect(Collectors.toList());
        }
        return list;
    }

    /**
     * 预缴规则按预缴项目编码排序
     */
    public static List<DynamicObject> sortPerpreRules(List<DynamicObject> list) {
        if(CollectionUtils.isNotEmpty(list)) {
            // Ascending string order on the prepayment item code; a missing perpreproduct
            // reference throws.
            return list.stream().sorted((rule1, rule2) ->{
                String number1 = rule1.getDynamicObject("perpreproduct").getString("number");
                String number2 = rule2.getDynamicObject("perpreproduct").getString("number");
                return number1.compareTo(number2); })
                    .collect(Collectors.toList());
        }
        return list;
    }

    /**
     * 按照征收顺序比较规则
     *
     * @param rule1
     * @param rule2
     * @return
     */
    private static int compareTaxation(DynamicObject rule1, DynamicObject rule2) {
        String number1 = rule1.getDynamicObject("taxation").getString("number");
        String number2 = rule2.getDynamicObject("taxation").getString("number");
        // Subtracts rule1's priority from rule2's, so the larger priority sorts first. For
        // example, compareTaxation(YBJS, JYZS_3) gives 1 - 2 = -1, which places YBJS ahead.
        return taxationOrderMap.getOrDefault(number2, 0) - taxationOrderMap.getOrDefault(number1, 0);
    }

    /**
     * 按照规定税率大小比较规则
     *
     * @param rule1
     * @param rule2
     * @return
     */
    private static int compareTaxRate(DynamicObject rule1, DynamicObject rule2) {
        // Rates are parsed from the rate record's number after removing "%". A number that is
        // still not numeric throws NumberFormatException.
        String rate1 = rule1.getDynamicObject("taxrate").getString("number").replace("%", "");
        String rate2 = rule2.getDynamicObject("taxrate").getString("number").replace("%", "");
        // Arguments are swapped to give descending order. For example, for 13% and 6%,
        // Double.compare(6, 13) = -1, so 13% comes first.
        return Double.compare(Double.parseDouble(rate2), Double.parseDouble(rate1));
    }
}
