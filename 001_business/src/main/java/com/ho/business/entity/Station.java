/*
 * Station row as selected by StationMapper: id, owning group and name.
 */
package com.ho.business.entity;

import lombok.Data;

/**
 * 电站
 */
@Data
public class Station {

    private Integer id;

    private Integer groupId;

    private String name;
}
