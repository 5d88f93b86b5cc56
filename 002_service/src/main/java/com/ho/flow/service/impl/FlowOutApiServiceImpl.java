/*
 * Turns device data reports into alarm event rows. Each non-null reported value is matched against
 * a station-level or group-level alarm configuration. It is then compared with the last state
 * cached for that signal in a Redis hash for the device, and written as a new alarm row, an
 * updated alarm row or a recovery row. A second "polymerization" path condenses the configured
 * signals of each alarm level (1, 2, 3) into one device-level alarm per level, tracked under its
 * own Redis key. For levels other than 3, that path also sends an SMS and hands the event to the
 * process monitor. addEvents drives both paths for every request. The other public methods read
 * stored events back to judge whether a device, or each station of a group, is normal, and to
 * count alarms per station.
 */
package com.ho.flow.service.impl;

import cn.hutool.core.date.DateTime;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.lang.Snowflake;
import cn.hutool.core.util.ObjectUtil;

import com.alibaba.fastjson.JSONObject;
import com.ho.business.entity.Station;
import com.ho.business.vo.DeviceTransfer;
import com.ho.common.tools.constant.CommonConstant;
import com.ho.common.tools.entity.UserDetailRespVO;
import com.ho.common.tools.exception.DataResult;
import com.ho.common.tools.service.RedisService;
import com.ho.flow.constant.FlowConstant;
import com.ho.flow.entity.process.MovementDTO;
import com.ho.flow.feignclient.BusinessFeignClient;
import com.ho.flow.mapper.AlarmConfigMapper;
import com.ho.flow.mapper.EventMapper;
import com.ho.flow.monitor.EventToProcessMonitor;
import com.ho.flow.service.AlarmConfigService;
import com.ho.flow.service.EventService;
import com.ho.flow.service.FlowOutApiService;
import com.ho.flow.service.SendSmsConfigService;
import com.ho.flow.vo.AlarmConfig;
import com.ho.flow.vo.Event;
import com.ho.flow.vo.req.AlarmConfig.AlarmConfigQueryVo;
import com.ho.flow.vo.req.SendSmsConfig.SendSmsConfigQueryReq;
import com.ho.flow.vo.req.event.EventAddReq;
import com.ho.flow.vo.resp.StationStatusRespVO;
import com.ho.flow.vo.resp.event.EventTypeAndLevelsReqVO;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.time.DateFormatUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

/**
 * The bean is only registered when switch.usedDefaultAlarmLogic is "true" or the property is
 * absent.
 */
@Service
@ConditionalOnProperty(name = "switch.usedDefaultAlarmLogic", havingValue = "true", matchIfMissing = true)
public class FlowOutApiServiceImpl implements FlowOutApiService {
    private static final Logger log = LoggerFactory.getLogger(FlowOutApiServiceImpl.class);
    @Autowired
    Snowflake snowflake;
    @Autowired
    RedisService redisService;
    @Autowired
    EventMapper eventMapper;
    @Autowired
    AlarmConfigMapper alarmConfigMapper;

    @Autowired
    BusinessFeignClient businessFeignClient;

    @Autowired
    SendSmsConfigService sendSmsConfigService;
    @Autowired
    AlarmConfigService alarmConfigService;
    @Autowired
    EventService eventService;
    /**
     * Read from spring.activiti.flag; addEvents forwards newly collected events to the monitor
     * only when this equals 1, and a null value would fail on unboxing there.
     */
    @Value("${spring.activiti.flag}")
    private Integer flag;

    /**
     * Created directly rather than injected, and shared by sendWorkOrder and addEvents for every
     * request this bean handles.
     */
    EventToProcessMonitor monitor = new EventToProcessMonitor();

    /**
     * Pure delegation, so receiveEvent is the implementation behind the interface method.
     */
    @Override
    public Map<String, List<Event>> matchEventRecords(EventAddReq eventAddReq, JSONObject dataSet, Map<String, AlarmConfig> stationConfigMap, Map<String, AlarmConfig> groupConfigMap) {
        return receiveEvent(eventAddReq, dataSet, stationConfigMap, groupConfigMap);
    }

