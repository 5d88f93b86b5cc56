/*
 * Lombok data class for one alarm event row. An alarm row starts unconfirmed; confirmation sets
 * status, confirmMan and confirmTime, and a later recovery row points back to the alarm row.
 */
package com.ho.flow.vo;

import java.math.BigDecimal;
import java.util.Date;

import lombok.Data;

/**
 * 告警事件
 */
@Data
public class Event {

    private Long id;

    private Integer groupId;

    private Integer stationId;

    /** 设备 id (srcId) */
    private Integer targetDevice;

    private String deviceType;

    private Integer deviceTypeId;

    /** 字段名, 综合告警为 polymerization */
    private String signal;

    /** 1 遥信, 2 遥测 */
    private Integer sensType;

    private Integer eventType;

    /**
     * For recovery rows the flow tests expect level 5, whatever level the alarm row had.
     */
    private Integer eventLevel;

    private String description;

    private BigDecimal value;

    /** 1 已恢复, 0 告警 */
    private Integer isRecovery;

    /** 1 已确认, 0 未确认 */
    private Integer status;

    private String confirmMan;

    private Date confirmTime;

    /** 所恢复的告警事件 */
    private Long beforeEventId;

    /** 数据时间戳 (毫秒) */
    private Long timeStamp;

    private Date createTime;

    private Date updateTime;
}
