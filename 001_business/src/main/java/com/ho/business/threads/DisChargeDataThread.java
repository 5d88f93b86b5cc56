/*
 * Runs one time-series point query for a station after a one-second pause and, when rows come
 * back, wraps them with the station id, source id, begin time and unit type into a CalculateVo
 * placed on the discharge queue in QueuesUtil. Nothing is queued when the query returns no rows.
 */
package com.ho.business.threads;

import com.ho.business.entity.Station;
import com.ho.business.feignclient.TdFeignClient;
import com.ho.business.util.QueuesUtil;
import com.ho.business.vo.CalculateVo;
import com.ho.common.tools.exception.DataResult;
import com.ho.common.tools.vo.req.StationHomeRespVo;
import com.ho.td.api.entity.query.TdBaseTimeQuery;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

/**
 * 放电通道的数据
 * DisChargeDataThread
 */
@Slf4j
public class DisChargeDataThread implements Runnable{

    private TdFeignClient tdFeignClient;
    private Station station;
    private TdBaseTimeQuery tdBaseTimeQuery;
    private Integer type;
    private String beginTime;
    private Integer unitType;

    public DisChargeDataThread(TdBaseTimeQuery tdBaseTimeQuery, TdFeignClient tdFeignClient, Station station, Integer type, String beginTime, Integer unitType){
        this.tdBaseTimeQuery = tdBaseTimeQuery;
        this.tdFeignClient = tdFeignClient;
        this.station = station;
        this.type = type;
        this.beginTime = beginTime;
        this.unitType = unitType;
    }

    @Override
    public void run() {
        // The pause comes before the query; an interrupted sleep is only printed, and the query
        // still runs.
        try {
            //睡一秒
            Thread.sleep(1000);
        }catch (Exception e){
            e.printStackTrace();
        }

        //查询测点数据
        DataResult<List<StationHomeRespVo>> listDataResult = tdFeignClient.queryPointTableList(tdBaseTimeQuery);
        List<StationHomeRespVo> datas = listDataResult.getData();
        System.err.println("DisChargeDataThread 开始执行 : " + tdBaseTimeQuery.getCol() + " ----- " + tdBaseTimeQuery.getBeginTime());

        log.info("tqm print DisChargeDataThread 开始执行 : stationId:{},srcId:{},col:{},beginTime:{} ",tdBaseTimeQuery.getStationId(),tdBaseTimeQuery.getSrcId(),tdBaseTimeQuery.getCol(),tdBaseTimeQuery.getBeginTime());

        // A null or empty list ends the run here with nothing queued.
        if(null != datas && datas.size() > 0){
            System.err.println("DisChargeDataThread -> datas.size : " + datas.size());
            log.info("tqm print DisChargeDataThread -> datas.size :{},{}",station.getId(),datas.size());

            // The station id comes from the station, while srcId comes from the query and
            // beginTime from the constructor argument, not from the query's own begin time.
            CalculateVo disChargeData = new CalculateVo();
            disChargeData.setStationId(station.getId());
            disChargeData.setList(datas);
            disChargeData.setBeginTime(beginTime);
            disChargeData.setUnitType(unitType);
            disChargeData.setSrcId(tdBaseTimeQuery.getSrcId());
            QueuesUtil.setDisChargeData(disChargeData);
        }
    }
}