    /**
     * Walks every dataSet entry, decides whether the value is an alarm (isRecovery 0) or a
     * recovery (isRecovery 1), compares that with the cached state for the same signal, and writes
     * rows through the mapper inside the loop. The returned map carries the three lists under the
     * keys that addEvents reads.
     */
    public Map<String, List<Event>> receiveEvent(EventAddReq eventAddReq, JSONObject dataSet, Map<String, AlarmConfig> stationConfigMap, Map<String, AlarmConfig> groupConfigMap) {
        Map<String, List<Event>> resultMap = new HashMap<>();
        List<Event> events = new ArrayList<>();
        List<Event> updateEvents = new ArrayList<>();
        List<Event> updateEventStatus = new ArrayList<>();
        // Captured once, so every previous alarm confirmed during this call gets the same confirm
        // time.
        Date date = new Date();
        // Example: deviceType "meter", station 12 and srcId 7 give "meter:12:7"; each hash field
        // is a signal name holding a DeviceTransfer with the last event id and recovery flag.
        String redisKey = eventAddReq.getDeviceType() + ":" + eventAddReq.getStationId() + ":" + eventAddReq.getSrcId();
        // Read once before the loop; the hset calls below write to Redis but do not refresh this
        // local map.
        Map<Object, Object> hgetall = redisService.hgetall(redisKey);
        DeviceTransfer deviceTransfer = null;
        for (Map.Entry<String, Object> entry : dataSet.entrySet()) {
            String k = entry.getKey();
            Object v = entry.getValue();
            // Null values are skipped, so a signal reported as null never changes its cached
            // state.
            if (v == null) {
                continue;
            }
            AlarmConfig alarmConfig = null;
            // 首先判断是否是企业级设备
            if (stationConfigMap.containsKey(k)) {
                alarmConfig = stationConfigMap.get(k);

            } else if (groupConfigMap.containsKey(k)) {
                // 是否是集团级设备
                alarmConfig = groupConfigMap.get(k);
            }
            // Columns with no configuration at either scope produce no event.
            if (alarmConfig == null) {
                continue;
            }
            Event event = new Event();
            boolean needSave = false;
            event.setSensType(alarmConfig.getSensType());
            if (CommonConstant.EventSignal.SIGNAL.equals(alarmConfig.getSensType())) {
                // 遥信(遥控)数据
                needSave = true;
                // Signal values must arrive as Integer; any other boxed type fails this cast.
                Integer value = (Integer) v;
                String info = null;
                // Devices whose type contains "communicationStatus" read 1 as normal, so 1 becomes
                // a notice-level recovery and every other value becomes an alarm at the configured
                // level.
                if (eventAddReq.getDeviceType().contains("communicationStatus")) {
                    // 通讯状态类设备: 1 为正常
                    if (CommonConstant.ONE.equals(value)) {
                        info = alarmConfig.getInfo0();
                        event.setIsRecovery(CommonConstant.ONE);
                        event.setEventLevel(CommonConstant.EventLevel.notice);
                    } else {
                        //非 1: 通讯中断
                        info = alarmConfig.getInfo1();
                        event.setIsRecovery(CommonConstant.ZERO);
                        event.setEventLevel(alarmConfig.getAlarmLevel());
                    }
                } else if ("communicationStatus".equals(k)) {
                    // 通讯状态信号: 正常1,中断0
                    if (CommonConstant.ZERO.equals(value)) {
                        info = alarmConfig.getInfo0();
                        event.setIsRecovery(CommonConstant.ZERO);
                        event.setEventLevel(alarmConfig.getAlarmLevel());
                    } else if (CommonConstant.ONE.equals(value)) {
                        info = alarmConfig.getInfo1();
                        event.setIsRecovery(CommonConstant.ONE);
                        event.setEventLevel(CommonConstant.EventLevel.notice);
                    }
                } else if (CommonConstant.ZERO.equals(value)) {
                    // 0 代表恢复
                    info = alarmConfig.getInfo0();
                    event.setIsRecovery(CommonConstant.ONE);
                    event.setEventLevel(CommonConstant.EventLevel.notice);
                } else if (value > CommonConstant.ZERO) {
                    info = alarmConfig.getInfo1();
                    event.setIsRecovery(CommonConstant.ZERO);
                    event.setEventLevel(alarmConfig.getAlarmLevel());
                }
                event.setDescription(info);
            } else if (CommonConstant.EventSignal.TELEMETER.equals(alarmConfig.getSensType())) {
                // 遥测数据
                BigDecimal lowerLimit = alarmConfig.getLowerLimit();
                BigDecimal upperLimit = alarmConfig.getUpperLimit();
                BigDecimal value = new BigDecimal(String.valueOf(v));
                String desc = alarmConfig.getColName() + "恢复";
                if (upperLimit != null && value.compareTo(upperLimit) > 0) {
                    needSave = true;
                    desc = alarmConfig.getColName() + " 越上限";
                }
                // The lower check runs second, so if a configuration ever had lower above upper
                // and both tripped, the lower-limit text would win.
                if (lowerLimit != null && value.compareTo(lowerLimit) < 0) {
                    needSave = true;
                    desc = alarmConfig.getColName() + " 越下限";
                }
                event.setIsRecovery(CommonConstant.ONE);
                event.setEventLevel(CommonConstant.EventLevel.notice);
                if (needSave) {
                    event.setIsRecovery(CommonConstant.ZERO);
                    event.setEventLevel(CommonConstant.EventLevel.overLimit);
                }
                event.setDescription(desc);

            }
            Event eventLast = null;
            // The cached entry is only turned into eventLast when it holds both an event id and a
            // recovery flag; otherwise the signal counts as having no history.
            deviceTransfer = (DeviceTransfer) hgetall.get(k);
            if (null != deviceTransfer) {
                Long eventId = deviceTransfer.getEventId();
                Integer isRecovery = deviceTransfer.getIsRecovery();
                if (null != isRecovery && null != eventId) {
                    eventLast = new Event();
                    eventLast.setIsRecovery(isRecovery);
                    eventLast.setId(eventId);
                }
            }
            needSave = true;
            // A recovery is only recorded when the cached state is an alarm. Repeated normal
            // readings, or a normal reading with no history, write nothing.
            if (CommonConstant.ONE.equals(event.getIsRecovery())) {
                if (null == eventLast || CommonConstant.ONE.equals(eventLast.getIsRecovery())) {
                        continue;
                }
                long id = snowflake.nextId();
                log.info("new recovery event snowflake id: {},event_level:{},alarmStationId:{},targetDevice:{},deviceType:{},signal:{}",id,event.getEventLevel(),eventAddReq.getStationId(),eventAddReq.getSrcId(),eventAddReq.getDeviceType(),k);
                event.setId(id);
                event.setSignal(k);
                // Links the recovery row to the alarm it ends, which getAlarmDataStatistics later
                // uses to count resolved alarms.
                event.setBeforeEventId(eventLast.getId());
                generateAlarm(eventAddReq, v, event);
                log.info("new recovery event update redis before:{},redisKey:{},k:{}"
                        , redisService.hget(redisKey, k),redisKey,k);
                // The cache entry is overwritten in place so the next report for this signal sees
                // the recovery state.
                deviceTransfer.setEventId(event.getId());
                deviceTransfer.setIsRecovery(event.getIsRecovery());
                redisService.hset(redisKey, k, deviceTransfer);

                log.info("new recovery event update redis after:{},redisKey:{},k:{}"
                        , redisService.hget(redisKey, k),redisKey,k);
                // 对上一条异常记录 进行确认
                Event conformEvent = new Event();
                conformEvent.setConfirmMan("system");
                conformEvent.setConfirmTime(date);
                conformEvent.setId(eventLast.getId());
                // 状态改为已确认
                conformEvent.setStatus(CommonConstant.ONE);
                eventMapper.updateByPrimaryKeySelective(conformEvent);
                continue;
            }
            // An alarm while the cached state is already an alarm updates the existing row's value
            // and description instead of inserting, so one ongoing alarm stays one row.
            if (CommonConstant.ZERO.equals(event.getIsRecovery())) {
                if (eventLast != null) {
                    if (CommonConstant.ZERO.equals(eventLast.getIsRecovery())) {
                        eventLast.setValue(new BigDecimal(String.valueOf(v)));
                        eventLast.setDescription(event.getDescription());
                        eventMapper.updateBatchById(eventLast);
                        continue;
                    }
                }
                // This is reached for a first alarm on a signal or an alarm following a recovery;
                // it gets a fresh id and the cache is switched to the alarm state.
                long id = snowflake.nextId();
                log.info("new error event snowflake id: {},event_level:{},alarmStationId:{},targetDevice:{},deviceType:{},signal:{}",id,event.getEventLevel(),eventAddReq.getStationId(),eventAddReq.getSrcId(),eventAddReq.getDeviceType(),k);
                event.setId(id);
                event.setSignal(k);
                generateAlarm(eventAddReq, v, event);
                log.info("new error event update redis before:{},redisKey:{},k:{}"
                        , redisService.hget(redisKey, k),redisKey,k);
                deviceTransfer.setEventId(event.getId());
                deviceTransfer.setIsRecovery(event.getIsRecovery());
                redisService.hset(redisKey, k, deviceTransfer);

                log.info("new error event update redis after:{},redisKey:{},k:{}"
                    , redisService.hget(redisKey, k),redisKey,k);
            }
        }
        resultMap.put("updateEvents", updateEvents);
        resultMap.put("events", events);
        resultMap.put("updateEventStatus", updateEventStatus);
        return resultMap;
    }

