package com.ho.flow.service;

import com.alibaba.fastjson.JSONObject;
import com.ho.common.tools.exception.DataResult;
import com.ho.flow.vo.AlarmConfig;
import com.ho.flow.vo.Event;
import com.ho.flow.vo.req.AlarmConfig.AlarmConfigQueryVo;
import com.ho.flow.vo.req.event.EventAddReq;
import com.ho.flow.vo.resp.StationStatusRespVO;
import com.ho.flow.vo.resp.event.EventTypeAndLevelsReqVO;

import java.util.List;
import java.util.Map;

/**
 * @ClassName FlowOutApiService
 * @Description 告警对外Api
 */
public interface FlowOutApiService {

    /**
     * @param eventAddReq         告警请求入参
     * @param statusMap           状态数据
     * @param alarmConfigMap      告警配置数据
     * @param dynamicAlarmConfigMap  动态告警配置数据
     * @return 匹配到的告警记录
     */
    Map<String, List<Event>> matchEventRecords(EventAddReq eventAddReq, JSONObject statusMap,
                                               Map<String, AlarmConfig> alarmConfigMap,
                                               Map<String, AlarmConfig> dynamicAlarmConfigMap);

    /**
     * 根据查询条件判断设备是否已恢复
     */
    Boolean isRecoveryDevice(AlarmConfigQueryVo alarmConfigQueryReq);

    /**
     * 查询电站状态
     * @param alarmConfigQueryReq 查询条件
     * @return 电站状态
     */
    List<StationStatusRespVO> isNormalStation(AlarmConfigQueryVo alarmConfigQueryReq);

    /**
     * 综合告警评估（设备告警聚合成站告警）api
     * @param eventAddReq 综合告警请求参数
     * @param set 告警配置
     * @param dynamicAlarmConfigSet 动态告警配置
     */
    void polymerizationAlarm(EventAddReq eventAddReq, List<AlarmConfig> set, List<AlarmConfig> dynamicAlarmConfigSet);

    /**
     * 获取未恢复的综合告警
     * @param alarmConfigQueryReq 查询条件
     */
    Event getNotRecovered(AlarmConfigQueryVo alarmConfigQueryReq);

    /**
    * 获取告警数据统计
    * @param alarmConfigQueryReq 查询条件
    */
    EventTypeAndLevelsReqVO getAlarmDataStatistics(AlarmConfigQueryVo alarmConfigQueryReq);

    /**
    * 批量新增综合告警
    * @param alarmPushReqList 告警请求列表
    */
    DataResult addEvents(List<EventAddReq> alarmPushReqList);
}
