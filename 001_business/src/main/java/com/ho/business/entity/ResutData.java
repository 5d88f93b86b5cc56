/*
 * Names one point by table and tag, without its value.
 */
package com.ho.business.entity;

import lombok.Data;

/**
 * 单个点位的下发结果
 */
@Data
public class ResutData {

    private String tabName;

    private String tagName;
}