    /**
     * Fills the event from the request and inserts it. Status starts at 0 (unconfirmed), and
     * notice or status-change levels and every recovery are confirmed at once by "system".
     */
    private void generateAlarm(EventAddReq eventAddReq, Object v, Event event) {
        event.setGroupId(eventAddReq.getGroupId());
        event.setStationId(eventAddReq.getStationId());
        event.setEventType(CommonConstant.EventType.alarm);
        event.setTimeStamp(eventAddReq.getTs());
        event.setTargetDevice(eventAddReq.getSrcId());
        event.setDeviceType(eventAddReq.getDeviceType());
        event.setDeviceTypeId(eventAddReq.getDeviceTypeId());
        event.setStatus(CommonConstant.ZERO);
        // 注意通知类型是不用确认的
        if (CommonConstant.EventLevel.notice.equals(event.getEventLevel()) || CommonConstant.EventLevel.statusChange.equals(event.getEventLevel()) || CommonConstant.ONE.equals(event.getIsRecovery())) {
            event.setStatus(CommonConstant.ONE);
            event.setConfirmTime(new Date());
            event.setConfirmMan("system");
        }
        // The value is converted through its string form, so it must be numeric text for
        // BigDecimal or this throws.
        event.setValue(new BigDecimal(String.valueOf(v)));
        Date now = new Date();
        event.setCreateTime(new Date());
        event.setUpdateTime(now);
        eventMapper.insert(event);
    }


    /**
     * When either bound is missing, the window defaults to ten days ago through tomorrow as
     * yyyy-MM-dd, and this is written back into the caller's query object.
     */
    @Override
    public Boolean isRecoveryDevice(AlarmConfigQueryVo alarmConfigQueryVo) {
        if (null == alarmConfigQueryVo.getStartTime() || null == alarmConfigQueryVo.getEndTime()) {
            alarmConfigQueryVo.setStartTime(DateUtil.format(DateUtil.offsetDay(new Date(), -10), "yyyy-MM-dd"));
            alarmConfigQueryVo.setEndTime(DateUtil.format(DateUtil.tomorrow(), "yyyy-MM-dd"));
        }
        List<Event> eventsList = eventMapper.selectByTargetDevice(alarmConfigQueryVo);
        log.info("isRecoveryDevice. eventsList.size: {} ", eventsList.size());
        // Events are grouped per signal so isNormal judges each signal by the first event of its
        // group.
        Map<String, List<Event>> eventList = eventsList.stream().collect(Collectors.groupingBy(Event::getSignal));
        log.info("isRecoveryDevice. eventList.size: {} ", eventList.size());
        return isNormal(eventList);

    }

