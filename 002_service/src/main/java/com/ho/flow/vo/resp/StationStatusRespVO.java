/*
 * Result of the normal-station check for one station of a group.
 */
package com.ho.flow.vo.resp;

import lombok.Data;

/**
 * 电站告警状态
 */
@Data
public class StationStatusRespVO {

    private Integer stationId;

    /** true 为正常 */
    private Boolean stationStatus;
}
