/*
 * Fetches a station's point readings for one query window and queues them for charge-side rate
 * calculation. run() waits one second and calls the TD Feign client with the stored query. If any
 * rows come back, it wraps them in a CalculateVo with the station id, begin time, the query's
 * source id and the unit type, which are the inputs the calculate threads take. That object goes
 * to whichever of the charge queues E1 to E4 in QueuesUtil matches rateType.
 */
package com.ho.business.threads.elecRate;

import com.ho.business.entity.Station;
import com.ho.business.feignclient.TdFeignClient;
import com.ho.business.util.QueuesUtil;
import com.ho.business.vo.CalculateVo;
import com.ho.common.tools.exception.DataResult;
import com.ho.common.tools.vo.req.StationHomeRespVo;
import com.ho.td.api.entity.query.TdBaseTimeQuery;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ElecRateChargeDataThread implements Runnable{


    private static final Logger log = LoggerFactory.getLogger(ElecRateChargeDataThread.class);


    private TdFeignClient tdFeignClient;
    private Station station;
    private TdBaseTimeQuery tdBaseTimeQuery;
    private Integer type;
    private String beginTime;
    private Integer unitType;
    private Integer rateType;

    public ElecRateChargeDataThread(TdBaseTimeQuery tdBaseTimeQuery, TdFeignClient tdFeignClient, Station station, Integer type,String beginTime,Integer unitType,Integer rateType){
        this.tdBaseTimeQuery =tdBaseTimeQuery;
        this.tdFeignClient = tdFeignClient;
        this.station = station;
        this.type = type;
        this.beginTime = beginTime;
        this.unitType = unitType;
        this.rateType = rateType;
    }

    @Override
    public void run(){
        try {
            // If the sleep is interrupted or fails, the exception is only printed and the query
            // still runs.
            Thread.sleep(1000);
        }catch (Exception e){
            e.printStackTrace();
        }
        DataResult<List<StationHomeRespVo>> listDataResult = tdFeignClient.queryPointTableList(tdBaseTimeQuery);
        List<StationHomeRespVo> datas = listDataResult.getData();
        System.err.println("ChargeDataThread 开始执行 : " + tdBaseTimeQuery.getCol()  + " ----- " + tdBaseTimeQuery.getBeginTime());
        // Nothing is queued when the result data is null or empty.
        if(datas!=null&&datas.size()>0){
            System.err.println("ChargeDataThread -> datas.size : " + datas.size());
            CalculateVo chargeData = new CalculateVo();
            chargeData.setStationId(station.getId());
            chargeData.setList(datas);
            chargeData.setBeginTime(beginTime);
            // srcId is taken from the query object, not from a constructor argument.
            chargeData.setSrcId(tdBaseTimeQuery.getSrcId());
            chargeData.setUnitType(unitType);
            // A rateType that matches none of E1 to E4 drops the fetched data without queueing it.
            switch(rateType){
                case QueuesUtil.E1:
                    QueuesUtil.setChargeE1Data(chargeData);
                    break;
                case QueuesUtil.E2:
                    QueuesUtil.setChargeE2Data(chargeData);
                    break;
                case QueuesUtil.E3:
                    QueuesUtil.setChargeE3Data(chargeData);
                    break;
                case QueuesUtil.E4:
                    QueuesUtil.setChargeE4Data(chargeData);
                    break;
            }
        }
    }
}
