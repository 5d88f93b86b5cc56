/*
 * Filter for DeviceTypeConfigMapper; both fields are matched exactly.
 */
package com.ho.business.vo.req.device;

import lombok.Data;

/**
 * 设备类型查询条件
 */
@Data
public class DeviceTypeQuery {

    private Integer groupId;

    private String deviceType;
}
