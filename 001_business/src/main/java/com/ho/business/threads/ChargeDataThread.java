/*
 * Built with a ready query, the worker waits one second and asks the Feign client for the point
 * table rows in that query's window. If rows come back, it wraps them with the station id, day,
 * meter id and unit type into a CalculateVo placed on QueuesUtil's charge data queue. A null or
 * empty row list queues nothing.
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fetches one day of readings for a meter column and hands them to the charge data queue for
 * calculation.
 *
 * @ClassName ChargeDataThread
 * @Description 获取充电数据并转移
 */
public class ChargeDataThread implements Runnable {
    private static final Logger log = LoggerFactory.getLogger(ChargeDataThread.class);

    private TdFeignClient tdFeignClient;
    private Station station;
    private TdBaseTimeQuery tdBaseTimeQuery;
    private Integer type;
    private String beginTime;
    private Integer unitType;


    public ChargeDataThread(TdBaseTimeQuery tdBaseTimeQuery, TdFeignClient tdFeignClient,
                            Station station, Integer type, String beginTime, Integer unitType) {

        this.tdBaseTimeQuery = tdBaseTimeQuery;
        this.tdFeignClient = tdFeignClient;
        this.station = station;
        this.type = type;
        this.beginTime = beginTime;
        this.unitType = unitType;
    }

    @Override
    public void run() {
        try {
            // The one-second pause runs before every query. An interrupt is only printed: the run
            // carries on, and the thread's interrupt status is left cleared.
            Thread.sleep(1000);
        } catch (Exception e) {
            e.printStackTrace();
        }

        //TDengine 获取结果集
        DataResult<List<StationHomeRespVo>> listDataResult = this.tdFeignClient.queryPointTableList(tdBaseTimeQuery);
        List<StationHomeRespVo> datas = listDataResult.getData();
        System.err.println("ChargeDataThread 开始执行 : " + tdBaseTimeQuery.getCol() + " ----- " + tdBaseTimeQuery.getBeginTime());
        log.info("xwz print ChargeDataThread 开始执行 : stationId:{},srcId:{},col:{},beginTime:{} ", tdBaseTimeQuery.getStationId(),
                tdBaseTimeQuery.getSrcId(), tdBaseTimeQuery.getCol(), tdBaseTimeQuery.getBeginTime());
        if (datas != null && datas.size() > 0) {
            System.err.println("ChargeDataThread -> datas.size : " + datas.size());
            log.info("xwz print ChargeDataThread -> datas.size :{},{}", station.getId(), datas.size());
            CalculateVo chargeData = new CalculateVo();
            chargeData.setStationId(station.getId());
            chargeData.setList(datas);
            chargeData.setBeginTime(beginTime);
            // srcId is taken from the query, so the queued data names the same meter that was
            // queried.
            chargeData.setSrcId(this.tdBaseTimeQuery.getSrcId());
            // unitType goes along so the calculation can scale the readings to the base unit.
            chargeData.setUnitType(this.unitType);

            QueuesUtil.setChargeData(chargeData);

        }

    }

}