    /**
     * Counts the non-empty groups and, among them, those whose first event (in the order the
     * mapper returned) is a recovery. It returns true only when the two counts match, and also for
     * an empty map. Example: groups A [recovery, alarm] and B [alarm] give eventNum 2 and num 1,
     * so the result is false.
     */
    private boolean isNormal(Map<String, List<Event>> eventList) {
        boolean flag = true;
        List<Event> events = null;
        int eventNum = 0;
        int num = 0;
        for (Map.Entry<String, List<Event>> map : eventList.entrySet()) {
            events = map.getValue();
            if (null == events || events.size() <= 0) {
                continue;
            }
            eventNum++;
            if (CommonConstant.ONE.equals(events.get(0).getIsRecovery())) {
                num++;
            }
        }
        log.info("isRecoveryDevice. eventNum: {} ,num:{}", eventNum, num);
        if (num < eventNum) {
            flag = false;
        }
        return flag;
    }

    /**
     * Same default window as isRecoveryDevice. Events are split by station and then by device and
     * signal, and every station of the group is reported with its status.
     */
    @Override
    public List<StationStatusRespVO> isNormalStation(AlarmConfigQueryVo alarmConfigQueryVo) {
        List<StationStatusRespVO> resultList = new ArrayList<>();
        if (null == alarmConfigQueryVo.getStartTime() || null == alarmConfigQueryVo.getEndTime()) {
            alarmConfigQueryVo.setStartTime(DateUtil.format(DateUtil.offsetDay(new Date(), -10), "yyyy-MM-dd"));
            alarmConfigQueryVo.setEndTime(DateUtil.format(DateUtil.tomorrow(), "yyyy-MM-dd"));
        }
        List<Event> eventsList = eventMapper.selectByTargetDevice(alarmConfigQueryVo);
        Map<Integer, Boolean> stationStatusMap = new HashMap<>();
        //根据电站分组
        Map<Integer, List<Event>> stationEventMap = eventsList.stream().collect(Collectors.groupingBy(Event::getStationId));
        for (Map.Entry<Integer, List<Event>> map : stationEventMap.entrySet()) {
            // 根据设备和信号进行分组
            List<Event> list = map.getValue();

            // Example key: device 7 with signal "voltage" becomes "7_voltage", so the same signal
            // on two devices is judged separately.
            Map<String, List<Event>> deviceSignalEventMap = list.stream().
                    collect(Collectors.groupingBy(s -> {
                        return s.getTargetDevice() + "_" + s.getSignal();
                    }));
            stationStatusMap.put(map.getKey(), isNormal(deviceSignalEventMap));
        }
        // The station list comes from the business service for the group, so stations with no
        // events in the window still appear.
        DataResult<List<Station>> dataResult = businessFeignClient.selectByGroupId(alarmConfigQueryVo.getGroupId());
        List<Station> stationList = dataResult.getData();
        StationStatusRespVO stationStatusRespVO = null;
        boolean stationStatus = true;
        for (Station station : stationList) {
            stationStatusRespVO = new StationStatusRespVO();
            stationStatusRespVO.setStationId(station.getId());
            // 获取每个电站的告警状态
            stationStatus = stationStatusMap.get(station.getId()) == null ? true : stationStatusMap.get(station.getId());
            stationStatusRespVO.setStationStatus(stationStatus);
            resultList.add(stationStatusRespVO);
        }
        return resultList;
    }

