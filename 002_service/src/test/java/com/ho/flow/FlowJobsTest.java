/*
 * Integration tests that feed device readings into FlowOutApiService.addEvents and then check the
 * event rows, the Redis alarm state, the SMS sends and the work-order processes left behind. Every
 * test uses group 92 and stations 9201-9209. setUp wipes those stations from the event,
 * alarm_config and send_sms_config tables and from Redis, then seeds fresh rules, so leftovers
 * from earlier runs cannot change counts or recovery state. addEvents does its work on
 * flowThreadPoolExecutor, so report blocks until that pool's completed-task count rises before any
 * assertion reads the results.
 */
package com.ho.flow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.alibaba.fastjson.JSONObject;
import com.ho.business.entity.Station;
import com.ho.business.vo.DeviceTransfer;
import com.ho.common.tools.exception.DataResult;
import com.ho.common.tools.service.RedisService;
import com.ho.flow.feignclient.BusinessFeignClient;
import com.ho.flow.feignclient.SmsFeignClient;
import com.ho.flow.service.FlowOutApiService;
import com.ho.flow.vo.Event;
import com.ho.flow.vo.req.AlarmConfig.AlarmConfigQueryVo;
import com.ho.flow.vo.req.event.EventAddReq;
import com.ho.flow.vo.resp.StationStatusRespVO;
import com.ho.flow.vo.resp.event.EventTypeAndLevelsReqVO;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.activiti.engine.RuntimeService;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.mock.mockito.MockBean;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * The flow program's jobs and the rules addEvents rests on, through its own wiring on MariaDB,
 * Redis and the process engine; only the Feign clients, which reach other programs, are replaced.
 */
@SpringBootTest
class FlowJobsTest {

    @Autowired
    FlowOutApiService flowOutApiService;
    @Autowired
    RedisService redisService;
    @Autowired
    StringRedisTemplate redis;
    @Autowired
    JdbcTemplate jdbc;
    @Autowired
    RuntimeService runtimeService;
    /**
     * report counts this pool's completed tasks to tell when the work of an addEvents call has
     * finished.
     */
    @Autowired
    ThreadPoolTaskExecutor flowThreadPoolExecutor;
    @MockBean
    BusinessFeignClient businessFeignClient;
    /**
     * Captures send calls, so tests can verify recipients and text without any message leaving.
     */
    @MockBean
    SmsFeignClient smsFeignClient;

    /**
     * Builds a group-92 Station named "Station <id>"; that name is what the SMS text puts inside
     * 【】.
     */
    private static Station station(int id) {
        Station station = new Station();
        station.setId(id);
        station.setGroupId(92);
        station.setName("Station " + id);
        return station;
    }

    @BeforeEach
    void setUp() {
        // Any station id resolves to station(id), so station lookups and SMS text see "Station
        // <id>".
        when(businessFeignClient.selectByStationId(anyInt())).thenAnswer(i -> DataResult.success(station(i.getArgument(0))));
        // Cleanup runs before seeding, because rows or Redis state left by earlier runs would
        // change event counts and the stored alarm state.
        jdbc.update("DELETE FROM event WHERE station_id BETWEEN 9200 AND 9299");
        jdbc.update("DELETE FROM alarm_config WHERE group_id = 92");
        jdbc.update("DELETE FROM send_sms_config WHERE station_id BETWEEN 9200 AND 9299");
        // Matches keys whose station part is 92 followed by two characters, for example pcs:9201:5
        // and dmaintenance:9207.
        redis.delete(redis.keys("*:92??:*"));
        redis.delete(redis.keys("*:92??"));
        // Each of stations 9201-9209 gets its own station-level fault rule at level 1, which takes
        // precedence over the group's level-3 fault rule.
        for (int id = 9201; id <= 9209; id++) {
            jdbc.update("INSERT INTO alarm_config (group_id, station_id, scope, device_type, col, col_name, sens_type, alarm_level, info0, info1)"
                    + " VALUES (92, ?, 2, 'pcs', 'fault', 'fault', 1, 1, 'fault cleared', 'fault')", id);
        }
        // Group-level rules: fault as a signal, temp as telemetry allowed from 0 to 60, and
        // communicationStatus as a signal that alarms on 0 and recovers on 1, the reverse of
        // fault.
        jdbc.update("INSERT INTO alarm_config (group_id, scope, device_type, col, col_name, sens_type, alarm_level, upper_limit, lower_limit, info0, info1) VALUES"
                + " (92, 1, 'pcs', 'fault', 'fault', 1, 3, NULL, NULL, 'group fault cleared', 'group fault'),"
                + " (92, 1, 'pcs', 'temp', 'temperature', 2, 2, 60, 0, NULL, NULL),"
                + " (92, 1, 'pcs', 'communicationStatus', 'link', 1, 2, NULL, NULL, 'link down', 'link up')");
        // Only station 9202 has recipients, one for level '1' and one for level '2', so its
        // level-1 and level-2 aggregate alarms send exactly two messages and level 3 sends none.
        jdbc.update("INSERT INTO send_sms_config (station_id, sms_type, alarm_level, phone) VALUES (9202, 1, '1', '13800000001'), (9202, 1, '2', '13800000002')");
    }

