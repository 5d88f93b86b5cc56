/*
 * Lombok data class for one alarm rule row. scope selects group or station level, and for
 * telemetry rows upperLimit and lowerLimit give the allowed range, for example 0 to 60 for temp.
 */
package com.ho.flow.vo;

import java.math.BigDecimal;

import lombok.Data;

/**
 * 告警配置: 某设备类型某字段的告警规则
 */
@Data
public class AlarmConfig {

    private Long id;

    private Integer groupId;

    private Integer stationId;

    /** 1 集团级, 2 电站级 */
    private Integer scope;

    private String deviceType;

    private String col;

    private String colName;

    /** 1 遥信, 2 遥测 */
    private Integer sensType;

    /** 1-3 */
    private Integer alarmLevel;

    private BigDecimal upperLimit;

    private BigDecimal lowerLimit;

    /** 遥信为 0 时的描述 */
    private String info0;

    /** 遥信非 0 时的描述 */
    private String info1;
}
