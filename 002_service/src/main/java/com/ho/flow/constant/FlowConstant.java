package com.ho.flow.constant;

/**
 * 告警程序常量
 */
public class FlowConstant {

    /**
     * 告警配置的适用范围
     */
    public static class AlarmConfig {
        /** 集团级 */
        public static final Integer SCOPE_GROUP = 1;
        /** 电站级 */
        public static final Integer SCOPE_STATION = 2;
    }
}
