/*
 * Runs the business program's jobs in a full Spring Boot context against its database and Redis.
 * The Feign clients are mocked and the earnings service is spied. setUp rebuilds stations
 * 9101–9105 of group 91, with their three-period tariff templates and meter columns, and makes the
 * time-series client return hourly readings of DAY. Each test starts a job through an HTTP
 * endpoint or a direct service call. It then polls the earnings_calculate table or a Redis key
 * with await until the job's result appears, and compares that result with the expected rows or
 * values.
 */
package com.ho.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.when;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.ho.business.entity.EarningsCalculate;
import com.ho.business.entity.HeartbeatResp;
import com.ho.business.entity.OneKeyProgress;
import com.ho.business.entity.OrderIssuedReqVO;
import com.ho.business.entity.OrderProcessResp;
import com.ho.business.entity.ResutData;
import com.ho.business.entity.SendResultVo;
import com.ho.business.entity.Station;
import com.ho.business.feignclient.FileCenterFeignClient;
import com.ho.business.feignclient.TdFeignClient;
import com.ho.business.service.EarningsCalculateService;
import com.ho.business.threads.PushThread;
import com.ho.business.util.QueuesUtil;
import com.ho.common.tools.exception.DataResult;
import com.ho.common.tools.service.RedisService;
import com.ho.common.tools.vo.req.StationHomeRespVo;
import com.ho.td.api.entity.query.TdBaseTimeQuery;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.mock.mockito.MockBean;
import org.springframework.boot.test.mock.mockito.SpyBean;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.MockMvc;

/**
 * The business program's jobs through its own wiring, on MariaDB and Redis; only the clients of
 * the outside services (time-series data, device command gateway) are replaced.
 */
@SpringBootTest
@AutoConfigureMockMvc
class BusinessJobsTest {

    /**
     * readings() returns data only for queries whose begin time falls on this day.
     */
    private static final String DAY = "2026-12-16";
    /**
     * A station whose gateway reply reports heartbeat status 0 and whose progressBar reply has
     * isEnd 2.
     */
    private static final Integer OFFLINE = 9112;
    /** a station whose gateway answers with no data */
    private static final Integer SILENT = 9113;

    @Autowired
    MockMvc mvc;
    @Autowired
    JdbcTemplate jdbc;
    @Autowired
    RedisService redisService;
    /**
     * The real service runs the jobs unchanged, but as a spy so one test can make a chosen
     * insertBatch call fail.
     */
    @SpyBean
    EarningsCalculateService earningsCalculateService;
    @MockBean
    TdFeignClient tdFeignClient;
    @MockBean
    FileCenterFeignClient fileCenterFeignClient;

    /** Hourly readings of DAY: 100 + step * hour, the step given by the column. */
    private static DataResult<List<StationHomeRespVo>> readings(TdBaseTimeQuery query) {
        // Step per hour by column: chargeCap 10, chargeE1 5, dischargeCap 8, dischargeE2 4. For
        // example, hour 23 of chargeE1 reads 100 + 5 × 23 = 215.
        int step = query.getCol().startsWith("charge") ? (query.getCol().endsWith("E1") ? 5 : 10) : (query.getCol().endsWith("E2") ? 4 : 8);
        List<StationHomeRespVo> list = new ArrayList<>();
        // A query that does not begin on DAY gets a successful result with an empty list.
        for (int hour = 0; hour < 24 && query.getBeginTime().startsWith(DAY); hour++) {
            StationHomeRespVo vo = new StationHomeRespVo();
            vo.setDate(String.format("%s %02d:00:00", DAY, hour));
            vo.setDigital(new BigDecimal(100 + step * hour));
            list.add(vo);
        }
        return DataResult.success(list);
    }