    /**
     * Checks the condition every 200 ms and fails the test once 20 s pass without it holding.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(200)) {
            assertTrue(System.currentTimeMillis() < end, "not reached within 20 s");
        }
    }

    /**
     * Reports a device's latest values as the data collector does: each value into the device's
     * Redis hash (keeping the alarm state stored there), then addEvents; waits until it has run.
     */
    private void report(int stationId, Object... colValues) throws InterruptedException {
        reportBehind(null, stationId, colValues);
    }

    /** report, in one list behind the given request */
    private void reportBehind(EventAddReq first, int stationId, Object... colValues) throws InterruptedException {
        // Device hash key pcs:<station>:<srcId>, with srcId fixed at 5 for every report.
        String key = "pcs:" + stationId + ":5";
        JSONObject dataSet = new JSONObject();
        // colValues alternate column name and value, for example "fault", 1, "temp", 75, so the
        // array length must be even.
        for (int i = 0; i < colValues.length; i += 2) {
            String col = (String) colValues[i];
            // Reuses the stored DeviceTransfer, so the isRecovery and eventId written by earlier
            // addEvents calls survive; only the value changes.
            DeviceTransfer transfer = (DeviceTransfer) redisService.hget(key, col);
            transfer = transfer == null ? new DeviceTransfer() : transfer;
            transfer.setValue(new BigDecimal(String.valueOf(colValues[i + 1])));
            redisService.hset(key, col, transfer);
            dataSet.put(col, colValues[i + 1]);
        }
        EventAddReq req = new EventAddReq();
        req.setGroupId(92);
        req.setStationId(stationId);
        req.setSrcId(5);
        req.setDeviceType("pcs");
        req.setDeviceName("PCS");
        // Stamped with the current time, so the events fall inside the today window used by
        // getAlarmDataStatistics.
        req.setTs(System.currentTimeMillis());
        req.setDataSet(dataSet);
        // Taken before the call, so the wait ends only after at least one more task has completed
        // than before it.
        long done = flowThreadPoolExecutor.getThreadPoolExecutor().getCompletedTaskCount();
        // With a leading request, both go in one list, so the test sees how addEvents handles a
        // bad entry ahead of a good one.
        flowOutApiService.addEvents(first == null ? Collections.singletonList(req) : List.of(first, req));
        await(() -> flowThreadPoolExecutor.getThreadPoolExecutor().getCompletedTaskCount() > done);
    }

    /** "signal level description isRecovery status" of the station's events, alarms before recoveries */
    private List<String> events(int stationId, String where) {
        // signal is back-quoted because it is a reserved word in MariaDB; where is spliced in as
        // raw SQL, and ordering by signal and level makes the lists compare in a fixed order.
        return jdbc.query("SELECT `signal`, event_level, description, is_recovery, status FROM event WHERE station_id = ? AND " + where + " ORDER BY is_recovery, `signal`, event_level",
                (rs, i) -> rs.getString(1) + " " + rs.getInt(2) + " " + rs.getString(3) + " " + rs.getInt(4) + " " + rs.getInt(5), stationId);
    }

    /**
     * Query for group 92 and the given station; a null station id leaves the station open, as the
     * isNormalStation test uses it.
     */
    private static AlarmConfigQueryVo query(Integer stationId) {
        AlarmConfigQueryVo vo = new AlarmConfigQueryVo();
        vo.setStationId(stationId);
        vo.setGroupId(92);
        return vo;
    }

