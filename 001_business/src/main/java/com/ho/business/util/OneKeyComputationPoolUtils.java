/*
 * Process-wide pool with one worker, so tasks passed to executor run one at a time in the order
 * they were submitted.
 */
package com.ho.business.util;

/**
 * 一键计算/下发/控制线程池, 全局共享一个。
 * 只有一个线程, 因此同一电站的指令列表不会被两个线程同时处理 (线程从共享列表头部取指令, 完成后移除)。
 */
public class OneKeyComputationPoolUtils extends ThreadPoolUtils {

    private static final OneKeyComputationPoolUtils INSTANCE = new OneKeyComputationPoolUtils();

    private OneKeyComputationPoolUtils() {
        super(1);
    }

    public static OneKeyComputationPoolUtils getInstance() {
        return INSTANCE;
    }
}
