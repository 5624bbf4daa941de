/*
 * Turns saved filter definitions into QFilter query conditions. Three public methods deserialize a
 * FilterCondition JSON for a named entity and let the platform FilterBuilder produce the QFilter.
 * buildFilterByFilterDto instead builds conditions itself from ordered FilterDto rows per data
 * source. getFilter turns each row into one QFilter, using getValue or a "#" dynamic parameter for
 * the value. Bracket groups are merged on a stack as rows arrive, and the private buildFilter
 * joins what is left. In every merge only the first filter of a group is kept, and the return
 * values of and/or are ignored.
 */
package kd.taxc.bdtaxr.common.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.TimeService;
import kd.bos.servicehelper.user.UserService;
import kd.taxc.bdtaxr.common.refactor.formula.utils.MsqlQueryUtil;
import kd.taxc.bdtaxr.common.refactor.rule.rulecal.filter.FilterAssistDto;
import kd.taxc.bdtaxr.common.refactor.rule.rulecal.filter.FilterDto;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.rule.RuleSettingUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

public class FilterBuilderUtils {
    private static Log logger = LogFactory.getLog(FilterBuilderUtils.class);
    private static final String DYNAMIC = "dynamic";

    /**
     * 过滤条件转QFilter
     **/
    public static QFilter buildFilter(String conditionjson, String entryName) {
        // The JSON is read as a plain Map first. DcJsonSerializer is then given the
        // FilterCondition and SimpleFilterRow types so that nested filter rows come back typed.
        Map<String, Object> filterConditionMap = (Map<String, Object>)SerializationUtils.fromJsonString(conditionjson, Map.class);
        List<IDataEntityType> dts = new ArrayList<>();
        dts.add(OrmUtils.getDataEntityType(FilterCondition.class));
        dts.add(OrmUtils.getDataEntityType(SimpleFilterRow.class));
        DcJsonSerializer ser = new DcJsonSerializer(dts);
        FilterCondition filterCondition = (FilterCondition)ser.deserializeFromMap(filterConditionMap, null);
        MainEntityType type = EntityMetadataCache.getDataEntityType(entryName);
        FilterBuilder filterBuilder = new FilterBuilder(type, filterCondition);
        // Unlike getCustomQFilter, this builder is given both a user service and a time service.
        filterBuilder.setUserService(new UserService());
        filterBuilder.setTimeService(new TimeService());
        filterBuilder.buildFilter(false);
        return filterBuilder.getQFilter();
    }

    /**
     * 根据自定义的过滤条件获取QFilter
     */
    public static QFilter getCustomQFilter(String entityNumber, String jsonStr) {
        // Deserializes directly into FilterCondition and sets no services on the builder. The
        // result is read through getFilterObject rather than getQFilter.
        FilterCondition fc = SerializationUtils.fromJsonString(jsonStr, FilterCondition.class);
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        FilterBuilder filBuilder = new FilterBuilder(entityType, fc);
        // 过滤，在builder中解析
        filBuilder.buildFilter(false);
        return filBuilder.getFilterObject().getQFilter();
    }

