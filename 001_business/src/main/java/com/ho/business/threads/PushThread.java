package com.ho.business.threads;

import com.ho.business.entity.EarningsCalculate;
import com.ho.business.service.EarningsCalculateService;
import com.ho.business.util.QueuesUtil;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class PushThread implements Runnable {

    private EarningsCalculateService earningsCalculateService;
    private List<EarningsCalculate> datas;

    public PushThread(EarningsCalculateService earningsCalculateService,  List<EarningsCalculate> datas) {
        this.earningsCalculateService = earningsCalculateService;
        this.datas = datas;
    }

    /**
     * A null or empty list does nothing. An insert failure is printed and the batch is handed to
     * the push queue, and the two-second pause follows only a successful insert.
     */
    @Override
    public void run() {
        if(datas != null && datas.size() != 0){
            //批量保存收益数据
            try {
                 earningsCalculateService.insertBatch(datas);
                 //睡两秒
                Thread.sleep(2000);
            } catch (Exception e) {
                e.printStackTrace();
                // A failed insert hands the batch to the push queue, where PushMonitor stores it.
                if (!(e instanceof InterruptedException)) {
                    QueuesUtil.setPushQueue(datas);
                }
            }
        }
    }
}
