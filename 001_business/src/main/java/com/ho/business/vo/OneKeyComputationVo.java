/*
 * Body of /oneKey/computation; the controller overwrites stations with the row looked up for
 * stationId.
 */
package com.ho.business.vo;

import com.ho.business.entity.Station;

import java.util.List;

import lombok.Data;

/**
 * 一键重新计算请求
 */
@Data
public class OneKeyComputationVo {

    private Integer stationId;

    /** yyyy-MM-dd */
    private List<String> dates;

    private List<Station> stations;
}