    /**
     * Splits both configuration lists into levels 1, 2 and 3, then runs the common check once per
     * level that has any rule. The values tested are those already cached in the device's Redis
     * hash, not the incoming dataSet.
     */
    @Override
    public void polymerizationAlarm(EventAddReq eventAddReq, List<AlarmConfig> groupAlarmConfigs, List<AlarmConfig> stationAlarmConfigs) {
        String redisKey = eventAddReq.getDeviceType() + ":" + eventAddReq.getStationId() + ":" + eventAddReq.getSrcId();
        Map<Object, Object> hgetall = redisService.hgetall(redisKey);
        // 判断是否是 红色告警 一级
        Map<String, AlarmConfig> groupMapOne = groupAlarmConfigs == null ? new HashMap<>() : groupAlarmConfigs.stream().
                filter(i -> i.getAlarmLevel() != null && CommonConstant.ONE.equals(i.getAlarmLevel())).collect(Collectors.toMap(AlarmConfig::getCol, AlarmConfig -> AlarmConfig));
        Map<String, AlarmConfig> stationMapOne = stationAlarmConfigs == null ? new HashMap<>() : stationAlarmConfigs.stream().
                filter(i -> i.getAlarmLevel() != null && CommonConstant.ONE.equals(i.getAlarmLevel())).collect(Collectors.toMap(AlarmConfig::getCol, AlarmConfig -> AlarmConfig));
        // 二级
        Map<String, AlarmConfig> groupMapTwo = groupAlarmConfigs == null ? new HashMap<>() : groupAlarmConfigs.stream().
                filter(i -> i.getAlarmLevel() != null && CommonConstant.TWO.equals(i.getAlarmLevel())).collect(Collectors.toMap(AlarmConfig::getCol, AlarmConfig -> AlarmConfig));
        Map<String, AlarmConfig> stationMapTwo = stationAlarmConfigs == null ? new HashMap<>() : stationAlarmConfigs.stream().
                filter(i -> i.getAlarmLevel() != null && CommonConstant.TWO.equals(i.getAlarmLevel())).collect(Collectors.toMap(AlarmConfig::getCol, AlarmConfig -> AlarmConfig));
        // 三级
        Map<String, AlarmConfig> groupMapThree = groupAlarmConfigs == null ? new HashMap<>() : groupAlarmConfigs.stream().
                filter(i -> i.getAlarmLevel() != null && CommonConstant.THREE.equals(i.getAlarmLevel())).collect(Collectors.toMap(AlarmConfig::getCol, AlarmConfig -> AlarmConfig));
        Map<String, AlarmConfig> stationMapThree = stationAlarmConfigs == null ? new HashMap<>() : stationAlarmConfigs.stream().
                filter(i -> i.getAlarmLevel() != null && CommonConstant.THREE.equals(i.getAlarmLevel())).collect(Collectors.toMap(AlarmConfig::getCol, AlarmConfig -> AlarmConfig));

        // One template object is reused for all three levels; only its level changes between
        // calls, and it supplies the Redis key parts and the hash field.
        Event vo = new Event();
        vo.setStationId(eventAddReq.getStationId());
        vo.setTargetDevice(eventAddReq.getSrcId());
        vo.setSignal("polymerization");
        vo.setEventLevel(CommonConstant.ONE);
        if (stationMapOne.size() != 0 || groupMapOne.size() != 0) {
            commonPolymerizationAlarm(eventAddReq, stationMapOne, groupMapOne, hgetall, vo);
        }
        vo.setEventLevel(CommonConstant.TWO);
        if (stationMapTwo.size() != 0 || groupMapTwo.size() != 0) {
            commonPolymerizationAlarm(eventAddReq, stationMapTwo, groupMapTwo, hgetall, vo);
        }

        vo.setEventLevel(CommonConstant.THREE);
        if (stationMapThree.size() != 0 || groupMapThree.size() != 0) {
            commonPolymerizationAlarm(eventAddReq, stationMapThree, groupMapThree, hgetall, vo);
        }
    }

    /**
     * 红色、橙色、黄色通用代码逻辑
     *
     * @param eventAddReq
     * @param stationMap
     * @param groupMap
     * @param hgetall
     * @param vo
     */
    private void commonPolymerizationAlarm(EventAddReq eventAddReq, Map<String, AlarmConfig> stationMap, Map<String, AlarmConfig> groupMap, Map<Object, Object> hgetall, Event vo) {

        // Station-level rules are checked first, and group-level rules only when station rules
        // found no alarm, so one tripped rule at either scope makes the level an alarm.
        boolean isError = false;
        Event event = new Event();

        // 判断是否满足企业级规则
        isError = isError(stationMap, hgetall, isError, event, eventAddReq);

        // 当企业级规则未告警并且 存在集团级规则 则进行集团级规则判断
        if (!isError && groupMap.size() > 0) {
            isError = isError(groupMap, hgetall, isError, event, eventAddReq);
        }

        // Example: station 12, device 7 and level 2 read field "2" of hash "polymerization:12:7",
        // so each level keeps its own state.
        String redisKey = "polymerization:" + vo.getStationId() + ":" + vo.getTargetDevice();
        // 根据 电站id 设备id 告警级别 获取上一次聚合告警状态
        DeviceTransfer eventLast = (DeviceTransfer) redisService.hget(redisKey, vo.getEventLevel().toString());

        Integer level = vo.getEventLevel();
        // Overrides any level that isError set on the event, so the row always carries the level
        // being evaluated.
        event.setEventLevel(level);
        if (null != eventLast) {
            // 上一次已恢复 并且 当前告警 表示 产生新告警
            if (CommonConstant.ONE.equals(eventLast.getIsRecovery()) && isError) {

                event.setStatus(CommonConstant.ZERO);
                long eventId = insertNewEvent(eventAddReq, CommonConstant.ZERO, event);
                // 修改redis 记录
                updatePolymerization(redisKey, eventLast, vo.getEventLevel(), CommonConstant.ZERO, eventId);

                // 根据告警级别 决定短信推送 以及是否 建立工单
                if (!CommonConstant.THREE.equals(level)) {
                    sendSms(eventAddReq.getStationId(), event.getDescription(), level);
                    sendWorkOrder(event);
                }
                // 上一次告警中 并且 当前无告警 表示 告警已恢复
            } else if (CommonConstant.ZERO.equals(eventLast.getIsRecovery()) && !isError) {
                // 1、确认上一条告警事件
                List<Long> ids = new ArrayList<>();
                ids.add(eventLast.getEventId());
                UserDetailRespVO userDetail = new UserDetailRespVO();
                userDetail.setUsername( "system" );
                eventMapper.updateByIds(ids, userDetail);
                event.setBeforeEventId(eventLast.getEventId());
                // 2、系统确认
                event.setConfirmMan("system");
                event.setStatus(CommonConstant.ONE);
                event.setConfirmTime(new Date());
                // 3、创建恢复事件
                long eventId = insertNewEvent(eventAddReq, CommonConstant.ONE, event);
                // 4、修改redis 记录
                updatePolymerization(redisKey, eventLast, vo.getEventLevel(), CommonConstant.ONE, eventId);
            }

        } else {
            if (isError) {
                // 无历史记录 并且 当前告警: 将事件记录入库同时记录告警状态
                event.setStatus(CommonConstant.ZERO);
                long eventId = insertNewEvent(eventAddReq, CommonConstant.ZERO, event);
                eventLast = new DeviceTransfer();
                updatePolymerization(redisKey, eventLast, vo.getEventLevel(), CommonConstant.ZERO, eventId);

                if (!CommonConstant.THREE.equals(level)) {
                    sendSms(eventAddReq.getStationId(), event.getDescription(), level);
                    sendWorkOrder(event);
                }
            }
        }
    }

