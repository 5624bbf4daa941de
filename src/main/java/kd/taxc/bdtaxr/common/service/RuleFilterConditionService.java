/*
 * Checks accounting-dimension filter values against bd_asstacttype by name. Matched names are
 * returned, and each unmatched value adds a localized message to the caller's error list.
 */
package kd.taxc.bdtaxr.common.service;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 规则过滤条件的校验
 */
public class RuleFilterConditionService {

    private static final String ASSTACT_TYPE = "bd_asstacttype";

    /**
     * 核算维度条件：每个值形如“维度名称:值”，维度须是已有的核算维度（bd_asstacttype）。
     * 返回匹配到的维度名称；无法匹配的值记入 errors
     */
    public static Set<String> validAsstact(SimpleFilterRow filterRow, List<String> errors) {
        Set<String> captions = new LinkedHashSet<>();
        for (FilterValue value : filterRow.getValue()) {
            // A null value becomes empty text, which gives an empty caption and so adds an error
            // entry.
            String text = null == value.getValue() ? "" : value.getValue().toString().trim();
            // Splits on an ASCII or full-width colon and keeps the first piece, so "A：1" gives
            // "A"; text with no colon is used whole.
            String caption = text.split("[:：]")[0].trim();
            // Runs one existence query per value; the LinkedHashSet keeps first-seen order and
            // drops repeated names.
            if (!caption.isEmpty() && QueryServiceHelper.exists(ASSTACT_TYPE, new QFilter[]{new QFilter("name", "=", caption)})) {
                captions.add(caption);
            } else {
                errors.add(String.format(ResManager.loadKDString("核算维度条件“%s”无匹配的核算维度。", "RuleFilterConditionService_0",
                        "taxc-bdtaxr-common"), text));
            }
        }
        return captions;
    }
}
