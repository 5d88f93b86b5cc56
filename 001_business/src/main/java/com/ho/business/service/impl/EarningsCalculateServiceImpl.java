/*
 * Implements the earnings service over EarningsCalculateMapper and also seeds QueuesUtil.
 * queryDeviceByStationId registers a station, then queues each of its meter columns, stamped with
 * the calculation day, into the charge or discharge map for its rate slot.
 */
package com.ho.business.service.impl;

import com.ho.business.entity.EarningsCalculate;
import com.ho.business.entity.EarningsCalculateSub;
import com.ho.business.entity.ModelDeviceColComp;
import com.ho.business.entity.Station;
import com.ho.business.mapper.EarningsCalculateMapper;
import com.ho.business.service.EarningsCalculateService;
import com.ho.business.util.QueuesUtil;
import com.ho.common.tools.constant.CommonConstant;

import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class EarningsCalculateServiceImpl implements EarningsCalculateService {

    @Autowired
    EarningsCalculateMapper earningsCalculateMapper;

    @Override
    public List<EarningsCalculateSub> queryElecTemplateSubByStationId(Integer stationId, Integer flag, String day) {
        // false leaves rate_type unfiltered, so periods with and without a rate type are returned;
        // the true variant below adds IS NOT NULL.
        return earningsCalculateMapper.selectElecTemplateSub(stationId, flag, day, false);
    }

    @Override
    public List<EarningsCalculateSub> queryElecRateTemplateSubByStationId(Integer stationId, Integer flag, String day) {
        return earningsCalculateMapper.selectElecTemplateSub(stationId, flag, day, true);
    }

    @Override
    public int insertBatch(List<EarningsCalculate> list) {
        // Skips the mapper on an empty list, because the multi-row INSERT needs at least one row.
        return list.isEmpty() ? 0 : earningsCalculateMapper.insertBatch(list);
    }

    @Override
    public int deleteByStationId(String day, Integer stationId, Integer type) {
        return earningsCalculateMapper.deleteByStationId(day, stationId, type);
    }

    @Override
    public void queryDeviceByStationId(List<Station> stations, Integer stationId, String day) {
        // The station is taken from the passed list, not the database; with no match nothing is
        // queued.
        Station station = stations.stream().filter(s -> s.getId().equals(stationId)).findFirst().orElse(null);
        if (station == null) {
            return;
        }
        QueuesUtil.setStationMap(station);
        // Each column becomes its own single-element group, so three discharge E3 columns give
        // that station three inner lists.
        for (ModelDeviceColComp column : earningsCalculateMapper.selectColumnsByStationId(stationId)) {
            column.setBeginTime(day);
            // Type 1 selects the charge side and any other value discharge. For example, type 2
            // with rateType 3 lands in dischargeMaps slot 3 (E3).
            QueuesUtil.setColumnMap(CommonConstant.ONE.equals(column.getType()), column.getRateType(), stationId, Collections.singletonList(column));
        }
    }
}