    /**
     * Returns one single-element list per data source key, and data sources whose rows yield no
     * filter are left out. extendParams is changed in place: keys matched case-insensitively are
     * overwritten under their own spelling. A value that fails conversion, or is null, is only
     * logged and stays as it was.
     */
    public static ConcurrentHashMap<String, List<QFilter>> buildFilterByFilterDto(ConcurrentHashMap<String, List<FilterDto>> dataSource2FilterDto, Map<String, Object> extendParams) {
        // 兼容传参为orgid字符串、startdate&enddate字符串的情况
        Iterator<Map.Entry<String, Object>> it = extendParams.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Object> entry = it.next();
            if (entry.getKey().equalsIgnoreCase("orgid")) {
                try {
                    Long orgid = Long.parseLong(entry.getValue().toString());
                    extendParams.put(entry.getKey(), orgid);
                } catch (Exception e) {
                    logger.error("Illigal params:" + e);
                }
            }
            if (entry.getKey().equalsIgnoreCase("startDate") || entry.getKey().equalsIgnoreCase("endDate")) {
                try {
                    Date time = DateUtils.stringToDate(entry.getValue().toString());
                    extendParams.put(entry.getKey(), time);
                }catch (Exception e) {
                    logger.error("Illigal params:" + e);
                }

            }
        }
        ConcurrentHashMap<String, List<QFilter>> result = new ConcurrentHashMap<>();
        // 遍历每个数据源
        for (Map.Entry<String, List<FilterDto>> entry : dataSource2FilterDto.entrySet()) {
            // 过滤器栈，用于暂存过滤器，便于处理括号条件
            Deque<Object> filterStack = new LinkedList<>();
            // Rows are read in list order, and that order decides how brackets pair and how the
            // logic values chain.
            for (FilterDto dto : entry.getValue()) {
                QFilter filter = getFilter(dto, extendParams);
                // A row whose filter is null is skipped together with its brackets, for example a
                // dynamic row whose parameter is missing or a row with an unknown operator.
                if (null == filter)
                    continue;
                String leftBracket = dto.getLeftBracket();
                // 左括号放入栈中
                if (!StringUtil.isEmpty(leftBracket)) {
                    // Each "(" character pushes one marker, so "((" opens two nested groups.
                    int count = leftBracket.length();
                    while (count-- > 0) {
                        filterStack.push("(");
                    }
                }
                // 生成的过滤器放入栈中
                filterStack.push(new FilterAssistDto(filter, dto.getLogic()));
                // 遇到右括号，将栈中的过滤器按括号内的逻辑进行组装
                String rightBracket = dto.getRightBracket();
                if (!StringUtil.isEmpty(rightBracket)) {
                    int count = rightBracket.length();
                    // 每弹出一个元祖集合就对应一个右括号
                    while (count > 0 && !filterStack.isEmpty()) {
                        List<FilterAssistDto> filterAssistDtos = null;
                        // 遍历栈中括号内的全部filter
                        while (!filterStack.isEmpty()) {
                            if (filterStack.peek() instanceof FilterAssistDto) {
                                if (null == filterAssistDtos)
                                    filterAssistDtos = new ArrayList<>(1);
                                filterAssistDtos.add(0, (FilterAssistDto)filterStack.pop());
                                continue;
                            }
                            // 遇到左括号或不明对象,结束
                            break;
                        }
                        // 组装括号内的filter
                        if (null != filterAssistDtos) {
                            // 弹出左括号
                            if (!filterStack.isEmpty()) {
                                // Removes the matching "(" marker. When there are more ")" than
                                // "(", the stack may run out and nothing is popped.
                                filterStack.pop();
                            }
                            // Each member's logic joins it to the next member. For rows A(logic
                            // "0"), B(logic "1"), C the calls are A.and(B) and then B.or(C).
                            for (int i = 0; i + 1 < filterAssistDtos.size(); i++) {
                                FilterAssistDto head = filterAssistDtos.get(i);
                                FilterAssistDto follow = filterAssistDtos.get(i + 1);
                                // 逻辑值为0表示与，否则为或
                                if ("0".equals(head.getLogic())) {
                                    head.getqFilter().and(follow.getqFilter());
                                } else {
                                    head.getqFilter().or(follow.getqFilter());
                                }
                            }
                            // The merged group takes the logic of its last row, so it links to the
                            // next row the way the row carrying ")" did.
                            filterAssistDtos.get(0).setLogic(filterAssistDtos.get(filterAssistDtos.size() - 1).getLogic());
                            // 将新的filter对象添加到栈中
                            filterStack.push(filterAssistDtos.get(0));
                        }
                        // If the top of the stack is a marker with no filter above it, the pass
                        // finds nothing and only the count drops, so the loop still ends.
                        count--;
                    }
                }
            }
            // Whatever is still on the stack, such as unbracketed rows or groups left open, is
            // joined in order.
            QFilter filter = buildFilter(filterStack);
            if (null != filter) {
                List<QFilter> list = new ArrayList<>();
                list.add(filter);
                result.put(entry.getKey(), list);
            }
        }
        return result;
    }

    private static QFilter getFilter(FilterDto dto, Map<String, Object> extendParams) {
        // 若value1是以#开头的，则代表动态传参，取扩展参数中以#后内容为key的值；扩展参数中没有该值时不生成过滤条件
        boolean isDynamic = false;
        // The first value must exist even for "is null", because it is read here. A value such as
        // "#orgid" looks up the key "orgid" in extendParams with exact case.
        if (StringUtil.isNotEmpty(dto.getValue().get(0)) && dto.getValue().get(0).startsWith("#")) {
            isDynamic = true;
            if (extendParams == null || null == extendParams.get(dto.getValue().get(0).substring(1))) {
                return null;
            }
        }
        QFilter temp = null;
        String compareType = dto.getConditonNumber();
        // An operator not listed here leaves temp null, and the caller then skips the row.
        switch (compareType) {
            case "=":
            case "!=":
            case "<":
            case "<=":
            case ">":
            case ">=":
                // A literal value is typed through getValue, while a dynamic value is passed as
                // stored in extendParams.
                temp = new QFilter(dto.getFieldNumber(), compareType,
                        isDynamic ? extendParams.get(dto.getValue().get(0).substring(1)) : getValue(dto));
                break;
            case "is null":
            case "is not null":
                temp = new QFilter(dto.getFieldNumber(), compareType, null);
                break;
            case "in":
            case "not in":
                // For "in", the whole value list is used, not just its first element.
                temp = new QFilter(dto.getFieldNumber(), compareType,
                        isDynamic ? extendParams.get(dto.getValue().get(0).substring(1)) : dto.getValue());
                break;
            case "like":
            case "not like":
                // The value is wrapped on both sides, so "abc" becomes "%abc%". A dynamic value is
                // joined in as its string form.
                temp = new QFilter(dto.getFieldNumber(), compareType, "%"
                        + (isDynamic ? extendParams.get(dto.getValue().get(0).substring(1)) : dto.getValue().get(0))
                        + "%");
                break;
            case "start with":
                // "start with" becomes like "abc%", and "end with" below becomes like "%abc".
                temp = new QFilter(dto.getFieldNumber(), "like",
                        (isDynamic ? extendParams.get(dto.getValue().get(0).substring(1)) : dto.getValue().get(0))
                                + "%");
                break;
            case "end with":
                temp = new QFilter(dto.getFieldNumber(), "like", "%"
                        + (isDynamic ? extendParams.get(dto.getValue().get(0).substring(1)) : dto.getValue().get(0)));
                break;
            // 子查询使用 in 实现 用这种方式承载
            case "subquery":
                // A subquery is expressed as an "in" filter over the value returned by
                // RuleSettingUtils for the first value.
                Object subQueryValue = RuleSettingUtils.getSubQueryValue(dto.getValue().get(0));
                // 默认使用 in 形式进行承载
                temp = new QFilter(dto.getFieldNumber(), "in", subQueryValue);
                break;
        }
        if (temp != null) {
            // The filter is passed through MsqlQueryUtil together with the field map of the row's
            // data source, and the result replaces it.
            temp = MsqlQueryUtil.formatFieldValue(temp, MsqlQueryUtil.getFieldMap(dto.getDataSourceNumber()));
        }
        return temp;
    }

    private static Object getValue(FilterDto dto) {
        String fieldNumber = dto.getFieldNumber();
        // A path field keeps only its last segment, so "org.number" is looked up as "number" on
        // the data source entity.
        if (fieldNumber.contains(".")) {
            String[] split = fieldNumber.split("\\.");
            fieldNumber = split[split.length - 1];
        }
        IDataEntityProperty iDataEntityProperty =
                EntityMetadataCache.getDataEntityType(dto.getDataSourceNumber()).getAllFields().get(fieldNumber);
        // Only BigDecimal fields are converted, so "12.50" becomes a BigDecimal and non-numeric
        // text throws NumberFormatException. Other fields keep the raw string.
        return iDataEntityProperty.getPropertyType().equals(BigDecimal.class) ?
                new BigDecimal(dto.getValue().get(0)) : dto.getValue().get(0);
    }

    private static QFilter buildFilter(Deque<Object> filterDeque) {
        // 存放过滤器对象集合对象
        List<FilterAssistDto> filterAssistDtos = new LinkedList<>();
        // 将栈中的数据按组装逻辑放入集合中
        while (!filterDeque.isEmpty()) {
            // Popping from the top and inserting at index 0 restores row order. Leftover "("
            // markers are dropped, so an unclosed group simply joins the chain.
            Object obj = filterDeque.pop();
            if (obj instanceof FilterAssistDto) {
                filterAssistDtos.add(0, (FilterAssistDto)obj);
            }
        }
        // 组装非括号内的filter
        for (int i = 0; i + 1 < filterAssistDtos.size(); i++) {
            FilterAssistDto head = filterAssistDtos.get(i);
            FilterAssistDto follow = filterAssistDtos.get(i + 1);
            // 逻辑值为0表示与，否则为或
            if ("0".equals(head.getLogic())) {
                head.getqFilter().and(follow.getqFilter());
            } else {
                head.getqFilter().or(follow.getqFilter());
            }
        }
        // An empty stack gives null, and the caller then stores nothing for that data source.
        return 0 == filterAssistDtos.size() ? null : filterAssistDtos.get(0).getqFilter();
    }

    /**
     * filterText转qfilter
     **/
    public static QFilter filterTextToQfilter(String billtype, String filterText) {
        if (StringUtils.isEmpty(filterText)) {
            // Empty filter text yields a condition that is always true, so no rows are filtered
            // out.
            return QFilter.of("1=1");
        }
        FilterCondition condition = SerializationUtils.fromJsonString(filterText, FilterCondition.class);
        FilterBuilder fb = new FilterBuilder(EntityMetadataCache.getDataEntityType(billtype), condition);
        // Only a user service is set here; no time service is supplied.
        UserService userService = new UserService();
        fb.setUserService(userService);
        fb.buildFilter(false);
        return fb.getQFilter();
    }

}