    /**
     * Mutates the given DeviceTransfer (a fresh one for a first alarm) and stores it under the
     * level's field, so the next check compares against this event id and flag.
     */
    private void updatePolymerization(String redisKey, DeviceTransfer eventLast, Integer level, Integer recovery, long eventId) {
        eventLast.setEventId(eventId);
        eventLast.setIsRecovery(recovery);
        eventLast.setUpdateTime(new Date());
        redisService.hset(redisKey, level.toString(), eventLast);
        log.info("updatePolymerization redis:{},{},{}",redisKey,level.toString(),eventLast);
    }

    /**
     * 将告警事件发送到流程引擎建立工单
     *
     * @param event
     */
    private void sendWorkOrder(Event event) {
        // Wraps the single event for the monitor; unlike addEvents, this hand-off does not check
        // the activiti flag.
        MovementDTO movementDTO = new MovementDTO();
        List<Event> events = new ArrayList<>();
        events.add(event);
        movementDTO.setEvents(events);
        monitor.setEvents(movementDTO);
    }

    /**
     * Gives the event a new Snowflake id, fills it from the request with signal "polymerization"
     * and the given recovery flag, inserts it as a one-element batch, and returns the id for the
     * Redis cache.
     */
    private long insertNewEvent(EventAddReq eventAddReq, Integer recoveryStatus, Event event) {
        long id = snowflake.nextId();
        event.setId(id);
        event.setGroupId(eventAddReq.getGroupId());
        event.setStationId(eventAddReq.getStationId());
        event.setEventType(CommonConstant.EventType.alarm);
        event.setTimeStamp(eventAddReq.getTs());
        event.setTargetDevice(eventAddReq.getSrcId());
        event.setDeviceType(eventAddReq.getDeviceType());
        event.setDeviceTypeId(eventAddReq.getDeviceTypeId());
        event.setSignal("polymerization");
        event.setIsRecovery(recoveryStatus);
        event.setCreateTime(new Date());
        List<Event> list = new ArrayList<>();
        list.add(event);
        eventMapper.insertBatch(list);
        return id;
    }

    /**
     * Scans the rules in map order and stops at the first one whose cached value trips. The
     * incoming flag is returned unchanged when nothing trips, and the description is set either
     * way.
     */
    private boolean isError(Map<String, AlarmConfig> alarmMap, Map<Object, Object> hgetall, boolean isError, Event event, EventAddReq eventAddReq) {
        String deviceName = eventAddReq.getDeviceName();
        for (Map.Entry<String, AlarmConfig> entry : alarmMap.entrySet()) {
            String k = entry.getKey();
            Object obj = hgetall.get(k);
            AlarmConfig alarmConfig = entry.getValue();
            // Columns with no cached value are ignored, so a device that has not reported a signal
            // cannot raise a polymerized alarm for it.
            if (obj == null) {
                continue;
            }
            if (CommonConstant.EventSignal.SIGNAL.equals(alarmConfig.getSensType())) {
                int value = 1;
                // Cached entries may be a DeviceTransfer or a plain value; both are reduced to an
                // int and judged by the same rules receiveEvent uses for signals.
                if (obj instanceof DeviceTransfer) {
                    DeviceTransfer deviceTransfer = (DeviceTransfer) obj;
                    value = (deviceTransfer.getValue()).intValue();
                } else {
                    value = Integer.parseInt(String.valueOf(obj));
                }

                if (eventAddReq.getDeviceType().contains("communicationStatus")) {
                    // 通讯状态类设备
                    if (!CommonConstant.ONE.equals(value)) {
                        isError = true;
                        break;
                    }
                } else if ("communicationStatus".equals(k)) {
                    // 通讯状态信号
                    if (CommonConstant.ZERO.equals(value)) {
                        isError = true;
                        break;
                    }
                } else if (value > CommonConstant.ZERO) {
                    isError = true;
                    break;
                }
            } else if (CommonConstant.EventSignal.TELEMETER.equals(alarmConfig.getSensType())) {
                // 遥测数据
                BigDecimal lowerLimit = alarmConfig.getLowerLimit();
                BigDecimal upperLimit = alarmConfig.getUpperLimit();
                // Telemetry entries must be DeviceTransfer objects with a value; the limits are
                // compared exactly as in receiveEvent.
                DeviceTransfer deviceTransfer = (DeviceTransfer) obj;
                BigDecimal value = deviceTransfer.getValue();
                if (upperLimit != null && value.compareTo(upperLimit) > 0) {
                    isError = true;
                    break;
                }
                if (lowerLimit != null && value.compareTo(lowerLimit) < 0) {
                    isError = true;
                    break;
                }
            }
            // Only reached for rules that did not trip, since each trip breaks first; the caller
            // overwrites this level anyway.
            event.setEventLevel(alarmConfig.getAlarmLevel());
        }
        // The description is the device name followed by the alarm text when a rule tripped, or by
        // the recovery text otherwise.
        event.setDescription(deviceName + "设备告警恢复");
        if (isError) {
            event.setDescription(deviceName + "设备告警");
        }
        return isError;
    }

