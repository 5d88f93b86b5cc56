/*
 * Row of device_type_config returned by DeviceTypeConfigMapper.selectByCondition.
 */
package com.ho.business.entity;

import lombok.Data;

/**
 * 设备类型配置: 集团下某设备类型对应的模型名
 */
@Data
public class DeviceTypeConfig {

    private Integer id;

    private Integer groupId;

    private String deviceType;

    private String modelName;
}
