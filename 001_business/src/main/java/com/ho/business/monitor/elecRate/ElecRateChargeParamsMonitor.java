/*
 * Turns per-station column groups queued in QueuesUtil into time-series queries and hands each
 * query to an ElecRateChargeDataThread on the EarningsCalProcessThreadPoolUtils singleton. Every
 * second, run() walks the station ids of the four charge rate-type maps (E1 to E4) and calls
 * submitQueriesOrDrop for each one. submitQueries reads that station's list of ModelDeviceColComp
 * groups, removes the station's map entry and builds one TdBaseTimeQuery per group with
 * processParams. Each query spans the whole day of the group's begin time and takes its model name
 * from the first DeviceTypeConfig found for the station's group and the group's device type. The
 * static TdFeignClient goes to every worker with flag 1.
 */
package com.ho.business.monitor.elecRate;

import cn.hutool.core.date.DateTime;
import cn.hutool.core.date.DateUtil;

import com.ho.business.entity.DeviceTypeConfig;
import com.ho.business.entity.ModelDeviceColComp;
import com.ho.business.entity.Station;
import com.ho.business.feignclient.TdFeignClient;
import com.ho.business.service.DeviceTypeConfigService;
import com.ho.business.service.EarningsCalculateService;
import com.ho.business.threads.elecRate.ElecRateChargeDataThread;
import com.ho.business.util.EarningsCalProcessThreadPoolUtils;
import com.ho.business.util.QueuesUtil;
import com.ho.business.vo.req.device.DeviceTypeQuery;
import com.ho.td.api.entity.query.TdBaseTimeQuery;

import java.util.Enumeration;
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
 * 电费收益率监听程序
 */
@Configuration
public class ElecRateChargeParamsMonitor {

    /**
     * Records each station dropped by submitQueriesOrDrop, with its rate type and the exception.
     */
    private static final Logger log = LoggerFactory.getLogger(ElecRateChargeParamsMonitor.class);
    /**
     * Assigned only in run(); shutdown() relies on run() having executed first.
     */
    private ScheduledThreadPoolExecutor scheduledThreadPoolExecutor;

    /**
     * Constant 1, passed unchanged to every ElecRateChargeDataThread as its flag.
     */
    private final static Integer flag = 1;

    /**
     * Static although it is set through an instance setter, so every instance of this class shares
     * the most recently injected client. Workers receive it as a constructor argument.
     */
    private static TdFeignClient tdFeignClient;

    @Autowired
    public void setTdFeignClient(TdFeignClient tdFeignClient) {
        ElecRateChargeParamsMonitor.tdFeignClient = tdFeignClient;
    }

    /**
     * Package-private and set by the setter below; processParams uses it to look up the model name
     * for each group.
     */
    DeviceTypeConfigService deviceTypeConfigService;

    private EarningsCalculateService earningsCalculateService;

    @Autowired
    public void setDeviceTypeConfigService(DeviceTypeConfigService deviceTypeConfigService) {
        this.deviceTypeConfigService = deviceTypeConfigService;
    }

    @Autowired
    public void setEarningsCalculateService(EarningsCalculateService earningsCalculateService) {
        this.earningsCalculateService = earningsCalculateService;
    }

