/*
 * Every second it walks the per-station send lists in SendQueueUtil's send map and submits one
 * OneKeySendThread per station to the OneKeyComputationPoolUtils pool. Each thread gets the
 * file-center client and the Redis service along with its list. run starts the one-thread schedule
 * when the bean is built, and shutdown stops it. This class removes nothing from the map, so each
 * station still in it is submitted again on every run.
 */
package com.ho.business.monitor;

import com.ho.business.entity.OrderIssuedReqVO;
import com.ho.business.feignclient.FileCenterFeignClient;
import com.ho.business.threads.OneKeySendThread;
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
 * @Title : OneKeySendMonitor.java
 */
@Configuration
public class OneKeySendMonitor {


    private static final Logger log = LoggerFactory.getLogger(OneKeySendMonitor.class);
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
                Map<Integer, List<OrderIssuedReqVO>> sendMap = SendQueueUtil.getSendMap();
                if (sendMap == null) {
                    return;
                }
                Set<Integer> keySet = sendMap.keySet();
                Iterator<Integer> it = keySet.iterator();
                if (sendMap != null && sendMap.size() > 0) {
                    while (it.hasNext()) {
                        // Keys here are Integer station ids, while OneKeyControlMonitor keys its
                        // map by string.
                        Integer stationId = it.next();
                        List<OrderIssuedReqVO> orderIssuedReqVOS = sendMap.get(stationId);
                        OneKeyComputationPoolUtils threadPoolUtils = OneKeyComputationPoolUtils.getInstance();
                        // The work runs on the pool shared with the control monitor, so this
                        // thread only dispatches. A station whose earlier thread is still busy is
                        // submitted again anyway.
                        threadPoolUtils.executor(new OneKeySendThread(fileCenterFeignClient, orderIssuedReqVOS, stationId, redisService));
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
