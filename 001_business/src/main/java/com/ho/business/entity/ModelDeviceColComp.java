package com.ho.business.entity;

import lombok.Data;

/**
 * 电站电表的计量字段
 */
@Data
public class ModelDeviceColComp {

    private Integer id;

    private Integer stationId;

    private Integer srcId;

    private String deviceType;

    private String deviceCol;

    /** 1 充电, 2 放电 */
    private Integer type;

    /** 计量单位: 2 为千, 3 为百万, 其余为原值 */
    private Integer unitType;

    /** 电价类型 1-4 (E1-E4), 为空表示普通电表 */
    private Integer rateType;

    /** 计算日期, 不入库 */
    private String beginTime;
}