    @PostConstruct
    public void run() {
        // There is one thread, so ticks never overlap. The first tick runs 5 s after startup, then
        // every 1 s. A station that fails is dropped in submitQueriesOrDrop, so the ticks go on.
        scheduledThreadPoolExecutor = new ScheduledThreadPoolExecutor(1);
        // Each tick visits the rate-type maps in the fixed order E1, E2, E3, E4, all on the single
        // scheduler thread.
        scheduledThreadPoolExecutor.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // A null enumeration is treated as no stations for this rate type, and the block
                // is skipped.
                Enumeration<Integer> chargeE1StationIds = QueuesUtil.getChargeE1StationIds();
                if (chargeE1StationIds != null) {
                    // Stations are handled one after another on the scheduler thread, so a slow
                    // DeviceTypeConfig lookup for one station delays the remaining stations and
                    // the next tick.
                    while (chargeE1StationIds.hasMoreElements()) {
                        Integer stationId = chargeE1StationIds.nextElement();
                        submitQueriesOrDrop(stationId, QueuesUtil.E1);
                    }
                }

                Enumeration<Integer> chargeE2StationIds = QueuesUtil.getChargeE2StationIds();
                if (chargeE2StationIds != null) {
                    while (chargeE2StationIds.hasMoreElements()) {
                        Integer stationId = chargeE2StationIds.nextElement();
                        submitQueriesOrDrop(stationId, QueuesUtil.E2);
                    }
                }

                Enumeration<Integer> chargeE3StationIds = QueuesUtil.getChargeE3StationIds();
                if (chargeE3StationIds != null) {
                    while (chargeE3StationIds.hasMoreElements()) {
                        Integer stationId = chargeE3StationIds.nextElement();
                        submitQueriesOrDrop(stationId, QueuesUtil.E3);
                    }
                }

                Enumeration<Integer> chargeE4StationIds = QueuesUtil.getChargeE4StationIds();
                if (chargeE4StationIds != null) {
                    while (chargeE4StationIds.hasMoreElements()) {
                        Integer stationId = chargeE4StationIds.nextElement();
                        submitQueriesOrDrop(stationId, QueuesUtil.E4);
                    }
                }
            }
        }, 5, 1, TimeUnit.SECONDS);
    }

    /** Stops the schedule when the context closes; a new bean starts its own. */
    @PreDestroy
    public void shutdown() {
        scheduledThreadPoolExecutor.shutdown();
    }

    /**
     * Runs submitQueries for one station and rate type. A station whose groups cannot be processed
     * is logged and dropped from that queue, so the other stations and later ticks go on.
     */
    private void submitQueriesOrDrop(Integer stationId, Integer rateType) {
        try {
            submitQueries(stationId, rateType);
        } catch (Exception e) {
            // SLF4J treats the trailing exception as the throwable, so the two placeholders take
            // the station and rate type and the stack trace is logged.
            log.error("电价类型充电参数处理失败, 电站:{}, 电价类型:{}", stationId, rateType, e);
            QueuesUtil.removeColumnMap(true, rateType, stationId);
        }
    }

    private void submitQueries(Integer stationId, Integer rateType) {
        // Stays null when rateType is none of E1 to E4, since the switch has no default, or when
        // the map holds no entry for the station; either way the method returns at once.
        List<List<ModelDeviceColComp>> list = null;
        // rateType must not be null: switching on an Integer unboxes it, and a null value throws
        // NullPointerException, which submitQueriesOrDrop catches.
        switch (rateType) {
            case QueuesUtil.E1:
                list = QueuesUtil.getChargeE1Map(stationId);
                break;
            case QueuesUtil.E2:
                list = QueuesUtil.getChargeE2Map(stationId);
                break;
            case QueuesUtil.E3:
                list = QueuesUtil.getChargeE3Map(stationId);
                break;
            case QueuesUtil.E4:
                list = QueuesUtil.getChargeE4Map(stationId);
                break;
        }
        if (list == null) {
            return;
        }

        // Read once and shared by every group. processParams calls getId() and getGroupId() on it,
        // so a missing station makes the first non-empty group throw, and submitQueriesOrDrop
        // catches that.
        Station currentStation = QueuesUtil.getStationMap(stationId);
        EarningsCalProcessThreadPoolUtils earningsCalProcessThreadPoolUtils = EarningsCalProcessThreadPoolUtils.getInstance();
        for (List<ModelDeviceColComp> modelDeviceColComp : list) {
            // Only the first element of each group is read, for the date, unit type, device type,
            // column and source id. An empty group throws IndexOutOfBoundsException here, before
            // processParams runs.
            String dateStr = modelDeviceColComp.get(0).getBeginTime();
            Integer unitType = modelDeviceColComp.get(0).getUnitType();
            TdBaseTimeQuery tdBaseTimeQuery = processParams(modelDeviceColComp, currentStation, dateStr);
            // The removal comes after processParams. If that call throws, the entry is still
            // present when submitQueriesOrDrop drops the station. A null query still clears the
            // entry. The loop keeps going over the list it already read.
            switch (rateType) {
                case QueuesUtil.E1:
                    QueuesUtil.removeChargeE1Map(stationId);
                    break;
                case QueuesUtil.E2:
                    QueuesUtil.removeChargeE2Map(stationId);
                    break;
                case QueuesUtil.E3:
                    QueuesUtil.removeChargeE3Map(stationId);
                    break;
                case QueuesUtil.E4:
                    QueuesUtil.removeChargeE4Map(stationId);
                    break;
            }
            // A group with no matching device type config gets no worker; the other groups in the
            // list are still processed.
            if (tdBaseTimeQuery == null) {
                continue;
            }
            // dateStr and unitType come from the group's first element, and rateType tells the
            // worker which of the four maps the group came from.
            earningsCalProcessThreadPoolUtils.executor(new ElecRateChargeDataThread(tdBaseTimeQuery, tdFeignClient, currentStation, flag, dateStr, unitType, rateType));
        }
    }

    /**
     * Builds the query for one group. It returns null for a null or empty group, or when no
     * DeviceTypeConfig matches; an unparseable dateStr throws from DateUtil.parse.
     */
    private TdBaseTimeQuery processParams(List<ModelDeviceColComp> modelDeviceColComp, Station currentStation, String dateStr) {
        if (modelDeviceColComp == null || modelDeviceColComp.size() == 0) {
            return null;
        }
        DateTime startTime = null, endTime = null;
        // The window is the whole calendar day of dateStr. A begin time of 14:20 gives
        // 00:00:00.000 through 23:59:59.999 of that day, written by toMsStr with millisecond
        // precision.
        startTime = DateUtil.beginOfDay(DateUtil.parse(dateStr));
        endTime = DateUtil.endOfDay(startTime);
        TdBaseTimeQuery tdBaseTimeQuery = new TdBaseTimeQuery();
        tdBaseTimeQuery.setBeginTime(startTime.toMsStr());
        tdBaseTimeQuery.setEndTime(endTime.toMsStr());
        // The query gets the fixed time value "1m" for every group.
        tdBaseTimeQuery.setTime("1m");
        // Station id and group id come from the station record, not from the group itself.
        tdBaseTimeQuery.setStationId(currentStation.getId());
        tdBaseTimeQuery.setGroupId(currentStation.getGroupId());
        DeviceTypeQuery deviceTypeQuery = new DeviceTypeQuery();
        deviceTypeQuery.setGroupId(currentStation.getGroupId());
        deviceTypeQuery.setDeviceType(modelDeviceColComp.get(0).getDeviceType());
        // Matches on the station's group and the group's device type; when several configs match,
        // only the first one's model name is used.
        List<DeviceTypeConfig> list = deviceTypeConfigService.queryListByCondition(deviceTypeQuery);
        if (list == null || list.size() == 0) {
            return null;
        }
        tdBaseTimeQuery.setModelName(list.get(0).getModelName());
        // The column and source id come from the first element of the group, like the date and
        // device type.
        String deviceCol = modelDeviceColComp.get(0).getDeviceCol();
        tdBaseTimeQuery.setCol(deviceCol);
        tdBaseTimeQuery.setSrcId(modelDeviceColComp.get(0).getSrcId());
        return tdBaseTimeQuery;
    }

}
