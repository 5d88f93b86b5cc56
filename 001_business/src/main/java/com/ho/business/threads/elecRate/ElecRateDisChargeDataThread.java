/*
 * Retrieves a station's point readings for one query window and queues them for discharge-side
 * rate calculation. run() pauses for one second and then calls the TD Feign client with the stored
 * query. When rows are returned, it bundles them into a CalculateVo with the station id, begin
 * time, unit type and the query's source id, which are the same inputs the calculate threads take.
 * The bundle is placed on the discharge queue for E1, E2, E3 or E4, whichever matches rateType.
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

public class ElecRateDisChargeDataThread implements Runnable{

    private static final Logger log = LoggerFactory.getLogger(ElecRateDisChargeDataThread.class);

    private TdFeignClient tdFeignClient;
    private Station station;
    private TdBaseTimeQuery tdBaseTimeQuery;
    private Integer type;
    private String beginTime;
    private Integer unitType;
    private Integer rateType;


    public ElecRateDisChargeDataThread(TdBaseTimeQuery tdBaseTimeQuery, TdFeignClient tdFeignClient, Station station,Integer type,String beginTime,Integer unitType,Integer rateType){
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
            // An interrupted or failed sleep is only printed, and execution continues to the
            // query.
            Thread.sleep(1000);
        }catch (Exception e){
            e.printStackTrace();
        }
        DataResult<List<StationHomeRespVo>> listDataResult = tdFeignClient.queryPointTableList(tdBaseTimeQuery);
        List<StationHomeRespVo> datas = listDataResult.getData();
        System.err.println("DisChargeDataThread 开始执行 : " + tdBaseTimeQuery.getCol()  + " ----- " + tdBaseTimeQuery.getBeginTime());
        // A null or empty result means nothing is queued.
        if(datas!=null&&datas.size()>0){
            System.err.println("DisChargeDataThread -> datas.size : " + datas.size());
            CalculateVo disChargeData = new CalculateVo();
            disChargeData.setStationId(station.getId());
            disChargeData.setList(datas);
            disChargeData.setBeginTime(beginTime);
            disChargeData.setUnitType(unitType);
            // srcId comes from the query object rather than from a constructor argument.
            disChargeData.setSrcId(tdBaseTimeQuery.getSrcId());
            // A rateType outside E1 to E4 discards the fetched readings without queueing them.
            switch(rateType){
                case QueuesUtil.E1:
                    QueuesUtil.setDisChargeE1Data(disChargeData);
                    break;
                case QueuesUtil.E2:
                    QueuesUtil.setDisChargeE2Data(disChargeData);
                    break;
                case QueuesUtil.E3:
                    QueuesUtil.setDisChargeE3Data(disChargeData);
                    break;
                case QueuesUtil.E4:
                    QueuesUtil.setDisChargeE4Data(disChargeData);
                    break;
            }
        }
    }
}
