/*
 * Runs a set of draft engines and writes their results. run logs the model, calls the init and
 * sort hooks, then the subclass's work, and only when work succeeds persists the shared context in
 * a new transaction: deletes first, then account rows, then summary rows. deleteAllDraft calls
 * init, lets each engine do its pre-delete step, and then applies only the context's delete
 * filters. The engine list is set through the setter. The one context is always read from the
 * first engine in that list.
 */
package kd.taxc.bdtaxr.common.draft.engine.handler;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.draft.engine.context.DraftEngineContext;
import kd.taxc.bdtaxr.common.draft.engine.service.DraftEngine;
import kd.taxc.bdtaxr.common.draft.engine.service.DraftEngineContextConfig;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;

/**
 * 抽象的草稿引擎抽象入口类
 */
public abstract class AbstractDraftEngineHandler implements DraftEngineHandler, DraftEngineContextConfig {

	public static final Log LOGGER = LogFactory.getLog(AbstractDraftEngineHandler.class);

	/**
	 * 不同的引擎
	 */
	List<DraftEngine> draftEngines;

	@Override
	public void run(EngineModel engineModel) {
		// The request context is read once so every log line of this run carries the same trace
		// id.
		RequestContext mainRc = RequestContext.get();
		long start = System.currentTimeMillis();
		LOGGER.info("{0}|strat run engines|{1}", mainRc.getTraceId(), SerializationUtils.toJsonString(engineModel));
		// Both hooks run on every call, and always before work.
		init();
		sort();
		try {
			work(engineModel, mainRc);
		} catch (Exception e) {
			LOGGER.error("{0}|engines run fail|{1}", mainRc.getTraceId(), e);
			if (e instanceof RuntimeException) {
				throw (RuntimeException) e;
			}
			throw new RuntimeException(e);
		}
		persist(mainRc);
		long end = System.currentTimeMillis();
		LOGGER.info("{0}|engines run success|cost:{1}", mainRc.getTraceId(), (end - start));
	}

	@Override
	public void deleteAllDraft(EngineModel engineModel) {
		RequestContext mainRc = RequestContext.get();
		long start = System.currentTimeMillis();
		LOGGER.info("{0}|strat deleteAllDraft engines|{1}", mainRc.getTraceId(),
				SerializationUtils.toJsonString(engineModel));
		init();
		preWorkBeforeDel(engineModel);
		// Unlike run, this skips sort and deletes without opening its own new transaction.
		doDel(getDraftEngineContext().getDelDataMap());
		long end = System.currentTimeMillis();
		LOGGER.info("{0}|engines deleteAllDraft success|cost:{1}", mainRc.getTraceId(), (end - start));
	}

	/***
	 * 落地数据
	 * 
	 * @param mainRc
	 */
	private void persist(RequestContext mainRc) {
		// A new transaction keeps these writes apart from the caller's; any failure marks it for
		// rollback, and the handle is closed in finally.
		TXHandle h = TX.requiresNew();
		try {
			DraftEngineContext draftEngineContext = getDraftEngineContext();
			// With no engines there is no context, so nothing is written, but the handle is still
			// closed.
			if (draftEngineContext == null) {
				return;
			}
			doPersist(draftEngineContext);
		} catch (Exception e) {
			// 落地失败，回滚事务
			h.markRollback();
			LOGGER.error("{0}|engines persist fail|{1}", mainRc.getTraceId(), e);
			throw e;
		} finally {
			if (null != h) {
				h.close();
			}
		}
	}

	/***
	 * 具体引擎执行的逻辑
	 * 
	 * @param engineModel
	 * @param mainRc
	 * @throws Exception
	 */
	public abstract void work(EngineModel engineModel, RequestContext mainRc) throws Exception;

	/***
	 * 删除之前的预处理
	 */
	private void preWorkBeforeDel(EngineModel model) {
		draftEngines.forEach(e -> e.preWorkBeforeDelDraft(model));
	}

	/**
	 * 对于每种引擎都是一个实例类，所以对引擎总的初始化
	 */
	public abstract void init();

	/**
	 * 排序
	 */
	public abstract void sort();

	@Override
	public DraftEngineContext getDraftEngineContext() {
		// Returns null for a null or empty engine list.
		if (CollectionUtils.isEmpty(draftEngines)) {
			return null;
		}
		// 所有的引擎中间数据容器都是同一个
		return draftEngines.get(0).getDraftEngineContext();
	}

	/**
	 * Deletes run before saves, so their filters cannot remove rows saved in this same pass.
	 */
	private void doPersist(DraftEngineContext draftEngineContext) {
		// 先删除在插入
		doDel(draftEngineContext.getDelDataMap());
		// 进行插入
		doSaveAccount(draftEngineContext.getAccountDataMap());
		// 进行插入汇总数据
		doSaveSummary(draftEngineContext.getSummaryDataMap());

	}

	/**
	 * Map keys are ignored; each list is saved as one batch.
	 */
	private void doSaveSummary(Map<String, List<DynamicObject>> summaryDataMap) {
		if (CollectionUtils.isEmpty(summaryDataMap)) {
			return;
		}
		summaryDataMap.values().forEach(list -> {
			SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
		});
	}

	private void doSaveAccount(Map<String, List<DynamicObject>> accountDataMap) {
		if (CollectionUtils.isEmpty(accountDataMap)) {
			return;
		}
		accountDataMap.values().forEach(list -> {
			SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
		});
	}

	/**
	 * Outer keys are ignored; each inner entry issues one delete of its entity with its filter
	 * array.
	 */
	private void doDel(Map<String, Map<String, QFilter[]>> delDataMap) {
		if (CollectionUtils.isEmpty(delDataMap)) {
			return;
		}
		delDataMap.values().forEach(map -> {
			map.forEach((entityName, filter) -> {
				DeleteServiceHelper.delete(entityName, filter);
			});
		});
	};

	public List<DraftEngine> getDraftEngines() {
		return draftEngines;
	}

	public void setDraftEngines(List<DraftEngine> draftEngines) {
		this.draftEngines = draftEngines;
	}

}
