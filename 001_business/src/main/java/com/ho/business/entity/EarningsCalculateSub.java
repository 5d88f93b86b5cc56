package com.ho.business.entity;

import java.math.BigDecimal;

import lombok.Data;

/**
 * 电价模板时段
 */
@Data
public class EarningsCalculateSub {

    private Integer id;

    private Integer stationId;

    /** 0 充电, 1 放电 */
    private Integer flag;

    /** HH:mm */
    private String beginTime;

    /** HH:mm */
    private String endTime;

    /** 时段类型, 如 尖/峰/平/谷 */
    private String type;

    /** 电价类型 1-4 */
    private Integer rateType;

    private BigDecimal price;

    private BigDecimal discount;

    /** 生效日期 yyyy-MM-dd, 为空不限 */
    private String startDate;

    private String endDate;
}