    @Test
    void signalAndTelemetryAlarmsThenRecoveries() throws Exception {
        // a request without a data set ahead of it in the list is skipped, not the rest of the list
        EventAddReq empty = new EventAddReq();
        empty.setGroupId(92);
        empty.setStationId(9201);
        empty.setDeviceType("pcs");
        // The leading request has no data set and no srcId, yet the readings behind it must still
        // produce 9201's events.
        reportBehind(empty, 9201, "fault", 1, "temp", 75);
        // the station's fault config (level 1) is used before the group's (level 3)
        assertEquals(List.of("fault 1 fault 0 0", "temp 3 temperature 越上限 0 0"), events(9201, "`signal` <> 'polymerization'"));
        // After an alarm, the device hash entry keeps the alarm state: isRecovery 0 and the id of
        // the new event row.
        DeviceTransfer fault = (DeviceTransfer) redisService.hget("pcs:9201:5", "fault");
        assertEquals(0, fault.getIsRecovery());
        assertEquals(jdbc.queryForObject("SELECT id FROM event WHERE station_id = 9201 AND `signal` = 'fault'", Long.class), fault.getEventId());

        // Returning to normal sets status 1 on both alarm rows and adds level-5 recovery rows
        // described by info0 or by the column name plus 恢复.
        report(9201, "fault", 0, "temp", 25);
        assertEquals(List.of("fault 1 fault 0 1", "temp 3 temperature 越上限 0 1", "fault 5 fault cleared 1 1", "temp 5 temperature恢复 1 1"),
                events(9201, "`signal` <> 'polymerization'"));
        // Each of the 2 recovery rows joins to its alarm row through before_event_id.
        assertEquals(2, jdbc.queryForObject("SELECT COUNT(*) FROM event r JOIN event a ON r.before_event_id = a.id WHERE r.station_id = 9201 AND r.`signal` <> 'polymerization'", Integer.class));
        assertEquals(1, ((DeviceTransfer) redisService.hget("pcs:9201:5", "fault")).getIsRecovery());
    }

    @Test
    void aggregateAlarmSendsSmsAndOpensWorkOrdersForLevelsOneAndTwo() throws Exception {
        // fault 1 and temp 75 also produce one aggregate row per level 1-3, described by the
        // device name PCS plus 设备告警.
        report(9202, "fault", 1, "temp", 75);
        assertEquals(List.of("polymerization 1 PCS设备告警 0 0", "polymerization 2 PCS设备告警 0 0", "polymerization 3 PCS设备告警 0 0"),
                events(9202, "`signal` = 'polymerization'"));
        // The aggregate alarm state is kept in its own hash, polymerization:9202:5, apart from the
        // device hash.
        assertEquals(0, ((DeviceTransfer) redisService.hget("polymerization:9202:5", "1")).getIsRecovery());
        ArgumentCaptor<Map<String, String>> sms = ArgumentCaptor.forClass(Map.class);
        // Two sends, one per configured recipient; level 3 has no recipient, so it sends nothing.
        verify(smsFeignClient, times(2)).send(sms.capture());
        assertEquals(List.of("13800000001 【Station 9202】PCS设备告警", "13800000002 【Station 9202】PCS设备告警"),
                sms.getAllValues().stream().map(m -> m.get("phone") + " " + m.get("content")).collect(Collectors.toList()));
        List<Long> ids = jdbc.queryForList("SELECT id FROM event WHERE station_id = 9202 AND `signal` = 'polymerization' ORDER BY event_level", Long.class);
        // Work orders start on the monitor's 5 s delay and 1 s poll, so the test waits for level
        // 2's instance; then level 1 must have one and level 3 none.
        await(() -> runtimeService.createProcessInstanceQuery().processInstanceBusinessKey(ids.get(1).toString()).count() == 1);
        assertEquals(1, runtimeService.createProcessInstanceQuery().processInstanceBusinessKey(ids.get(0).toString()).count());
        assertEquals(0, runtimeService.createProcessInstanceQuery().processInstanceBusinessKey(ids.get(2).toString()).count());

        // Recovery also runs per level: each aggregate alarm is confirmed and gets its own 恢复
        // recovery row.
        report(9202, "fault", 0, "temp", 25);
        assertEquals(List.of("polymerization 1 PCS设备告警 0 1", "polymerization 2 PCS设备告警 0 1", "polymerization 3 PCS设备告警 0 1",
                "polymerization 1 PCS设备告警恢复 1 1", "polymerization 2 PCS设备告警恢复 1 1", "polymerization 3 PCS设备告警恢复 1 1"),
                events(9202, "`signal` = 'polymerization'"));
        assertEquals(1, ((DeviceTransfer) redisService.hget("polymerization:9202:5", "1")).getIsRecovery());
    }

    @Test
    void isRecoveryDevice() throws Exception {
        // An open fault alarm on device 5 makes it not recovered; clearing the fault reverses
        // that.
        report(9203, "fault", 1);
        AlarmConfigQueryVo vo = query(9203);
        vo.setTargetDevice(5);
        assertFalse(flowOutApiService.isRecoveryDevice(vo));
        report(9203, "fault", 0);
        assertTrue(flowOutApiService.isRecoveryDevice(vo));
    }

