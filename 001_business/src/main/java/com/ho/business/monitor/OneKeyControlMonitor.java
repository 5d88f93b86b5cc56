/*
 * Every second it walks the per-station control lists in SendQueueUtil's control map and submits
 * one OneKeyControlThread per station to the OneKeyComputationPoolUtils pool. Each thread gets the
 * file-center client and the Redis service along with its list. run starts the one-thread schedule
 * when the bean is built, and shutdown stops it. This class removes nothing from the map, so each
 * station still in it is submitted again on every run.
 */
package com.ho.business.monitor;

import com.ho.business.entity.OrderIssuedReqVO;
import com.ho.business.feignclient.FileCenterFeignClient;
import com.ho.business.threads.OneKeyControlThread;
import com.ho.business.util.OneKeyComputationPoolUtils;
import com.ho.business.util.SendQueueUtil;
import com.ho.common.tools.service.RedisService;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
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
 * @Title : OneKeyControlMonitor.java
 * @Description :一键控制
 */
@Configuration
public class OneKeyControlMonitor {


    private static final Logger log = LoggerFactory.getLogger(OneKeyControlMonitor.class);
    private ScheduledThreadPoolExecutor scheduledThreadPoolExecutor;

    private FileCenterFeignClient fileCenterFeignClient;
    private RedisService redisService;

    @Autowired
    public void setFileCenterFeignClient(FileCenterFeignClient fileCenterFeignClient) {
        this.fileCenterFeignClient = fileCenterFeignClient;
    }

    @Autowired
    public void setRedisService(RedisService redisService) {
        this.redisService = redisService;
    }

    @PostConstruct
    public void run() {
        scheduledThreadPoolExecutor = new ScheduledThreadPoolExecutor(1);
        // The first run comes 5 s after start and then one every second. Nothing in run catches
        // exceptions, and ScheduledThreadPoolExecutor cancels all later runs once one run throws.
        scheduledThreadPoolExecutor.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                Map<String, List<OrderIssuedReqVO>> controlMap = SendQueueUtil.getControlMap();
                if (controlMap == null) {
                    return;
                }
                Set<String> keySet = controlMap.keySet();
                Iterator<String> it = keySet.iterator();
                if (controlMap != null && (controlMap.size() > 0)) {
                    while (it.hasNext()) {
                        // Keys here are station ids held as strings; OneKeySendMonitor keys its
                        // map by Integer.
                        String stationId = it.next();
                        List<OrderIssuedReqVO> orderIssuedReqVOS = controlMap.get(stationId);
                        OneKeyComputationPoolUtils threadPoolUtils = OneKeyComputationPoolUtils.getInstance();
                        // The work runs on the pool, so the scheduler thread only dispatches. A
                        // station whose earlier thread is still busy is submitted again anyway.
                        threadPoolUtils.executor(new OneKeyControlThread(fileCenterFeignClient, orderIssuedReqVOS, stationId, redisService));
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


}
