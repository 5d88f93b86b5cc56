/*
 * Filter for alarm queries: by group or station, one device, a time window and levels, or by an
 * explicit station list, as the statistics query takes it.
 */
package com.ho.flow.vo.req.AlarmConfig;

import com.ho.business.entity.Station;

import java.util.List;

import lombok.Data;

/**
 * 告警查询条件
 */
@Data
public class AlarmConfigQueryVo {

    private Integer groupId;

    private Integer stationId;

    private Integer targetDevice;

    /** yyyy-MM-dd 或 yyyy-MM-dd HH:mm:ss */
    private String startTime;

    private String endTime;

    private List<Integer> eventLevelList;

    private List<Station> stationList;
}
