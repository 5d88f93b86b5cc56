/*
 * REST entry points for one-key jobs. Each handler only schedules or records work and returns
 * success at once, before anything has run. Recomputation is submitted to the single-worker
 * one-key pool. Send and control orders are parked per station in SendQueueUtil.
 */
package com.ho.business.controller;

import com.ho.business.entity.OrderIssuedReqVO;
import com.ho.business.mapper.StationMapper;
import com.ho.business.service.EarningsCalculateService;
import com.ho.business.threads.OneKeyComputationThread;
import com.ho.business.util.OneKeyComputationPoolUtils;
import com.ho.business.util.SendQueueUtil;
import com.ho.business.vo.OneKeyComputationVo;
import com.ho.common.tools.exception.DataResult;
import com.ho.common.tools.service.RedisService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 一键重新计算收益、一键下发、一键控制
 */
@RestController
@RequestMapping("/oneKey")
public class OneKeyController {

    @Autowired
    EarningsCalculateService earningsCalculateService;
    @Autowired
    RedisService redisService;
    @Autowired
    StationMapper stationMapper;

    /**
     * 重新计算电站在所给日期的收益, 进度见 Redis hash oneKeyProgress
     */
    @PostMapping("/computation")
    public DataResult computation(@RequestBody OneKeyComputationVo vo) {
        // Replaces any stations sent by the client with the one row looked up for stationId; an
        // unknown id gives a list holding null.
        vo.setStations(Collections.singletonList(stationMapper.selectById(vo.getStationId())));
        // Runs behind any earlier one-key job, because that pool has one worker; the service and
        // Redis client passed here are used from the pool thread.
        OneKeyComputationPoolUtils.getInstance().executor(new OneKeyComputationThread(earningsCalculateService, vo, vo.getDates(), redisService));
        return DataResult.success();
    }

    /**
     * 一键下发, 结果见 Redis hash send_progress
     */
    @PostMapping("/send")
    public DataResult send(@RequestParam Integer stationId, @RequestBody List<OrderIssuedReqVO> orders) {
        // Copied into a new ArrayList so the stored list is mutable and apart from the request
        // body; a second call for the same station replaces its pending list.
        SendQueueUtil.setSendMap(stationId, new ArrayList<>(orders));
        return DataResult.success();
    }

    /**
     * 一键控制, 结果见 Redis send_progress_control:&lt;stationId&gt;
     */
    @PostMapping("/control")
    public DataResult control(@RequestParam Integer stationId, @RequestBody List<OrderIssuedReqVO> orders) {
        // Keyed by the String form of the id, while send keys by Integer, so the two maps never
        // share keys.
        SendQueueUtil.setControlMap(String.valueOf(stationId), new ArrayList<>(orders));
        return DataResult.success();
    }
}