    @Test
    void isNormalStation() throws Exception {
        // Only this test stubs the group's station list: 9204, which gets temp readings, and 9205,
        // which gets none.
        when(businessFeignClient.selectByGroupId(92)).thenReturn(DataResult.success(List.of(station(9204), station(9205))));
        // 75 is above the upper limit of 60, so 9204 reads false until 25 brings it back into
        // range.
        report(9204, "temp", 75);
        assertEquals("9204 false, 9205 true", status());
        report(9204, "temp", 25);
        assertEquals("9204 true, 9205 true", status());
    }

    private String status() {
        return flowOutApiService.isNormalStation(query(null)).stream()
                .map(s -> s.getStationId() + " " + s.getStationStatus()).collect(Collectors.joining(", "));
    }

    @Test
    void getNotRecovered() throws Exception {
        report(9206, "fault", 1);
        // Returns one of the station's open aggregate alarm rows, and null after the fault has
        // recovered.
        Event event = flowOutApiService.getNotRecovered(query(9206));
        assertEquals("polymerization", event.getSignal());
        assertEquals(0, event.getIsRecovery());
        report(9206, "fault", 0);
        assertNull(flowOutApiService.getNotRecovered(query(9206)));
    }

    @Test
    void getAlarmDataStatistics() throws Exception {
        AlarmConfigQueryVo vo = new AlarmConfigQueryVo();
        vo.setStationList(List.of(station(9207)));
        // The window covers today, since report stamps its data with the current time.
        vo.setStartTime(LocalDate.now() + " 00:00:00");
        vo.setEndTime(LocalDate.now() + " 23:59:59");
        // fault and temp alarms, and the aggregate alarms of levels 1-3
        report(9207, "fault", 1, "temp", 75);
        EventTypeAndLevelsReqVO open = flowOutApiService.getAlarmDataStatistics(vo);
        // 5 = fault + temp + three aggregate levels, all still open.
        assertEquals("5 5", open.getAlarmOccurrencesNumber() + " " + open.getAlarmUnresolvedNumber());
        report(9207, "fault", 0, "temp", 25);
        EventTypeAndLevelsReqVO resolved = flowOutApiService.getAlarmDataStatistics(vo);
        // The alarm count stays 5 after the recovery rows are added, so recoveries are not
        // counted; unresolved drops to 0 because every alarm is confirmed.
        assertEquals("5 0", resolved.getAlarmOccurrencesNumber() + " " + resolved.getAlarmUnresolvedNumber());
        // The statistics are also stored as strings in the Redis hash dmaintenance:<station>.
        assertEquals("5", redisService.hget("dmaintenance:9207", "alarmNum"));
        assertEquals("0", redisService.hget("dmaintenance:9207", "alarmUnresolvedNum"));
    }

    @Test
    void normalReadingsWriteNothingUntilAnAlarm() throws Exception {
        // Every value is in range (fault 0, temp 25 within 0-60, communicationStatus 1), so no row
        // is written at all, not even a recovery.
        report(9208, "fault", 0, "temp", 25, "communicationStatus", 1);
        assertEquals(List.of(), events(9208, "TRUE"));
    }

    @Test
    void signalBranchesForTheCommunicationStatusColumn() throws Exception {
        // For this column 0 raises the alarm with info0's text, and 1 recovers it with info1's
        // text.
        report(9209, "communicationStatus", 0);
        assertEquals(List.of("communicationStatus 2 link down 0 0"), events(9209, "`signal` = 'communicationStatus'"));
        report(9209, "communicationStatus", 1);
        assertEquals(List.of("communicationStatus 2 link down 0 1", "communicationStatus 5 link up 1 1"), events(9209, "`signal` = 'communicationStatus'"));
    }

    @Test
    void telemetryBelowTheLowerLimitAlarmsOnceAndUpdatesWhileItLasts() throws Exception {
        // -5 is below the lower limit of 0; the second reading, -6, updates the one open alarm's
        // value instead of adding a row.
        report(9208, "temp", -5);
        report(9208, "temp", -6);
        assertEquals(List.of("temp 3 temperature 越下限 0 0"), events(9208, "`signal` = 'temp'"));
        // compareTo rather than equals, so a stored scale such as -6.00 still matches.
        assertEquals(0, new BigDecimal("-6").compareTo(jdbc.queryForObject("SELECT value FROM event WHERE station_id = 9208 AND `signal` = 'temp'", BigDecimal.class)));
    }
}
