/*
 * One reading of a measuring point: its time as text and its value.
 */
package com.ho.common.tools.vo.req;

import java.math.BigDecimal;

import lombok.Data;

/**
 * 测点读数
 */
@Data
public class StationHomeRespVo {

    /** yyyy-MM-dd HH:mm:ss */
    private String date;

    private BigDecimal digital;
}
