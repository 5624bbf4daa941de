/*
 * Converts between plain value lists and platform types. String ids become Long lists, and Long
 * ids become a link-query primary-key collection. A DynamicObjectCollection can also be reordered
 * by a grouping field plus a caller-defined value order. The methods are independent and keep no
 * state.
 */
package kd.taxc.bdtaxr.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.list.LinkQueryPkId;
import kd.bos.list.LinkQueryPkIdCollection;

/**
 * @Description 类型转换工具类
 */
public class KdToolUtils {

	/**
	 * String列表转Long列表
	 * 
	 * @param strList String列表
	 * @return Long列表
	 */
	public static final List<Long> stringToLong(List<String> strList) {
		// Input that EmptyCheckUtils deems empty yields a new mutable list, not null.
		if (EmptyCheckUtils.isEmpty(strList)) {
			return new ArrayList<>();
		}
		// Entries EmptyCheckUtils deems empty are dropped; every other entry must parse as a long,
		// or Long.parseLong throws NumberFormatException.
		return strList.stream().filter(v -> EmptyCheckUtils.isNotEmpty(v)).map(v -> Long.parseLong(v))
				.collect(Collectors.toList());
	}

	/**
	 * String数组转Long列表
	 * 
	 * @param strArr String数组
	 * @return Long列表
	 */
	public static final List<Long> stringToLong(String[] strArr) {
		if (EmptyCheckUtils.isEmpty(strArr)) {
			return new ArrayList<>();
		}
		return Arrays.stream(strArr).filter(v -> EmptyCheckUtils.isNotEmpty(v)).map(v -> Long.parseLong(v))
				.collect(Collectors.toList());
	}
	
	/**
	 * 列表转LinkQueryPkIdCollection，列表为空时放入主键0
	 */
	public static final LinkQueryPkIdCollection listToLinkQueryPkidColl(List<Long> pkids){
		LinkQueryPkIdCollection linkQueryPkIds = new LinkQueryPkIdCollection();
		// An empty id list still produces one entry with id 0, so the returned collection is never
		// empty.
		if(EmptyCheckUtils.isEmpty(pkids)){
			linkQueryPkIds.add(new LinkQueryPkId(0));
			return linkQueryPkIds;
		}
		for(Long pkid :pkids) {
			linkQueryPkIds.add(new LinkQueryPkId(pkid));
		}
		return linkQueryPkIds;
		
	}
	
	
	/**
	 * 自定义排序：先按sortField分组并按其值升序排列，组内再按field的值在sort列表中的位置排序
	 * @param field 组内排序字段
	 * @param sort   field取值的自定义顺序
	 * @param sortField 分组字段
	 * @param collection 需排序的集合
	 * @return 返回排序后的集合     
	 */
	public static DynamicObjectCollection customSortList(String field, List<String> sort, String sortField, DynamicObjectCollection collection) {
		DynamicObjectCollection result = new DynamicObjectCollection();
		// Maps each value in sort to its index; if a value appears twice, its later position wins.
		Map<String, Integer> sortOrder = new HashMap<>(sort.size());
		for (int i = 0; i < sort.size(); i++) {
			sortOrder.put(sort.get(i), i);
		}
		// TreeMap groups by the sortField string in lexicographic order, so "10" comes before "9".
		Map<String, List<DynamicObject>> taxperiods = collection.stream().sorted(Comparator.comparing(col->col.getString(sortField))).collect(Collectors.groupingBy(col->col.getString(sortField),TreeMap::new,Collectors.toList()));
		for (Map.Entry<String, List<DynamicObject>> entry : taxperiods.entrySet()) {
		    // Rows inside a group are ordered by the index of their field value in sort, and the
		    // stable sort keeps the earlier order among equal indices.
		    Collections.sort(entry.getValue(),Comparator.comparing(obj->sortOrder.get(obj.getString(field))));
		    result.addAll(entry.getValue());
		}
		return result;
	}
	
}
