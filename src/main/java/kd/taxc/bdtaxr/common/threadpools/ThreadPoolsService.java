/*
 * Runs each batch of a Task on one shared fixed-size daemon pool, waits for all of them, and
 * returns the results in batch order. The service is a singleton, so every caller shares the same
 * pool.
 */
package kd.taxc.bdtaxr.common.threadpools;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import kd.bos.exception.KDBizException;

/**
 * 公共线程池：提交任务的各批次并等待全部执行完
 */
public class ThreadPoolsService {

    private static final ThreadPoolsService INSTANCE = new ThreadPoolsService();

    /**
     * Pool size is twice the processor count, with at least 2; a 4-core machine gets 8 threads.
     * Daemon threads do not keep the JVM alive.
     */
    private final ExecutorService pool = Executors.newFixedThreadPool(
            Math.max(2, Runtime.getRuntime().availableProcessors() * 2), r -> {
                Thread t = new Thread(r, "taxc-bdtaxr-pool");
                t.setDaemon(true);
                return t;
            });

    private ThreadPoolsService() {
    }

    public static ThreadPoolsService getInstance() {
        return INSTANCE;
    }

    /**
     * 每个批次一个线程执行，等全部完成后按批次顺序返回结果；任一批次失败则抛出其异常
     */
    public <T> List<T> submit(Task<T> task) {
        List<Future<T>> futures = new ArrayList<>();
        for (T batch : task.getValue()) {
            // Batches run concurrently, so a Task's executor may be called from several threads at
            // once.
            futures.add(pool.submit(() -> task.executor(batch)));
        }
        List<T> results = new ArrayList<>(futures.size());
        for (Future<T> future : futures) {
            try {
                // Futures are awaited in submission order, so the result list lines up with
                // getValue's batches.
                results.add(future.get());
            } catch (InterruptedException e) {
                // The interrupt flag is set again before the exception is converted.
                Thread.currentThread().interrupt();
                throw new KDBizException(e.getMessage());
            } catch (ExecutionException e) {
                Throwable cause = e.getCause();
                // A RuntimeException raised by a batch is rethrown as it is; any other cause is
                // wrapped in KDBizException using its text.
                throw cause instanceof RuntimeException ? (RuntimeException) cause : new KDBizException(String.valueOf(cause));
            }
        }
        return results;
    }
}
