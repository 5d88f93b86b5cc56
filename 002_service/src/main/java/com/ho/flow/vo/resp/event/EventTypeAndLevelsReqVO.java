package com.ho.flow.vo.resp.event;

import lombok.Data;

/**
 * 告警统计
 */
@Data
public class EventTypeAndLevelsReqVO {

    /** 告警次数 */
    private Integer alarmOccurrencesNumber;

    /** 未处理告警数 */
    private Integer alarmUnresolvedNumber;
}
