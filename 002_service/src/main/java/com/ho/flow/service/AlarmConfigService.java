package com.ho.flow.service;

import com.ho.flow.vo.AlarmConfig;

import java.util.List;

/**
 * 告警配置
 */
public interface AlarmConfigService {

    /**
     * 集团级某设备类型的告警配置
     */
    List<AlarmConfig> selectListGroupCache(Integer groupId, Integer scope, String deviceType);

    /**
     * 电站级某设备类型的告警配置
     */
    List<AlarmConfig> selectListCompanyCache(Integer groupId, Integer stationId, Integer scope, String deviceType);
}
