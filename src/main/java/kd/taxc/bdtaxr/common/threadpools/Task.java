/*
 * Unit of work for ThreadPoolsService: it supplies the batches and processes one batch at a time.
 */
package kd.taxc.bdtaxr.common.threadpools;

import java.util.List;

/**
 * 线程池任务：getValue 给出待处理的分片，executor 处理一个分片
 */
public abstract class Task<T> {

    public abstract List<T> getValue();

    public abstract T executor(T ex);
}
