/*
 * Every second the scheduled task reads the four discharge station-id queues of QueuesUtil in the
 * order E1, E2, E3, E4. For each station it turns each queued group of meter columns into a
 * one-day query. Each query is built from the group's first entry and from the device-type config
 * of the station's group. It is then handed to the EarningsCalProcessThreadPoolUtils pool as an
 * ElecRateDisChargeDataThread that carries discharge flag 2 and the rate type. The station's entry
 * in that rate type's map is removed while its groups are processed, so a later tick only sees
 * stations queued again. The Feign client is held in a static field set through an instance setter
 * and is passed to every worker.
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
import com.ho.business.threads.elecRate.ElecRateDisChargeDataThread;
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
 * @ClassName ElecRateDischargeParamsMonitor
 */
@Configuration
public class ElecRateDischargeParamsMonitor {
    private static final Logger log = LoggerFactory.getLogger(ElecRateDischargeParamsMonitor.class);
    /**
     * Created in run and stopped in shutdown; shutdown relies on the PostConstruct run having
     * built it first.
     */
    private ScheduledThreadPoolExecutor scheduledThreadPoolExecutor;
    //放电标记
    private static final Integer flag = 2;
    /**
     * Static, so every instance and every worker shares whichever client was injected last through
     * setTdFeignClient.
     */
    private static TdFeignClient tdFeignClient;

    /**
     * Read only by processParams, which asks it for the model name that belongs to a device type.
     */
    DeviceTypeConfigService deviceTypeConfigService;
    private EarningsCalculateService earningsCalculateService;

    @Autowired
    public void setTdFeignClient(TdFeignClient tdFeignClient) {
        ElecRateDischargeParamsMonitor.tdFeignClient = tdFeignClient;
    }

    @Autowired
    public void setDeviceTypeConfigService(DeviceTypeConfigService deviceTypeConfigService) {
        this.deviceTypeConfigService = deviceTypeConfigService;
    }

    @Autowired
    public void setEarningsCalculateService(EarningsCalculateService earningsCalculateService) {
        this.earningsCalculateService = earningsCalculateService;
    }

