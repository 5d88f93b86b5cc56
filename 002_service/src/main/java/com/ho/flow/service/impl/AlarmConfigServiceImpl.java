/*
 * Serves both alarm-configuration lookups from one AlarmConfigMapper.selectList query filtered by
 * group, station, scope and device type. The group-level method passes null as the station id, and
 * the station-level one passes the caller's station id unchanged. Nothing is cached here despite
 * the method names.
 */
package com.ho.flow.service.impl;

import com.ho.flow.mapper.AlarmConfigMapper;
import com.ho.flow.service.AlarmConfigService;
import com.ho.flow.vo.AlarmConfig;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AlarmConfigServiceImpl implements AlarmConfigService {

    @Autowired
    AlarmConfigMapper alarmConfigMapper;

    @Override
    public List<AlarmConfig> selectListGroupCache(Integer groupId, Integer scope, String deviceType) {
        return alarmConfigMapper.selectList(groupId, null, scope, deviceType);
    }

    @Override
    public List<AlarmConfig> selectListCompanyCache(Integer groupId, Integer stationId, Integer scope, String deviceType) {
        return alarmConfigMapper.selectList(groupId, stationId, scope, deviceType);
    }
}
