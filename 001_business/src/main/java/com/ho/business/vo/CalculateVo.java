/*
 * One meter's readings for one day, with the unit type needed to scale them, passed through the
 * QueuesUtil reading queues.
 */
package com.ho.business.vo;

import com.ho.common.tools.vo.req.StationHomeRespVo;

import java.util.List;

import lombok.Data;

/**
 * 待计算的一天读数
 */
@Data
public class CalculateVo {

    private Integer stationId;

    private Integer srcId;

    private String beginTime;

    private Integer unitType;

    private List<StationHomeRespVo> list;
}
