/*
 * Base for calculation tasks run on worker threads. Each task carries the submitting thread's
 * RequestContext and an engine model. call() installs a copy of that context on the worker before
 * running the subclass's execute(). The static helpers block on futures and merge their
 * DynamicObject lists into one list, in future order.
 */
package kd.taxc.bdtaxr.common.taxdeclare.engine;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;

public abstract class EngineTask<E extends EngineModel,T> implements Callable<T> {

    /**
     * Must be set, through the constructor or setCtx, before call() runs, because call() copies it
     * onto the worker thread.
     */
    private RequestContext ctx;

    private E engineModel;

    public EngineTask() {
    }

    public EngineTask(RequestContext ctx, E engineModel) {
        this.ctx = ctx;
        this.engineModel = engineModel;
    }

    public RequestContext getCtx() {
        return ctx;
    }

    public void setCtx(RequestContext ctx) {
        this.ctx = ctx;
    }

    public E getEngineModel() {
        return engineModel;
    }

    public void setEngineModel(E engineModel) {
        this.engineModel = engineModel;
    }



    /**
     * 获取多线程返回列表数据
     * @param futures 各线程的返回结果，为null的跳过
     * @return 合并后的数据列表
     * @throws Exception 线程执行异常
     */
    public static List<DynamicObject> getFutureList(List<Future<Object>> futures) throws Exception {
        List<DynamicObject> list = new ArrayList<>();
        for (Future<Object> future : futures) {
            if(future!=null){
                list.addAll( (Collection<? extends DynamicObject>) future.get());
            }
        }
        return list;
    }

    /**
     * 获取多线程运行后数据
     * @param futuresList 返回各线程结果列表的任务
     * @return 合并后的数据列表
     * @throws Exception 线程执行异常
     */
    public static List<DynamicObject> getFutureList(Future<List<Future<Object>>> futuresList) throws Exception {
        List<Future<Object>> futures = futuresList.get();
        List<DynamicObject> list = new ArrayList<>();
        for (Future<Object> future : futures) {
            list.addAll( (Collection<? extends DynamicObject>) future.get());
        }
        return list;
    }

    @Override
    public T call() throws Exception {
        // Without this copy the worker would run with whatever context the pool thread already
        // held.
        RequestContext.copyAndSet(this.ctx);//与主线程共享上下文信息
        return  this.execute();
    }

    protected abstract T execute() throws Exception;

}
