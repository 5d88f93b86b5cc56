/*
 * One row of earnings_calculate, written in batches by EarningsCalculateMapper.insertBatch and
 * deleted per station and day. id is not part of the insert, and createTime must be filled in
 * before the rows are saved.
 */
package com.ho.business.entity;

import java.math.BigDecimal;
import java.util.Date;

import lombok.Data;

/**
 * 收益计算结果: 电表在某日某时段的充电/放电收益
 */
@Data
public class EarningsCalculate {

    private Long id;

    private String day;

    private Integer groupId;

    private Integer stationId;

    private Integer srcId;

    /** 0 充电, 1 放电 */
    private Integer type;

    /** 时段类型 */
    private String rateType;

    private BigDecimal price;

    private BigDecimal discount;

    /** 时段电量 */
    private BigDecimal elec;

    /** 时段收益 */
    private BigDecimal digital;

    /** 当日累计读数 */
    private BigDecimal total;

    private Date createTime;
}
