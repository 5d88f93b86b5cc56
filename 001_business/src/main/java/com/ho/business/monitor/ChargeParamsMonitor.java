/*
 * Turns the charge parameter groups queued per station in QueuesUtil into time-series queries and
 * dispatches each query to a ChargeDataThread on the EarningsCalProcessThreadPoolUtils pool. Every
 * second the schedule walks the station ids that QueuesUtil reports. For each station,
 * submitQueries reads that station's groups, builds one TdBaseTimeQuery per group through
 * processParams and clears the station's entry from the charge map. processParams fills a
 * whole-day window around the group's begin time, a one-minute interval and the model name looked
 * up through DeviceTypeConfigService. The Feign client each thread uses is held in a static field.
 */
package com.ho.business.monitor;

import cn.hutool.core.date.DateTime;
import cn.hutool.core.date.DateUtil;

import com.ho.business.entity.DeviceTypeConfig;
import com.ho.business.entity.ModelDeviceColComp;
import com.ho.business.entity.Station;
import com.ho.business.feignclient.TdFeignClient;
import com.ho.business.service.DeviceTypeConfigService;
import com.ho.business.service.EarningsCalculateService;
import com.ho.business.threads.ChargeDataThread;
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
 * @Title : ChargeParamsMonitor.java
 */
@Configuration
public class ChargeParamsMonitor {


    private static final Logger log = LoggerFactory.getLogger(ChargeParamsMonitor.class);
    private ScheduledThreadPoolExecutor scheduledThreadPoolExecutor;

    /**
     * Passed as 1 to every ChargeDataThread built here; DischargeParamsMonitor passes 2 to its own
     * threads.
     */
    private final static Integer flag = 1;


    /**
     * Static, so every instance shares the client last injected through setTdFeignClient.
     */
    private static TdFeignClient tdFeignClient;
    /**
     * Used only by processParams, to find the model name for a group's device type within the
     * station's group.
     */
    DeviceTypeConfigService deviceTypeConfigService;
    private EarningsCalculateService earningsCalculateService;

    @Autowired
    public void setTdFeignClient(TdFeignClient tdFeignClient) {
        ChargeParamsMonitor.tdFeignClient = tdFeignClient;
    }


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
        // One thread runs this schedule, so runs never overlap.
        scheduledThreadPoolExecutor = new ScheduledThreadPoolExecutor(1);
        // The first run comes 5 s after start and then one every second, on a single thread.
        scheduledThreadPoolExecutor.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                //遍历
                Enumeration<Integer> stationIds = QueuesUtil.getChargeStationIds();
                // With no enumeration of station ids there is nothing to do on this run.
                if (stationIds == null) {
                    return;
                }
                while (stationIds.hasMoreElements()) {
                    Integer stationId = stationIds.nextElement();
                    // A station whose parameters cannot be processed is logged and dropped, so the
                    // other stations and later runs go on.
                    try {
                        submitQueries(stationId);
                    } catch (Exception e) {
                        log.error("充电参数处理失败, 电站:{}", stationId, e);
                        QueuesUtil.removeChargeMap(stationId);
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

    //处理
    private void submitQueries(Integer stationId) {
        // Each inner list is one group. Only its first element supplies the begin time, unit type,
        // device type, column and source id.
        List<List<ModelDeviceColComp>> modelDeviceColComps = QueuesUtil.getChargeMap(stationId);
        Station station = QueuesUtil.getStationMap(stationId);
        EarningsCalProcessThreadPoolUtils earningsCalProcessThreadPoolUtils = EarningsCalProcessThreadPoolUtils.getInstance();
        for (List<ModelDeviceColComp> modelDeviceColComp : modelDeviceColComps) {
            String beginTime = modelDeviceColComp.get(0).getBeginTime();
            Integer unitType = modelDeviceColComp.get(0).getUnitType();
            //运转模型拼装参数
            TdBaseTimeQuery tdBaseTimeQuery = processParams(modelDeviceColComp, station, beginTime);
            // The station's entry is removed on every pass after processParams, so the groups
            // already read still finish in this loop, while later runs only see groups queued
            // after the removal. If processParams throws, the catch in run removes the entry
            // instead.
            QueuesUtil.removeChargeMap(stationId);
            // A group with no matching device type config yields null and is skipped without a
            // query.
            if (tdBaseTimeQuery == null) {
                continue;
            }
            //放到线程池中进行处理
            earningsCalProcessThreadPoolUtils.executor(new ChargeDataThread(tdBaseTimeQuery, tdFeignClient, station, flag,beginTime,unitType));
        }
    }


    /**
     * 获取对应参数  拼装返回需要查询的tdBaseTimeQuery对象
     *
     * @param modelDeviceColComp
     * @param station
     * @param dateStr
     */
    private TdBaseTimeQuery processParams(List<ModelDeviceColComp> modelDeviceColComp, Station station, String dateStr) {
        if (modelDeviceColComp == null || modelDeviceColComp.size() == 0) {
            return null;
        }
        DateTime beginTime = null;
        DateTime endTime = null;
        // The window covers the whole day of the group's begin time. A begin time at 14:25 gives
        // 00:00:00.000 to 23:59:59.999 of that day, and both ends are written with milliseconds.
        beginTime = DateUtil.beginOfDay(DateUtil.parse(dateStr));
        endTime = DateUtil.endOfDay(beginTime);
        TdBaseTimeQuery tdBaseQuery = new TdBaseTimeQuery();
        tdBaseQuery.setBeginTime(beginTime.toMsStr());
        tdBaseQuery.setEndTime(endTime.toMsStr());
        tdBaseQuery.setTime("1m");//默认间隔时间为1分钟
        tdBaseQuery.setStationId(station.getId());
        tdBaseQuery.setGroupId(station.getGroupId());

        //获取modelName
        DeviceTypeQuery deviceTypeQuery = new DeviceTypeQuery();
        deviceTypeQuery.setGroupId(station.getGroupId());
        deviceTypeQuery.setDeviceType(modelDeviceColComp.get(0).getDeviceType());
        List<DeviceTypeConfig> deviceTypeConfigs = deviceTypeConfigService.queryListByCondition(deviceTypeQuery);
        if (deviceTypeConfigs == null || deviceTypeConfigs.size() == 0) {
            return null;
        }

        // When several configs match, the model name is taken from the first one.
        tdBaseQuery.setModelName(deviceTypeConfigs.get(0).getModelName());

        String deviceCol = modelDeviceColComp.get(0).getDeviceCol();
        tdBaseQuery.setCol(deviceCol);
        tdBaseQuery.setSrcId(modelDeviceColComp.get(0).getSrcId());
        return tdBaseQuery;
    }


}
