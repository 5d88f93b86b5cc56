/*
 * Plain Lombok holder: a value with an event id, a recovery flag and an update time.
 */
package com.ho.business.vo;

import java.math.BigDecimal;
import java.util.Date;

import lombok.Data;

/**
 * 设备某字段的最新值及其告警状态
 */
@Data
public class DeviceTransfer {

    private BigDecimal value;

    private Long eventId;

    private Integer isRecovery;

    private Date updateTime;
}
