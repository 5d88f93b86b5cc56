package com.ho.business.service;

import com.ho.business.entity.EarningsCalculate;
import com.ho.business.entity.EarningsCalculateSub;
import com.ho.business.entity.Station;

import java.util.List;

/**
 * 收益计算
 */
public interface EarningsCalculateService {

    /**
     * 电站在 day 生效的电价时段
     *
     * @param flag 0 充电, 1 放电
     */
    List<EarningsCalculateSub> queryElecTemplateSubByStationId(Integer stationId, Integer flag, String day);

    /**
     * 电站在 day 生效且带电价类型 (1-4) 的电价时段
     *
     * @param flag 0 充电, 1 放电
     */
    List<EarningsCalculateSub> queryElecRateTemplateSubByStationId(Integer stationId, Integer flag, String day);

    int insertBatch(List<EarningsCalculate> list);

    /**
     * 删除电站某日的收益
     *
     * @param type 0 充电, 1 放电, 为空则都删除
     */
    int deleteByStationId(String day, Integer stationId, Integer type);

    /**
     * 把电站放入电站表, 并把它的电表字段以 day 为计算日期放入充电/放电待查询表 (普通或 E1-E4)
     */
    void queryDeviceByStationId(List<Station> stations, Integer stationId, String day);
}
