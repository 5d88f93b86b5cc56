/*
 * Works through a station's dates one at a time: it pauses 6.5 seconds, deletes the stored
 * earnings for that date, records progress in the Redis hash oneKeyProgress under the station id,
 * then has the earnings service query devices for that date. One OneKeyProgress object is reused
 * for every date, so its list of finished dates grows with each pass.
 */
package com.ho.business.threads;

import com.ho.business.entity.OneKeyProgress;
import com.ho.business.service.EarningsCalculateService;
import com.ho.business.vo.OneKeyComputationVo;
import com.ho.common.tools.service.RedisService;

import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class OneKeyComputationThread implements Runnable {
    private EarningsCalculateService earningsCalculateService;
    private OneKeyComputationVo vo;
    private List<String> dates;
    private RedisService redisService;
    public OneKeyComputationThread(EarningsCalculateService earningsCalculateService, OneKeyComputationVo vo,List<String> dates,RedisService redisService){
        this.earningsCalculateService = earningsCalculateService;
        this.vo = vo;
        this.dates = dates;
        this.redisService = redisService;
    }

    @Override
    public void run() {
        OneKeyProgress oneKeyProgress = new OneKeyProgress();
        oneKeyProgress.setBaseDates(dates);
        // An empty date list runs no pass and writes no progress.
        for (int j = 0; j < dates.size(); j++) {
            try {
                Thread.sleep(6500);
                //删除该日期的数据
                String date = dates.get(j);
                earningsCalculateService.deleteByStationId(date, vo.getStationId(), null);
                System.err.println("删除的数据电站---->" + vo.getStationId() + " 日期:" + date);
                List<String> accomplishDates = new ArrayList<>();
                if (oneKeyProgress.getAccomplishDates() != null) {
                    accomplishDates = oneKeyProgress.getAccomplishDates();
                    accomplishDates.add(date);
                } else {
                    accomplishDates.add(date);
                }
                oneKeyProgress.setDate(date);
                oneKeyProgress.setAccomplishDates(accomplishDates);
                // Progress is a fraction, not a percentage: with 4 dates the second pass stores 2
                // / 4 = 0.5. A date counts as done before its device query runs.
                oneKeyProgress.setProgress((double) accomplishDates.size() / dates.size());
                redisService.hset("oneKeyProgress", vo.getStationId().toString(), oneKeyProgress);
                //查询设备
                earningsCalculateService.queryDeviceByStationId(vo.getStations(), vo.getStationId(), date);
            } catch (Exception e) {
                log.error("删除昨日数据失败:{}",e.getMessage());
            }
        }
    }
}
