/*
 * Eagerly created process-wide pool of four workers, reached only through getInstance, since the
 * constructor is private.
 */
package com.ho.business.util;

/**
 * 读数查询线程池, 全局共享一个。
 */
public class EarningsCalProcessThreadPoolUtils extends ThreadPoolUtils {

    private static final EarningsCalProcessThreadPoolUtils INSTANCE = new EarningsCalProcessThreadPoolUtils();

    private EarningsCalProcessThreadPoolUtils() {
        super(4);
    }

    public static EarningsCalProcessThreadPoolUtils getInstance() {
        return INSTANCE;
    }
}
