package com.ho.business.service;

import com.ho.business.entity.DeviceTypeConfig;
import com.ho.business.vo.req.device.DeviceTypeQuery;

import java.util.List;

/**
 * 设备类型配置
 */
public interface DeviceTypeConfigService {

    /**
     * 集团下某设备类型的配置 (含模型名)
     */
    List<DeviceTypeConfig> queryListByCondition(DeviceTypeQuery deviceTypeQuery);
}
