/*
 * A device's latest readings: stationId, srcId and deviceType identify the device, ts stamps the
 * data, and dataSet maps columns to values.
 */
package com.ho.flow.vo.req.event;

import com.alibaba.fastjson.JSONObject;

import lombok.Data;

/**
 * 设备数据告警评估请求
 */
@Data
public class EventAddReq {

    private Integer groupId;

    private Integer stationId;

    private Integer srcId;

    private String deviceType;

    private Integer deviceTypeId;

    private String deviceName;

    /** 数据时间戳 (毫秒) */
    private Long ts;

    /** 字段名 -> 最新值 */
    private JSONObject dataSet;
}