    @BeforeEach
    void setUp() {
        // Every time-series query is answered by readings(), which looks only at the column and
        // the begin time, never at the station.
        when(tdFeignClient.queryPointTableList(any())).thenAnswer(i -> readings(i.getArgument(0)));
        when(fileCenterFeignClient.orderIssued(any())).thenAnswer(i -> {
            // SILENT gets a success with no data at all; every other station gets a HeartbeatResp.
            if (SILENT.equals(((OrderIssuedReqVO) i.getArgument(0)).getStationId())) {
                return DataResult.success();
            }
            HeartbeatResp resp = new HeartbeatResp();
            // Heartbeat status is 0 for OFFLINE and 1 for any other station.
            resp.setHeartbeatStatus(OFFLINE.equals(((OrderIssuedReqVO) i.getArgument(0)).getStationId()) ? 0 : 1);
            return DataResult.success(resp);
        });
        when(fileCenterFeignClient.progressBar(any())).thenAnswer(i -> {
            OrderProcessResp resp = new OrderProcessResp();
            // isEnd is 2 for OFFLINE and SILENT and 1 for every other station.
            resp.setIsEnd(List.of(OFFLINE, SILENT).contains(((OrderIssuedReqVO) i.getArgument(0)).getStationId()) ? 2 : 1);
            return DataResult.success(resp);
        });
        String stations = "station_id BETWEEN 9100 AND 9199";
        // The whole test range is deleted first, so leftovers of earlier runs or other tests
        // cannot change the row counts checked below.
        jdbc.update("DELETE FROM station WHERE id BETWEEN 9100 AND 9199");
        jdbc.update("DELETE FROM model_device_col_comp WHERE " + stations);
        jdbc.update("DELETE FROM elec_template_sub WHERE " + stations);
        jdbc.update("DELETE FROM earnings_calculate WHERE " + stations);
        jdbc.update("DELETE FROM device_type_config WHERE group_id = 91");
        // Group 91's meter devices use the model meterModel.
        jdbc.update("INSERT INTO device_type_config (group_id, device_type, model_name) VALUES (91, 'meter', 'meterModel')");
        for (int id = 9101; id <= 9105; id++) {
            jdbc.update("INSERT INTO station (id, group_id, name) VALUES (?, 91, ?)", id, "Station " + id);
            for (int flag = 0; flag <= 1; flag++) {
                // The same three periods are stored under flag 0 and flag 1: valley 00:00–07:59 at
                // 0.3 with rate type 4, sharp 08:00–11:59 at 1.0 with rate type 1, and peak
                // 12:00–23:59 at 0.6 with rate type 2.
                jdbc.update("INSERT INTO elec_template_sub (station_id, flag, begin_time, end_time, type, rate_type, price) VALUES"
                        + " (?, ?, '00:00', '07:59', 'valley', 4, 0.3), (?, ?, '08:00', '11:59', 'sharp', 1, 1.0), (?, ?, '12:00', '23:59', 'peak', 2, 0.6)",
                        id, flag, id, flag, id, flag);
            }
        }
        // station 9101 has all four columns, 9102-9105 one each
        column(9101, "chargeCap", 1, null);
        column(9101, "dischargeCap", 2, null);
        // The rate type of a rate-type column picks its period: the 1 of chargeE1 lands on sharp
        // and the 2 of dischargeE2 on peak, as the single rows of 9104 and 9105 show.
        column(9101, "chargeE1", 1, 1);
        column(9101, "dischargeE2", 2, 2);
        column(9102, "chargeCap", 1, null);
        column(9103, "dischargeCap", 2, null);
        column(9104, "chargeE1", 1, 1);
        column(9105, "dischargeE2", 2, 2);
    }

    /**
     * Registers one meter column of source 7 for a station. type and rateType go to the type and
     * rate_type columns; unit_type is 1 for every column made here.
     */
    private void column(int stationId, String col, int type, Integer rateType) {
        jdbc.update("INSERT INTO model_device_col_comp (station_id, src_id, device_type, device_col, type, unit_type, rate_type) VALUES (?, 7, 'meter', ?, ?, 1, ?)",
                stationId, col, type, rateType);
    }

    private static void await(BooleanSupplier condition, int seconds) throws InterruptedException {
        // Checks the condition first. If it is false, the test fails once the deadline has passed;
        // otherwise the loop sleeps 500 ms and checks again.
        for (long end = System.currentTimeMillis() + seconds * 1000L; !condition.getAsBoolean(); Thread.sleep(500)) {
            assertTrue(System.currentTimeMillis() < end, "not reached within " + seconds + " s");
        }
    }

    private int rows(int stationId) {
        return jdbc.queryForObject("SELECT COUNT(*) FROM earnings_calculate WHERE station_id = ?", Integer.class, stationId);
    }

    /** "type rateType elec digital" of the station's rows, in insertion order */
    private List<String> earnings(int stationId) {
        // Amounts have their trailing zeros stripped, so 21.0000 prints as 21 and 16.8000 as 16.8.
        return jdbc.query("SELECT type, rate_type, elec, digital FROM earnings_calculate WHERE station_id = ? ORDER BY id",
                (rs, i) -> rs.getInt(1) + " " + rs.getString(2) + " " + rs.getBigDecimal(3).stripTrailingZeros().toPlainString()
                        + " " + rs.getBigDecimal(4).stripTrailingZeros().toPlainString(), stationId);
    }