    /**
     * 调起短信接口
     *
     * @param stationId
     * @param content
     * @param level
     */
    private void sendSms(Integer stationId, String content, Integer level) {
        // Requests SMS type 1 for the station at the given level, passing the station name and the
        // event description as template parameters.
        SendSmsConfigQueryReq vo = new SendSmsConfigQueryReq();
        vo.setStationId(stationId);
        vo.setSmsType(CommonConstant.ONE);
        vo.setAlarmLevel(String.valueOf(level));
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("siteName", getStationName(stationId));
        jsonObject.put("content", content);
        vo.setParam(jsonObject);

        sendSmsConfigService.sendSms(vo);
    }

    /**
     * Reads the station from Redis key "station:<id>" when present, otherwise from the business
     * service without caching the result. It returns an empty string when neither gives a station.
     */
    private String getStationName(Integer stationId) {
        String name = "";
        String key = "station:" + stationId;
        Station station = null;
        if(redisService.hasKey(key)){
            station = (Station) redisService.get(key);
        }else{
            DataResult<Station> result = businessFeignClient.selectByStationId(stationId);
            station = result.getData();
        }
        if (null != station) {
            name = station.getName();
        }
        return name;
    }

    @Override
    public Event getNotRecovered(AlarmConfigQueryVo stationStatusReq) {
        // Only the station id is copied across, so any other filters in the request do not reach
        // selectLastTime.
        AlarmConfigQueryVo alarmConfigQueryVo = new AlarmConfigQueryVo();
        alarmConfigQueryVo.setStationId(stationStatusReq.getStationId());
        return eventMapper.selectLastTime(alarmConfigQueryVo);
    }

    @Override
    public EventTypeAndLevelsReqVO getAlarmDataStatistics(AlarmConfigQueryVo vo) {
        String alarmNum = null;
        String alarmUnresolvedNum = null;
        EventTypeAndLevelsReqVO eventTypeAndLevelsReqVO =  new  EventTypeAndLevelsReqVO();
        // Statistics are only computed for a non-empty station list with no single station id;
        // otherwise the response keeps null counts.
        if (!vo.getStationList().isEmpty() && vo.getStationId() == null  ) {
            for (Station station : vo.getStationList()) {
                AlarmConfigQueryVo alarmConfigQueryVo = new AlarmConfigQueryVo();

                if (null == vo.getStartTime() && null == vo.getStartTime()){
                    //判断时间为空,统计前一天的告警数据
                    DateTime yesterday = DateUtil.yesterday();
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    String begin = sdf.format(DateUtil.beginOfDay(yesterday));
                    String endOfDay = sdf.format(DateUtil.endOfDay(yesterday));
                    alarmConfigQueryVo.setStartTime(begin);
                    alarmConfigQueryVo.setEndTime(endOfDay);
                }else {
                    alarmConfigQueryVo.setStartTime(vo.getStartTime());
                    alarmConfigQueryVo.setEndTime(vo.getEndTime());
                }
                //筛选电站数量 告警级别数量
                List<Integer> list = new ArrayList<>();
                list.add(CommonConstant.EventLevel.accident);
                list.add(CommonConstant.EventLevel.abnormal);
                list.add(CommonConstant.EventLevel.overLimit);
                alarmConfigQueryVo.setStationId(station.getId());
                alarmConfigQueryVo.setEventLevelList(list);
                List<Event> events = eventMapper.selectByTargetDeviceAsc(alarmConfigQueryVo);
                // 已恢复与未恢复的事件
                List<Event> recovered = new ArrayList<>();
                List<Event> notRecovered = new ArrayList<>();
                //未恢复的事件报警次数
                Integer alarmOccurrencesNumber = 0;
                //未处理的告警数量
                Integer alarmUnresolvedNumber = 0;
                for (Event event : events) {
                    // 未恢复的事件
                    if (CommonConstant.ZERO.equals(event.getIsRecovery())) {
                        alarmOccurrencesNumber++;
                        notRecovered.add(event);
                    }
                    if (CommonConstant.ONE.equals(event.getIsRecovery())) {
                        recovered.add(event);
                    }
                }
                // 没有后续恢复事件引用的告警视为未处理
                for (Event event : notRecovered) {
                    // One query per alarm: an alarm counts as resolved only if some recovery row
                    // names it as beforeEventId. Example: 3 alarms with 2 linked recoveries give
                    // occurrences 3 and unresolved 1.
                    Event recoveryEvent = eventMapper.selectByBeforeEventId(event.getId());
                    if (null == recoveryEvent) {
                        alarmUnresolvedNumber++;
                    }
                }
                // The response sums the counts of all stations in the list.
                eventTypeAndLevelsReqVO.setAlarmOccurrencesNumber(ObjectUtil.defaultIfNull(eventTypeAndLevelsReqVO.getAlarmOccurrencesNumber(), 0) + alarmOccurrencesNumber);
                eventTypeAndLevelsReqVO.setAlarmUnresolvedNumber(ObjectUtil.defaultIfNull(eventTypeAndLevelsReqVO.getAlarmUnresolvedNumber(), 0) + alarmUnresolvedNumber);
                // The Redis cache below gets this station's own counts, while the response carries
                // the running totals.
                alarmNum = alarmOccurrencesNumber.toString();
                alarmUnresolvedNum = alarmUnresolvedNumber.toString();

                // Writes alarmNum, alarmUnresolvedNum and updateTime into the hash
                // "dmaintenance:<stationId>", replacing those fields on each run.
                String redisKey = "dmaintenance:" + station.getId();
                JSONObject modifyDataObject = new JSONObject();
                modifyDataObject.put("alarmNum", alarmNum);
                modifyDataObject.put("alarmUnresolvedNum", alarmUnresolvedNum);
                String updateTime = DateFormatUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss");
                modifyDataObject.put("updateTime", updateTime);
                redisService.hmset(redisKey,modifyDataObject);

                log.info("elecMeter.insert OK");

            }

        }
        return  eventTypeAndLevelsReqVO;
    }

