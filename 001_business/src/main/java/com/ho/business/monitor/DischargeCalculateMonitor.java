/*
 * Drains the discharge queue in QueuesUtil one item per run and hands each item to a
 * DisCalculateThread on the shared CalculateThreadPoolUtils pool for earnings calculation. run
 * starts a one-thread schedule when the bean is built, and shutdown stops it. Each run reads one
 * CalculateVo, joins it with the station from QueuesUtil's station map and submits it with flag 1.
 * The pool is the same one ChargeCalculateMonitor submits to, so charge and discharge calculations
 * share its threads.
 */
package com.ho.business.monitor;

import com.ho.business.entity.Station;
import com.ho.business.service.EarningsCalculateService;
import com.ho.business.threads.DisCalculateThread;
import com.ho.business.util.CalculateThreadPoolUtils;
import com.ho.business.util.QueuesUtil;
import com.ho.business.vo.CalculateVo;
import com.ho.common.tools.vo.req.StationHomeRespVo;

import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;

/**
 * @Title : DischargeCalculateMonitor.java
 * @Description : 对获取的放电数据进行收益计算
 */
@Configuration
public class DischargeCalculateMonitor {

    private static final Logger log = LoggerFactory.getLogger(DischargeCalculateMonitor.class);
    private ScheduledThreadPoolExecutor scheduledThreadPoolExecutor;

    /**
     * Passed as 1 to every DisCalculateThread built here, where the charge side passes 0.
     */
    private final static Integer flag = 1;

    private EarningsCalculateService earningsCalculateService;

    @Autowired
    public void setEarningsCalculateService(EarningsCalculateService earningsCalculateService) {
        this.earningsCalculateService = earningsCalculateService;
    }

    @PostConstruct
    public void run() {
        // One thread runs this schedule, so a run that overruns the 3-second period delays the
        // next run instead of overlapping it.
        scheduledThreadPoolExecutor = new ScheduledThreadPoolExecutor(1);
        // The first run comes 2 s after start and then one every 3 s. Each run dispatches at most
        // one item, so 6 waiting items take about 18 s.
        scheduledThreadPoolExecutor.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                try {
                    // The size check lets a run with an empty queue end without fetching anything.
                    if(QueuesUtil.getDisChargeQueueSize()>0) {
                        CalculateVo disChargeData = QueuesUtil.getDisChargeData();
                        Integer stationId = disChargeData.getStationId();
                        Integer srcId = disChargeData.getSrcId();
                        String beginTime = disChargeData.getBeginTime();
                        Integer unitType = disChargeData.getUnitType();
                        // The station is read from the shared map by the item's station id rather
                        // than carried in the item.
                        Station station = QueuesUtil.getStationMap(stationId);
                        // A fresh list is handed to the thread. A null list from the item makes
                        // addAll throw, and the catch logs that.
                        List<StationHomeRespVo> data = new ArrayList<>(0);
                        data.addAll(disChargeData.getList());
                        System.err.println("获取到查询出来的放电数据  QueuesUtil.getDisChargeQueueSize() -> data.size() : "+data.size());

                        CalculateThreadPoolUtils threadPoolUtils = CalculateThreadPoolUtils.getInstance();
                        threadPoolUtils.executor(new DisCalculateThread(station,earningsCalculateService, data, flag,srcId,beginTime,unitType));
                    }
                } catch (Exception e) {
                    // A failing item is logged and dropped, so the schedule goes on.
                    log.error("放电收益计算任务失败", e);
                }
            }
        }, 2,3, TimeUnit.SECONDS);
    }

    /** Stops the schedule when the context closes; a new bean starts its own. */
    @PreDestroy
    public void shutdown() {
        scheduledThreadPoolExecutor.shutdown();
    }


}