    /**
     * Starts at bean initialisation. A single scheduler thread runs the scan 5 s after startup and
     * then every second. Fixed-rate runs never overlap: a slow run only delays the next one. A
     * station that fails is dropped in submitQueriesOrDrop, so the runs go on.
     */
    @PostConstruct
    public void run() {
        scheduledThreadPoolExecutor = new ScheduledThreadPoolExecutor(1);

        // TimerTask serves only as a Runnable here. Under scheduleAtFixedRate an exception
        // escaping run would suppress every later execution, which is why each station goes
        // through submitQueriesOrDrop rather than submitQueries directly.
        scheduledThreadPoolExecutor.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                //1. 获取放电电表 queues
                Enumeration<Integer> ids1 = QueuesUtil.getDischargeE1StationIds();
                // A null enumeration is treated like an empty queue for this rate type.
                if (ids1 != null) {
                    while (ids1.hasMoreElements()) {
                        Integer stationId = ids1.nextElement();
                        // The rate type passed here selects which map submitQueries reads and
                        // clears for this station.
                        submitQueriesOrDrop(stationId, QueuesUtil.E1);
                    }
                }

                //2. 获取放电电表 queues
                Enumeration<Integer> ids2 = QueuesUtil.getDischargeE2StationIds();
                if (ids2 != null) {
                    while (ids2.hasMoreElements()) {
                        Integer stationId = ids2.nextElement();
                        submitQueriesOrDrop(stationId, QueuesUtil.E2);
                    }
                }

                //3. 获取放电电表 queues
                Enumeration<Integer> ids3 = QueuesUtil.getDischargeE3StationIds();
                if (ids3 != null) {
                    while (ids3.hasMoreElements()) {
                        Integer stationId = ids3.nextElement();
                        submitQueriesOrDrop(stationId, QueuesUtil.E3);
                    }
                }

                //4. 获取放电电表 queues
                Enumeration<Integer> ids4 = QueuesUtil.getDischargeE4StationIds();
                if (ids4 != null) {
                    while (ids4.hasMoreElements()) {
                        Integer stationId = ids4.nextElement();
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
            log.error("电价类型放电参数处理失败, 电站:{}, 电价类型:{}", stationId, rateType, e);
            // Takes the station off the column map for this rate type, so the next tick does not
            // run into the same failure; the first argument is passed as false as it stands.
            QueuesUtil.removeColumnMap(false, rateType, stationId);
        }
    }

    private void submitQueries(Integer stationId, Integer rateType) {
        // Stays null when rateType matches none of the four cases; the loop below then throws, and
        // submitQueriesOrDrop drops the station.
        List<List<ModelDeviceColComp>> modelDeviceColComps = null;
        switch (rateType) {
            case QueuesUtil.E1:
                modelDeviceColComps = QueuesUtil.getDischargeE1Map(stationId);
                break;

            case QueuesUtil.E2:
                modelDeviceColComps = QueuesUtil.getDischargeE2Map(stationId);
                break;

            case QueuesUtil.E3:
                modelDeviceColComps = QueuesUtil.getDischargeE3Map(stationId);
                break;

            case QueuesUtil.E4:
                modelDeviceColComps = QueuesUtil.getDischargeE4Map(stationId);
                break;
        }

        // The station from the shared map supplies the id and group id for the query and is handed
        // on to each worker.
        Station station = QueuesUtil.getStationMap(stationId);
        EarningsCalProcessThreadPoolUtils earningsCalProcessThreadPoolUtils = EarningsCalProcessThreadPoolUtils.getInstance();

        for (List<ModelDeviceColComp> modelDeviceColComp : modelDeviceColComps) {

            // Every group is read through its first entry only. An empty group makes get(0) throw
            // here, before processParams checks for emptiness, so the whole station ends up in the
            // catch of submitQueriesOrDrop.
            String beginTime = modelDeviceColComp.get(0).getBeginTime();
            Integer unitType = modelDeviceColComp.get(0).getUnitType();

            TdBaseTimeQuery tdBaseTimeQuery = processParams(modelDeviceColComp, station, beginTime);

            // The station's map entry is removed on every group pass and before the null check, so
            // a group whose query cannot be built is not retried on the next tick either.
            switch (rateType) {
                case QueuesUtil.E1:
                    QueuesUtil.removeDischargeE1Map(stationId);
                    break;

                case QueuesUtil.E2:
                    QueuesUtil.removeDischargeE2Map(stationId);
                    break;

                case QueuesUtil.E3:
                    QueuesUtil.removeDischargeE3Map(stationId);
                    break;

                case QueuesUtil.E4:
                    QueuesUtil.removeDischargeE4Map(stationId);
                    break;
            }
            // processParams returns null for an empty group, or when no device type config exists
            // for the station's group.
            if (tdBaseTimeQuery == null) {
                continue;
            }
            // Flag 2 marks discharge. beginTime and unitType travel with the worker so the
            // downstream calculation uses this group's day and meter unit.
            earningsCalProcessThreadPoolUtils.executor(new ElecRateDisChargeDataThread(tdBaseTimeQuery, tdFeignClient, station, flag, beginTime, unitType, rateType));
        }
    }

    /*
     * @Description:  拼接td 参数
     * @Param: [modelDeviceColComp, station, dateStr]
     */
    private TdBaseTimeQuery processParams(List<ModelDeviceColComp> modelDeviceColComp, Station station, String dateStr) {

        // Returning null instead of a query makes submitQueries skip the group.
        if (modelDeviceColComp == null || modelDeviceColComp.size() == 0) {
            return null;
        }

        DateTime beginTime = null;
        DateTime endTime = null;

        // The query always spans one whole day: dateStr is parsed and clipped to 00:00:00.000, and
        // the end is 23:59:59.999 of that same day, whatever time of day dateStr carried.
        beginTime = DateUtil.beginOfDay(DateUtil.parse(dateStr));
        endTime = DateUtil.endOfDay(beginTime);

        TdBaseTimeQuery tdBaseQuery = new TdBaseTimeQuery();
        // toMsStr writes both bounds with millisecond precision, so the end bound ends in
        // 23:59:59.999.
        tdBaseQuery.setBeginTime(beginTime.toMsStr());
        tdBaseQuery.setEndTime(endTime.toMsStr());
        // Every group's query is sent with the same "1m" time setting.
        tdBaseQuery.setTime("1m");
        tdBaseQuery.setStationId(station.getId());
        tdBaseQuery.setGroupId(station.getGroupId());

        DeviceTypeQuery deviceTypeQuery = new DeviceTypeQuery();
        deviceTypeQuery.setGroupId(station.getGroupId());
        // Only the first entry's device type is looked up, and the first config returned supplies
        // the model name.
        deviceTypeQuery.setDeviceType(modelDeviceColComp.get(0).getDeviceType());
        List<DeviceTypeConfig> deviceTypeConfigs = deviceTypeConfigService.queryListByCondition(deviceTypeQuery);

        if (deviceTypeConfigs == null || deviceTypeConfigs.size() == 0) {
            return null;
        }

        tdBaseQuery.setModelName(deviceTypeConfigs.get(0).getModelName());
        String deviceCol = modelDeviceColComp.get(0).getDeviceCol();
        tdBaseQuery.setCol(deviceCol);
        // The column and srcId also come from the first entry, so the other entries of a group do
        // not change the query.
        tdBaseQuery.setSrcId(modelDeviceColComp.get(0).getSrcId());

        return tdBaseQuery;
    }

}
