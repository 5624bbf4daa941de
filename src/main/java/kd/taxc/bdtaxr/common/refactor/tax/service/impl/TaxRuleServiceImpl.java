/*
 * Picks the tax rule that applies to a bill line and turns its result into tax lines with codes
 * and rates. `service` builds a dataset from the four-P values and queries the rules for the
 * bill's org, country and date. Each rule entry becomes a filter string through `createFilter`. A
 * rule qualifies only when every entry's filter matches at least one dataset row, and the
 * qualifying rule with the most entries wins. The winner's result, either a single tax code or a
 * tax group, is expanded by `singleTaxCode` into `TaxLineVo` objects. Rules, the chosen rule and
 * the produced lines are all recorded on the bill's logger and material-line log object.
 */
package kd.taxc.bdtaxr.common.refactor.tax.service.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.taxc.vo.TaxLineVo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.refactor.tax.service.TaxRuleService;
import kd.taxc.bdtaxr.common.refactor.tax.utils.ObjectQueryUtils;
import kd.taxc.bdtaxr.common.refactor.tax.vo.BillTaxVo;
import kd.taxc.bdtaxr.common.refactor.tax.vo.FourPVo;

public class TaxRuleServiceImpl implements TaxRuleService {

    private static Log logger = LogFactory.getLog(TaxRuleServiceImpl.class);



    /**
     * Property keys of the rule and its entries, reused both in the select string and when reading
     * entry values.
     */
    private String entryclass = "entryclass";
    private String entrytype = "entrytype";
    private String condition = "condition";
    private String valueid = "valueid";
    private String link = "link";
    private String itemclass = "itemclass";
    private String itemresult = "itemresult";
    private String number = "number";

// 构建select字段
    private String select = "id," + number + "," + itemclass + "," + itemresult + ",entryentity." + entryclass + ",entryentity." + entrytype + ",entryentity." + condition + ",entryentity." + valueid + ",entryentity." + link + ",entryentity.valuename";


    @Override
    public List<TaxLineVo> service(BillTaxVo billTaxVo, List<FourPVo> fourP) {
        List<TaxLineVo> taxLineVos = new ArrayList<>(16);

// 构建taxrule数据集
        DataSet dataSet =TaxRuleAlgoService.handlerFourPVo(fourP);
        // Rules are limited to the bill's org, country and date; the returned array is logged
        // before any matching happens.
        DynamicObject[] dos = ObjectQueryUtils.queryBdtaxrTaxRules(select, billTaxVo.getOrgId(), billTaxVo.getCountry(), billTaxVo.getDate());
        billTaxVo.getLogger().addTaxRule(dos);
        billTaxVo.getTaxLogMaterialLineDto().collectTaxRules(dos);
        // `size` holds the entry count of the best rule so far, and `ret` stays null when no rule
        // qualifies, in which case an empty list is returned.
        long size = 0L;
        DynamicObject ret = null;
        for (DynamicObject dd : dos) {
            boolean flag = true;
            DynamicObjectCollection entry = dd.getDynamicObjectCollection("entryentity");
            for (DynamicObject v : entry) {
                String filter = createFilter(v);
                // Each check filters a copy, so the shared dataset stays available for the next
                // entry and rule; one non-matching entry rejects the whole rule and is logged with
                // its filter.
                if (dataSet.copy().filter(filter).isEmpty()) {
                    billTaxVo.getLogger().addTaxRule(dd.getString("number"), filter);
                    flag = false;
                    break;
                }
            }
            // 规则中分录最多的值
            if (flag && size < entry.size()) {
                size = entry.size();
                ret = dd;
            }
        }
        if (null != ret) {
            billTaxVo.getLogger().addTaxRule(ret);
            billTaxVo.getTaxLogMaterialLineDto().collectLastTaxRule(ret);
            List<Long> taxCodeList = new ArrayList<>(16);
            // The entity type of the result object decides whether the id is a single tax code or
            // a tax group.
            long id = ret.getDynamicObject(itemresult).getLong("id");
            String itemclassName = ret.getDynamicObject(itemresult).getDynamicObjectType().getName();
            if (StringUtils.equalsIgnoreCase(itemclassName, "bastax_taxcode")) {
                taxCodeList.add(id);
                // 单个的TaxCode税码
                singleTaxCode(taxLineVos, taxCodeList, billTaxVo,1);
            } else if (StringUtils.equalsIgnoreCase(itemclassName, "bastax_taxgroup")) {
                // taxGroup 代表分个组合
                List<DynamicObject> taxCodes = ObjectQueryUtils.queryBastaxTaxgroup(id, billTaxVo.getOrgId(), billTaxVo.getCountry(),billTaxVo.getDate());
                // Each group member is resolved on its own and carries the group entry's order
                // into its tax lines.
                taxCodes.stream().forEach(code ->
                        singleTaxCode(taxLineVos, Collections.singletonList(code.getLong("entryentity.taxcode.id")), billTaxVo,code.getInt("entryentity.order")));
                taxCodeList.addAll(taxCodes.stream().map(o -> o.getLong("entryentity.taxcode.id")).collect(Collectors.toList()));
            }
            // 成效
            if (!ObjectUtils.isEmpty(taxLineVos)) {
                // The bill's shared counter is advanced only when at least one tax line was
                // produced.
                billTaxVo.getAtomicInteger().getAndIncrement();
            }
        }
// 返回符合条件的TaxLine 同时处理Log
        billTaxVo.getLogger().addTaxCodeAndTaxRate(taxLineVos);
        billTaxVo.getTaxLogMaterialLineDto().collectTaxLineVos(taxLineVos);
        return taxLineVos;
    }

