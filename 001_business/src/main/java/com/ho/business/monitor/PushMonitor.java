/*
 * Collects earnings rows from QueuesUtil's push queue into batches and stores each batch through
 * EarningsCalculateService.insertBatch. A one-second schedule calls processParams only when the
 * queue count is above zero. processParams then polls once a second until one empty poll follows
 * data, two polls in a row come back empty at the start, or 500 rows are held. On failure the
 * gathered rows go back to the queue.
 */
package com.ho.business.monitor;

import com.ho.business.entity.EarningsCalculate;
import com.ho.business.service.EarningsCalculateService;
import com.ho.business.util.QueuesUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;

/**
 * @Title : PushMonitor.java
 * @Description :推送收益计算数据监控器
 */
@Configuration
public class PushMonitor {

    private static final Logger log = LoggerFactory.getLogger(PushMonitor.class);
    private EarningsCalculateService earningsCalculateService;
    /**
     * Static, so all instances share this one thread. processParams sleeps at least 2 s per call,
     * so later runs wait for it rather than overlapping.
     */
    private static final ScheduledThreadPoolExecutor scheduledThreadPoolExecutor = new ScheduledThreadPoolExecutor(1);

    @Autowired
    public void setEarningsCalculateService(EarningsCalculateService earningsCalculateService) {
        this.earningsCalculateService = earningsCalculateService;
    }

    //项目启动时加载
    @PostConstruct
    public void run() {
        scheduledThreadPoolExecutor.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (QueuesUtil.getQueueCount() > 0) {
                    processParams();
                }
            }
        }, 1, 1, TimeUnit.SECONDS);
    }

    private void processParams() {
        int count = 0;
        List<EarningsCalculate> datas = new ArrayList<>();
        try {
            // Each non-empty poll resets count, and count reaches 2 after one empty poll that
            // follows data. For example, polls giving 200, 200 and then nothing store 400 rows
            // after about 3 s. The 500 cap is checked before adding, so a batch can pass it: 480
            // rows held plus 100 polled gives 580.
            while (count < 2 && datas.size() < 500) {
                // An interrupt during this sleep lands in the catch, which puts back the rows
                // gathered so far.
                Thread.sleep(1000);
                List<EarningsCalculate> pushQueue = QueuesUtil.getPushQueue();
                if (pushQueue != null && pushQueue.size() > 0 && datas.size()<500 && count<2) {
                    datas.addAll(pushQueue);
                    count  = 0;
                }
                count++;
            }
            //开始入库
            int i = earningsCalculateService.insertBatch(datas);
            System.err.println("修改的行数:"+i);
            log.info("jdo print 收益计算修改的行数：{}",i);
        } catch (Exception e) {
            e.printStackTrace();
            // The rows taken from the push queue go back to it, so a later run stores them.
            QueuesUtil.setPushQueue(datas);
        }
    }


}
