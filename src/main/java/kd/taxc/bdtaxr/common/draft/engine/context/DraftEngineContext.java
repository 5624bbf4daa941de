/*
 * Holds the working data of one draft engine run in concurrent maps: free-form attributes, delete
 * filters collected before the transaction, and detail and summary rows waiting to be saved. The
 * getters return the live maps, so engines write into them directly.
 */
package kd.taxc.bdtaxr.common.draft.engine.context;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * 引擎中间数据文件 1:暂时的数据在map中
 */
public class DraftEngineContext {

	/**
	 * 扩展属性，用来放置临时的数据
	 */
	protected Map<String, Object> attributes = new ConcurrentHashMap<>();
	/**
	 * 为方便事务控制，先收集要删除的数据
	 */
	protected Map<String, Map<String, QFilter[]>> delDataMap = new ConcurrentHashMap<>();

	/**
	 * 要入库的数据
	 */
	protected Map<String, List<DynamicObject>> accountDataMap = new ConcurrentHashMap<>();

	/**
	 * 要入库的汇总数据
	 */
	protected Map<String, List<DynamicObject>> summaryDataMap = new ConcurrentHashMap<>();

	public Map<String, List<DynamicObject>> getAccountDataMap() {
		return accountDataMap;
	}

	public Map<String, Map<String, QFilter[]>> getDelDataMap() {
		return delDataMap;
	}

	public Map<String, List<DynamicObject>> getSummaryDataMap() {
		return summaryDataMap;
	}

	/**
	 * 获取扩展属性
	 */
	public Map<String, Object> getAttributes() {
		return attributes;
	}

	/**
	 * 设置拓展属性
	 */
	public void setAttributes(Map<String, Object> args) {
		// Stores the given map as it is, replacing the ConcurrentHashMap, and a null argument
		// makes getAttributes return null.
		this.attributes = args;
	}
}