    /**
     * 创建filter
     */
    private String createFilter(DynamicObject dd) {
        // Builds a filter against the four-P dataset; for example entryclass A, no entrytype,
        // condition "in" and value "1,2" give ` entryClass = "A" and entryType = 0 and valueId
        // in(1,2)`.
        StringBuilder sb = new StringBuilder();
        String entryClass = dd.getString(entryclass);
        sb.append(" entryClass = \"").append(entryClass).append('"');
        DynamicObject d = dd.getDynamicObject(entrytype);
        // A missing entry type is written as 0.
        long entryType = 0L;
        if (null != d) {
            entryType = dd.getDynamicObject(entrytype).getLong("id");
        }
        sb.append(" and entryType = ").append(entryType);

        String value = dd.getString(valueid);
        String conditions = dd.getString(condition);
        // Any condition containing "in" gets its value wrapped in parentheses; other operators are
        // joined directly, so "=" with 5 gives "valueId =5".
        if (conditions.contains("in")) {
            sb.append(" and valueId ").append(conditions).append('(').append(value).append(')');
        } else {
            sb.append(" and valueId ").append(conditions).append(value);
        }
        return sb.toString();
    }

    /**
     * 处理单个的TaxCode
     */
    private void singleTaxCode(List<TaxLineVo> taxLineVos, List<Long> ids, BillTaxVo billTaxVo,int order) {
        // Every line built here uses the same org, country and date as the rule query.
        long orgId = billTaxVo.getOrgId();
        long countryId = billTaxVo.getCountry();
        Date date = billTaxVo.getDate();
        String vat = billTaxVo.getTaxcodeProperty();
        // Looks up the tax code records for the given ids; each returned record yields exactly one
        // tax line.
        DynamicObject[] taxCodes = ObjectQueryUtils.queryTaxCode(ids, orgId, countryId, date);

        logger.info("============singleTaxCode："+ids);
        for (DynamicObject taxCode : taxCodes) {
            TaxLineVo taxLineVo = new TaxLineVo();
            String taxcodeproperty = taxCode.getString("taxcodeproperty");
            taxLineVo.setTaxType(taxCode.getLong("taxtype.id"));
            taxLineVo.setTaxCode(taxCode.getLong("id"));
            taxLineVo.setTaxRate(null);
            taxLineVo.setOffsetLogo(taxCode.getString("offsetlogo"));
            taxLineVo.setOrder(order);
            // 是否是默认税码
            taxLineVo.setDefaultTaxCode(StringUtils.equalsIgnoreCase(vat, taxcodeproperty) ? 1 : 0);
            // Rate fields stay null unless a rate record is found for the code, country and date.
            DynamicObject taxrate = ObjectQueryUtils.queryBastaxTaxcode(taxCode.getLong("id"), countryId, date);
            if (null != taxrate) {
                logger.info("============singleTaxCode taxrate:id="+taxrate.getLong("id")+",taxrate=" +
                        ""+taxrate.getBigDecimal("taxrate"));
                taxLineVo.setTaxRate(taxrate.getLong("id"));
                taxLineVo.setTaxRatePercent(taxrate.getBigDecimal("taxrate"));
            }
            logger.info(taxLineVo.toString());
            taxLineVos.add(taxLineVo);
        }
    }
}
