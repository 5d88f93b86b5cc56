/*
 * One point of an order: table name, tag name and value string.
 */
package com.ho.business.entity;

import lombok.Data;

/**
 * 指令点位
 */
@Data
public class OrderIssuedVO {

    private String tabName;

    private String tagName;

    private String value;
}
