/*
 * Reads work items from four charge queues held in QueuesUtil (E1 to E4) and hands each one to an
 * ElecRateCalculateThread on the CalculateThreadPoolUtils singleton. run() creates a one-thread
 * scheduled executor, and shutdown() stops it. On each tick every queue with a positive size
 * yields one CalculateVo. Its station id picks a Station from QueuesUtil's station map, and its
 * list is copied. The worker receives these together with the injected EarningsCalculateService,
 * the charge flag 0, the source id, begin time, unit type and the queue's rate-type constant. All
 * four queues share one try block per tick.
 */
package com.ho.business.monitor.elecRate;

import com.ho.business.entity.Station;
import com.ho.business.service.EarningsCalculateService;
import com.ho.business.threads.elecRate.ElecRateCalculateThread;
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
 * 电费收益率计算任务监听程序
 */
@Configuration
public class ElecRateChargeCalculateMonitor {

    /**
     * Receives the error from any failed tick, with its stack trace.
     */
    private static final Logger log = LoggerFactory.getLogger(ElecRateChargeCalculateMonitor.class);
    /**
     * Assigned only in run() and read only in shutdown(), so shutdown() relies on run() having
     * executed first.
     */
    private ScheduledThreadPoolExecutor scheduledThreadPoolExecutor;

    /**
     * 0:充电
     */
    private final static Integer flag = 0;

    /**
     * This class never calls the service; it only passes it on to each ElecRateCalculateThread so
     * the worker can do the earnings calculation.
     */
    private EarningsCalculateService earningsCalculateService;

    @Autowired
    public void setEarningsCalculateService(EarningsCalculateService earningsCalculateService) {
        this.earningsCalculateService = earningsCalculateService;
    }

    /**
     * Runs once Spring has built this bean and injected the service. shutdown() stops the executor
     * when the context closes.
     */
    @PostConstruct
    public void run() {
        // With one thread, ticks never overlap: if a tick takes longer than the 3 s period, the
        // next one starts late instead of running alongside it.
        scheduledThreadPoolExecutor = new ScheduledThreadPoolExecutor(1);
        // The first tick runs 3 s after startup, then every 3 s. TimerTask serves only as a
        // Runnable here.
        scheduledThreadPoolExecutor.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                try {
                    // At most one item is read per queue per tick, so four items can be dispatched
                    // per tick at most. If each read removes its item, a backlog of 5 items on E1
                    // needs 5 ticks, about 15 s.
                    if (QueuesUtil.getChargeE1QueueSize() > 0) {
                        CalculateVo calculateVo = QueuesUtil.getChargeE1Data();
                        Integer stationId = calculateVo.getStationId();
                        Integer srcId = calculateVo.getSrcId();
                        String beginTime = calculateVo.getBeginTime();
                        Integer unitType = calculateVo.getUnitType();
                        // The station is not checked for null here; whatever the map returns for
                        // this id goes straight to the worker.
                        Station currentStation = QueuesUtil.getStationMap(stationId);
                        // The items are copied into a fresh list, so the worker never shares the list
                        // object held by calculateVo. A null list from getList() throws here; the
                        // tick logs it below.
                        List<StationHomeRespVo> data = new ArrayList<>(0);
                        data.addAll(calculateVo.getList());

                        // This diagnostic goes to standard error, not to the class logger, so log
                        // configuration does not filter it.
                        System.err.println("获取到查询出来的充电数据 QueuesUtil.getChargeE1QueueSize() -> data.size() : " + data.size());
                        // The singleton is fetched per item; the calculation is submitted to it
                        // rather than run inline on the scheduler thread.
                        CalculateThreadPoolUtils threadPoolUtils = CalculateThreadPoolUtils.getInstance();
                        // The last argument tells the worker which rate-type queue the item came
                        // from; it must match the queue read above, E1 here.
                        threadPoolUtils.executor(new ElecRateCalculateThread(currentStation, earningsCalculateService, data, flag, srcId, beginTime, unitType, QueuesUtil.E1));
                    }

                    // Same steps for the E2 queue. Because one catch covers the whole tick, an
                    // exception in the E1 block skips E2 to E4 until the next tick.
                    if (QueuesUtil.getChargeE2QueueSize() > 0) {
                        CalculateVo calculateVo = QueuesUtil.getChargeE2Data();
                        Integer stationId = calculateVo.getStationId();
                        Integer srcId = calculateVo.getSrcId();
                        String beginTime = calculateVo.getBeginTime();
                        Integer unitType = calculateVo.getUnitType();
                        Station currentStation = QueuesUtil.getStationMap(stationId);
                        List<StationHomeRespVo> data = new ArrayList<>(0);
                        data.addAll(calculateVo.getList());
                        System.err.println("获取到查询出来的充电数据 QueuesUtil.getChargeE2QueueSize() -> data.size() : " + data.size());
                        CalculateThreadPoolUtils threadPoolUtils = CalculateThreadPoolUtils.getInstance();
                        threadPoolUtils.executor(new ElecRateCalculateThread(currentStation, earningsCalculateService, data, flag, srcId, beginTime, unitType, QueuesUtil.E2));
                    }

                    // Same steps for the E3 queue, with QueuesUtil.E3 passed as the rate type.
                    if (QueuesUtil.getChargeE3QueueSize() > 0) {
                        CalculateVo calculateVo = QueuesUtil.getChargeE3Data();
                        Integer stationId = calculateVo.getStationId();
                        Integer srcId = calculateVo.getSrcId();
                        String beginTime = calculateVo.getBeginTime();
                        Integer unitType = calculateVo.getUnitType();
                        Station currentStation = QueuesUtil.getStationMap(stationId);
                        List<StationHomeRespVo> data = new ArrayList<>(0);
                        data.addAll(calculateVo.getList());
                        System.err.println("获取到查询出来的充电数据 QueuesUtil.getChargeE3QueueSize() -> data.size() : " + data.size());
                        CalculateThreadPoolUtils threadPoolUtils = CalculateThreadPoolUtils.getInstance();
                        threadPoolUtils.executor(new ElecRateCalculateThread(currentStation, earningsCalculateService, data, flag, srcId, beginTime, unitType, QueuesUtil.E3));
                    }

                    // Same steps for the E4 queue, the last one each tick checks.
                    if (QueuesUtil.getChargeE4QueueSize() > 0) {
                        CalculateVo calculateVo = QueuesUtil.getChargeE4Data();
                        Integer stationId = calculateVo.getStationId();
                        Integer srcId = calculateVo.getSrcId();
                        String beginTime = calculateVo.getBeginTime();
                        Integer unitType = calculateVo.getUnitType();
                        Station currentStation = QueuesUtil.getStationMap(stationId);
                        List<StationHomeRespVo> data = new ArrayList<>(0);
                        data.addAll(calculateVo.getList());
                        System.err.println("获取到查询出来的充电数据 QueuesUtil.getChargeE4QueueSize() -> data.size() : " + data.size());
                        CalculateThreadPoolUtils threadPoolUtils = CalculateThreadPoolUtils.getInstance();
                        threadPoolUtils.executor(new ElecRateCalculateThread(currentStation, earningsCalculateService, data, flag, srcId, beginTime, unitType, QueuesUtil.E4));
                    }
                } catch (Exception e) {
                    // A failing item is logged and dropped, so the schedule goes on.
                    log.error("电价类型充电收益计算任务失败", e);
                }
            }
        }, 3, 3, TimeUnit.SECONDS);
    }

    /** Stops the schedule when the context closes; a new bean starts its own. */
    @PreDestroy
    public void shutdown() {
        scheduledThreadPoolExecutor.shutdown();
    }

}
