/*
 * Base class for the fixed-size pools: each subclass sets a thread count, and work is submitted
 * through executor.
 */
package com.ho.business.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 固定线程数的线程池; 队列无界, 任务从不被拒绝 (监控器的定时任务抛出异常会终止其调度)。
 */
public abstract class ThreadPoolUtils {

    private final ExecutorService pool;

    protected ThreadPoolUtils(int threads) {
        // Core and maximum sizes are equal, so the pool runs exactly threads workers and the
        // keep-alive has no effect.
        pool = new ThreadPoolExecutor(threads, threads, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());
    }

    public void executor(Runnable runnable) {
        // Returns at once; an exception thrown by the task ends that worker, which the pool
        // replaces, and never reaches the submitter.
        pool.execute(runnable);
    }
}