    /** Queues the station's meter columns for DAY, as the one-key computation does for each day. */
    private List<String> compute(int stationId, int expectedRows) throws InterruptedException {
        Station station = new Station();
        station.setId(stationId);
        station.setGroupId(91);
        // Calls the spied real service directly with a single Station of group 91. The wait below
        // covers rows that are written after the call returns.
        earningsCalculateService.queryDeviceByStationId(Collections.singletonList(station), stationId, DAY);
        await(() -> rows(stationId) == expectedRows, 30);
        return earnings(stationId);
    }

    @Test
    void oneKeyComputationReplacesTheDaysEarningsAndReportsProgress() throws Exception {
        // Overwrites any progress left by an earlier run with a plain string, so the cast below
        // only succeeds if this run wrote a new OneKeyProgress.
        redisService.hset("oneKeyProgress", "9101", "none");
        String request = "{\"stationId\":9101,\"dates\":[\"" + DAY + "\"]}";
        mvc.perform(post("/oneKey/computation").contentType(MediaType.APPLICATION_JSON).content(request));
        // Eight rows for 9101: three periods each for chargeCap and dischargeCap, plus one each
        // for chargeE1 and dischargeE2.
        await(() -> rows(9101) == 8, 40);
        OneKeyProgress progress = (OneKeyProgress) redisService.hget("oneKeyProgress", "9101");
        assertEquals(Collections.singletonList(DAY), progress.getAccomplishDates());
        assertEquals(1.0, progress.getProgress());

        // an unparsable day is dropped by the monitors, and the day after it is still computed
        long lastId = jdbc.queryForObject("SELECT MAX(id) FROM earnings_calculate WHERE station_id = 9101", Long.class);
        mvc.perform(post("/oneKey/computation").contentType(MediaType.APPLICATION_JSON).content("{\"stationId\":9101,\"dates\":[\"no-date\",\"" + DAY + "\"]}"));
        // All 8 rows having ids above lastId shows that the day's old rows were removed and new
        // ones inserted, not added beside them.
        await(() -> rows(9101) == 8 && jdbc.queryForObject("SELECT MIN(id) FROM earnings_calculate WHERE station_id = 9101", Long.class) > lastId, 50);
        // The pause and the recount check that no further rows turn up after the wait has ended.
        Thread.sleep(4000);
        assertEquals(8, rows(9101));
    }

    @Test
    void chargeEarningsPerTariffPeriod() throws Exception {
        // 100 + 10/h: valley 00:00-07:59 100->170, sharp 08:00-11:59 170->210, peak 12:00-23:59 210->330
        assertEquals(List.of("0 valley 70 21", "0 sharp 40 40", "0 peak 120 72"), compute(9102, 3));
    }

    @Test
    void dischargeEarningsPerTariffPeriod() throws Exception {
        // 100 + 8/h: valley 100→156 gives 56 × 0.3 = 16.8, sharp 156→188 gives 32 × 1.0 = 32, and
        // peak 188→284 gives 96 × 0.6 = 57.6.
        assertEquals(List.of("1 valley 56 16.8", "1 sharp 32 32", "1 peak 96 57.6"), compute(9103, 3));
    }

    @Test
    void rateTypeChargeEarningsOnlyForItsRateType() throws Exception {
        // chargeE1 reads 100→215 over the day, so its rate type 1 bills all 115 to sharp at 1.0.
        assertEquals(List.of("0 sharp 115 115"), compute(9104, 1));
    }

    @Test
    void rateTypeDischargeEarningsOnlyForItsRateType() throws Exception {
        // dischargeE2 reads 100→192, which is 92 in all, billed to peak at 0.6 = 55.2.
        assertEquals(List.of("1 peak 92 55.2"), compute(9105, 1));
    }

    @Test
    void pushQueueAndPushThreadStoreEarnings() throws Exception {
        // the first insert of the row fails, as on a database error; the row is stored by a later run
        doThrow(new IllegalStateException("database down")).doCallRealMethod().when(earningsCalculateService)
                .insertBatch(argThat(list -> list.stream().anyMatch(e -> Integer.valueOf(9106).equals(e.getStationId()))));
        // The row is built by hand. Station 9106 has no station or template rows, and only its row
        // count is checked.
        EarningsCalculate earn = new EarningsCalculate();
        earn.setDay(DAY);
        earn.setStationId(9106);
        earn.setType(0);
        earn.setElec(BigDecimal.TEN);
        earn.setCreateTime(new Date());
        QueuesUtil.setPushQueue(Collections.singletonList(earn));
        // The row is queued, not inserted here, so the 20 s wait covers the program's own consumer
        // getting past the stubbed first failure.
        await(() -> rows(9106) == 1, 20);
        // Running PushThread in this thread with the same row adds a second row, so the count of 2
        // shows that it inserts rather than replaces.
        new PushThread(earningsCalculateService, Collections.singletonList(earn)).run();
        assertEquals(2, rows(9106));
    }

