/*
 * Exposes the alarm program's evaluation and query services over HTTP under /flow. Each endpoint
 * takes a JSON body, passes it to FlowOutApiService and wraps the answer in DataResult.success, so
 * code 0 comes back whenever the service returns without throwing. addEvents takes a list of
 * EventAddReq and returns no data. The four query endpoints all take AlarmConfigQueryVo and return
 * a Boolean, a list of station statuses, one Event, or event type and level statistics.
 */
package com.ho.flow.controller;

import com.ho.common.tools.exception.DataResult;
import com.ho.flow.service.FlowOutApiService;
import com.ho.flow.vo.Event;
import com.ho.flow.vo.req.AlarmConfig.AlarmConfigQueryVo;
import com.ho.flow.vo.req.event.EventAddReq;
import com.ho.flow.vo.resp.StationStatusRespVO;
import com.ho.flow.vo.resp.event.EventTypeAndLevelsReqVO;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 告警对外接口
 */
@RestController
@RequestMapping("/flow")
public class FlowOutApiController {

    @Autowired
    FlowOutApiService flowOutApiService;

    /**
     * 设备数据告警评估, 异步执行
     */
    @PostMapping("/addEvents")
    public DataResult addEvents(@RequestBody List<EventAddReq> list) {
        // Success is returned as soon as addEvents returns; the reply carries nothing of what the
        // evaluation found.
        flowOutApiService.addEvents(list);
        return DataResult.success();
    }

    @PostMapping("/isRecoveryDevice")
    public DataResult<Boolean> isRecoveryDevice(@RequestBody AlarmConfigQueryVo vo) {
        return DataResult.success(flowOutApiService.isRecoveryDevice(vo));
    }

    @PostMapping("/isNormalStation")
    public DataResult<List<StationStatusRespVO>> isNormalStation(@RequestBody AlarmConfigQueryVo vo) {
        return DataResult.success(flowOutApiService.isNormalStation(vo));
    }

    @PostMapping("/getNotRecovered")
    public DataResult<Event> getNotRecovered(@RequestBody AlarmConfigQueryVo vo) {
        return DataResult.success(flowOutApiService.getNotRecovered(vo));
    }

    @PostMapping("/getAlarmDataStatistics")
    public DataResult<EventTypeAndLevelsReqVO> getAlarmDataStatistics(@RequestBody AlarmConfigQueryVo vo) {
        return DataResult.success(flowOutApiService.getAlarmDataStatistics(vo));
    }
}
