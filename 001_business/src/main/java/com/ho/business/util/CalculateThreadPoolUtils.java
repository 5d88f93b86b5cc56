/*
 * Eagerly created process-wide pool of four workers; the private constructor leaves getInstance as
 * the only way to reach it.
 */
package com.ho.business.util;

/**
 * 收益计算线程池, 全局共享一个。
 */
public class CalculateThreadPoolUtils extends ThreadPoolUtils {

    private static final CalculateThreadPoolUtils INSTANCE = new CalculateThreadPoolUtils();

    private CalculateThreadPoolUtils() {
        super(4);
    }

    public static CalculateThreadPoolUtils getInstance() {
        return INSTANCE;
    }
}