    /**
     * Builds one order per tag, each for the station with a single pcs tag; for example,
     * orders(9111, "start", "reset") gives a two-element array.
     */
    private static String orders(int stationId, String... tags) {
        return "[" + List.of(tags).stream().map(tag -> "{\"stationId\":" + stationId + ",\"list\":[{\"tabName\":\"pcs\",\"tagName\":\"" + tag + "\"}]}")
                .collect(Collectors.joining(",")) + "]";
    }

    private SendResultVo sendResult(int stationId) throws Exception {
        // Stores null first, which reads back as null, so the wait only ends on a SendResultVo
        // written by this send.
        redisService.hset("send_progress", String.valueOf(stationId), null);
        // OFFLINE is sent a single stop order; any other station is sent start and reset.
        mvc.perform(post("/oneKey/send").param("stationId", String.valueOf(stationId)).contentType(MediaType.APPLICATION_JSON)
                .content(stationId == OFFLINE ? orders(stationId, "stop") : orders(stationId, "start", "reset")));
        await(() -> redisService.hget("send_progress", String.valueOf(stationId)) != null
                && ((SendResultVo) redisService.hget("send_progress", String.valueOf(stationId))).getIsEnd() == 1, 40);
        return (SendResultVo) redisService.hget("send_progress", String.valueOf(stationId));
    }

    private static List<String> tags(List<ResutData> results) {
        return results.stream().map(ResutData::getTagName).collect(Collectors.toList());
    }

    @Test
    void oneKeySendRecordsEachOrdersTagsAsSuccesses() throws Exception {
        // 9111 has no special case in the mocks, so its gateway reports heartbeat 1 and progress
        // isEnd 1.
        SendResultVo result = sendResult(9111);
        assertEquals("100.00", result.getBar());
        assertEquals(List.of("start", "reset"), tags(result.getSussessDatas()));
        assertEquals(List.of(), tags(result.getFailDatas()));
    }

    @Test
    void oneKeySendToAnOfflineStationRecordsFailures() throws Exception {
        // OFFLINE's heartbeat status 0 puts its one stop tag among the failures and none among the
        // successes.
        SendResultVo result = sendResult(OFFLINE);
        assertEquals("100.00", result.getBar());
        assertEquals(List.of(), tags(result.getSussessDatas()));
        assertEquals(List.of("stop"), tags(result.getFailDatas()));
    }

    private Object control(int stationId) throws Exception {
        String key = "send_progress_control:" + stationId;
        // Seeds 0, which is stored as JSON and read back as Integer 0, so the wait ends only when
        // the control job writes another value.
        redisService.set(key, 0);
        mvc.perform(post("/oneKey/control").param("stationId", String.valueOf(stationId)).contentType(MediaType.APPLICATION_JSON)
                .content(orders(stationId, "start")));
        await(() -> !Integer.valueOf(0).equals(redisService.get(key)), 40);
        return redisService.get(key);
    }

    @Test
    void oneKeyControlEndsDone() throws Exception {
        // With heartbeat 1 and isEnd 1 from the mocks, the final value is 1.
        assertEquals(1, control(9111));
    }

    @Test
    void oneKeyControlOfAnOfflineOrSilentStationEndsUnsent() throws Exception {
        // OFFLINE answers with heartbeat 0 and SILENT with no data. Both end at 3; each call seeds
        // and waits on its own station's key.
        assertEquals(3, control(OFFLINE));
        assertEquals(3, control(SILENT));
    }

    @Test
    void stationLookUpsForTheFlowProgram() throws Exception {
        // These are the two lookups that BusinessFeignClient of the flow program calls; the name
        // comes from setUp's "Station " + id.
        mvc.perform(get("/station/selectByStationId").param("stationId", "9102")).andExpect(jsonPath("$.data.name").value("Station 9102"));
        // Group 91 holds the five stations 9101–9105, and 9101 comes first.
        mvc.perform(get("/station/selectByGroupId").param("groupId", "91")).andExpect(jsonPath("$.data.length()").value(5))
                .andExpect(jsonPath("$.data[0].id").value(9101));
    }
}
