/*
 * Body of the order gateway calls: a station id and its points.
 */
package com.ho.business.entity;

import java.util.List;

import lombok.Data;

/**
 * 一键下发指令
 */
@Data
public class OrderIssuedReqVO {

    private Integer stationId;

    private List<OrderIssuedVO> list;
}
