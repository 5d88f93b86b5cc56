/*
 * Shared boxed Integer constants and nested groups of event codes; compare them with equals, as
 * EarningsCalculateServiceImpl does with ONE.
 */
package com.ho.common.tools.constant;

/**
 * 通用常量
 */
public class CommonConstant {

    public static final Integer ZERO = 0;
    /**
     * ModelDeviceColComp.type value that the service routes to the charge side; any other value,
     * null included, goes to discharge.
     */
    public static final Integer ONE = 1;
    public static final Integer TWO = 2;
    public static final Integer THREE = 3;

    /**
     * 告警配置的信号类型
     */
    public static class EventSignal {
        /** 遥信 */
        public static final Integer SIGNAL = 1;
        /** 遥测 */
        public static final Integer TELEMETER = 2;
    }

    /**
     * 事件级别
     */
    public static class EventLevel {
        /** 事故 */
        public static final Integer accident = 1;
        /** 异常 */
        public static final Integer abnormal = 2;
        /** 越限 */
        public static final Integer overLimit = 3;
        /** 变位 */
        public static final Integer statusChange = 4;
        /** 告知 */
        public static final Integer notice = 5;
    }

    /**
     * 事件类型
     */
    public static class EventType {
        /** 告警 */
        public static final Integer alarm = 1;
    }
}
