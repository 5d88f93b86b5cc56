/*
 * Passes device type queries straight to DeviceTypeConfigMapper with no filtering or caching of
 * its own, so callers get the mapper's ordered list, empty when nothing matches.
 */
package com.ho.business.service.impl;

import com.ho.business.entity.DeviceTypeConfig;
import com.ho.business.mapper.DeviceTypeConfigMapper;
import com.ho.business.service.DeviceTypeConfigService;
import com.ho.business.vo.req.device.DeviceTypeQuery;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DeviceTypeConfigServiceImpl implements DeviceTypeConfigService {

    @Autowired
    DeviceTypeConfigMapper deviceTypeConfigMapper;

    @Override
    public List<DeviceTypeConfig> queryListByCondition(DeviceTypeQuery deviceTypeQuery) {
        // No null check here; the query object goes to the mapper unchanged.
        return deviceTypeConfigMapper.selectByCondition(deviceTypeQuery);
    }
}