    /**
     * Runs on the flowThreadPoolExecutor pool, so the requests are processed off the caller's
     * thread, one after another in list order.
     */
    @Override
    @Async(value = "flowThreadPoolExecutor")
    public DataResult addEvents(List<EventAddReq> list) {
        for (EventAddReq eventAddReq : list) {
            // 查询报警配置
            // 集团级 + 设备型号 =》当前配置
            List<AlarmConfig> groupAlarmConfigs = alarmConfigService.selectListGroupCache(eventAddReq.getGroupId(), FlowConstant.AlarmConfig.SCOPE_GROUP, eventAddReq.getDeviceType());
            // 企业级 + 设备型号 =》当前配置
            List<AlarmConfig> stationAlarmConfigs = alarmConfigService.selectListCompanyCache(eventAddReq.getGroupId(), eventAddReq.getStationId(),
                    FlowConstant.AlarmConfig.SCOPE_STATION, eventAddReq.getDeviceType());
            // 按字段名索引报警配置
            Map<String, AlarmConfig> stationConfigMap = stationAlarmConfigs.stream().collect(Collectors.toMap(AlarmConfig::getCol, AlarmConfig -> AlarmConfig));
            // Configurations are fetched and indexed before the dataSet check; a duplicate column
            // name at either scope makes toMap throw IllegalStateException.
            Map<String, AlarmConfig> groupConfigMap = groupAlarmConfigs.stream().collect(Collectors.toMap(AlarmConfig::getCol, AlarmConfig -> AlarmConfig));
            JSONObject dataSet = eventAddReq.getDataSet();
            //数据集为空时跳过该条
            if (dataSet == null) {
                continue;
            }
            // 设备 聚合 告警, 注意不要影响当前单个告警
            polymerizationAlarm(eventAddReq, groupAlarmConfigs, stationAlarmConfigs);

            // 新增或更新告警信息
            Map<String, List<Event>> resultMap = matchEventRecords(eventAddReq, dataSet, stationConfigMap, groupConfigMap);
            // The try covers only the handling of the returned lists; a failure here is logged
            // with its message and the loop moves on to the next request.
            try {

                List<Event> events = resultMap.get("events");
                if (null != events && !events.isEmpty()) {
                    log.info("电站id：{},设备id：{}, events. size: {} ", eventAddReq.getStationId(), eventAddReq.getSrcId(), events.size());
                    eventService.insertEventBatch(events);
                    // 在这里去发送新增告警到流程引擎
                    MovementDTO movementDTO = new MovementDTO();
                    movementDTO.setEvents(events);
                    // New events are forwarded to the process monitor only when the activiti flag
                    // is 1; they are inserted either way.
                    if (flag == 1) {
                        monitor.setEvents(movementDTO);
                    }
                }

                List<Event> updateEvents = resultMap.get("updateEvents");
                if (null != updateEvents && !updateEvents.isEmpty()) {
                    log.info("电站id：{},设备id：{}, updateEvents. size: {} ", eventAddReq.getStationId(), eventAddReq.getSrcId(), updateEvents.size());
                    eventService.updateEventBatch(updateEvents);
                }
                List<Event> updateEventStatus = resultMap.get("updateEventStatus");
                if (null != updateEventStatus && !updateEventStatus.isEmpty()) {
                    log.info("电站id：{},设备id：{}, updateEventStatus. size: {} ", eventAddReq.getStationId(), eventAddReq.getSrcId(), updateEventStatus.size());
                    // Events in this list are confirmed by id under the user name "system".
                    List<Long> ids = updateEventStatus.stream().map(Event::getId).collect(Collectors.toList());
                    UserDetailRespVO userDetailRespVO = new UserDetailRespVO();
                    userDetailRespVO.setUsername("system");
                    eventService.updateById(ids,userDetailRespVO);
                }

            } catch (Exception e) {
                log.error("新增告警入库异常,电站id：{},设备id：{},dataSet:{},异常信息：{}",
                        eventAddReq.getStationId(), eventAddReq.getSrcId(), eventAddReq.getDataSet(), e.getMessage());
            }
        }
        // The success value does not reflect failures logged inside the loop.
        return DataResult.success();
    }

}
