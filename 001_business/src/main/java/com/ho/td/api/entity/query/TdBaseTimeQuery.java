/*
 * Conditions of a time-series query: the group, station, source, model and column to read, a begin
 * and end time, and a sampling interval.
 */
package com.ho.td.api.entity.query;

import lombok.Data;

/**
 * 时序数据查询条件
 */
@Data
public class TdBaseTimeQuery {

    private Integer groupId;

    private Integer stationId;

    private Integer srcId;

    private String modelName;

    private String col;

    /** yyyy-MM-dd HH:mm:ss.SSS */
    private String beginTime;

    private String endTime;

    /** 采样间隔, 如 1m */
    private String time;
}
