/*
 * Runs the charge and discharge calculation threads by calling run() in the test thread. A mocked
 * EarningsCalculateService returns the given periods from its template queries, and the tests read
 * what the threads put on QueuesUtil's push queue. Each test builds readings of DAY and tariff
 * periods with the helper factories, then checks elec, digital and total of the queued
 * EarningsCalculate rows. Amounts are compared with compareTo where scale does not matter, and
 * with equals where the four-decimal scale of digital is part of the rule.
 */
package com.ho.business.threads;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.ho.business.entity.EarningsCalculate;
import com.ho.business.entity.EarningsCalculateSub;
import com.ho.business.entity.Station;
import com.ho.business.service.EarningsCalculateService;
import com.ho.business.threads.elecRate.ElecRateCalculateThread;
import com.ho.business.threads.elecRate.ElecRateDisCalculateThread;
import com.ho.business.util.QueuesUtil;
import com.ho.common.tools.vo.req.StationHomeRespVo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The rules the charge and discharge calculations rest on, beyond the plain periods that the job
 * tests check.
 */
class CalculateRulesTest {

    private static final String DAY = "2026-12-16";

    /**
     * Each period's type is set to its begin time; a null discount stays null.
     */
    private static EarningsCalculateSub period(String begin, String end, String price, String discount) {
        EarningsCalculateSub sub = new EarningsCalculateSub();
        sub.setBeginTime(begin);
        sub.setEndTime(end);
        sub.setType(begin);
        sub.setPrice(new BigDecimal(price));
        sub.setDiscount(discount == null ? null : new BigDecimal(discount));
        return sub;
    }

    /** readings "HH:mm=value" of DAY */
    private static List<StationHomeRespVo> readings(String... values) {
        List<StationHomeRespVo> list = new ArrayList<>();
        for (String value : values) {
            StationHomeRespVo vo = new StationHomeRespVo();
            // Turns "05:00=150" into the date "2026-12-16 05:00:00" and the value 150.
            vo.setDate(DAY + " " + value.split("=")[0] + ":00");
            vo.setDigital(new BigDecimal(value.split("=")[1]));
            list.add(vo);
        }
        return list;
    }

    private static EarningsCalculateService template(EarningsCalculateSub... periods) {
        EarningsCalculateService service = mock(EarningsCalculateService.class);
        // Both template queries return the same periods for any arguments, so one helper serves
        // both the plain and the rate-type threads.
        when(service.queryElecTemplateSubByStationId(any(), any(), any())).thenReturn(Arrays.asList(periods));
        when(service.queryElecRateTemplateSubByStationId(any(), any(), any())).thenReturn(Arrays.asList(periods));
        return service;
    }

    private static Station station() {
        Station station = new Station();
        station.setId(1);
        station.setGroupId(1);
        return station;
    }

    @BeforeEach
    void emptyPushQueue() {
        // The loop ends only once getPushQueue returns null. The tests then read only the lists
        // their own runs queued, in order.
        while (QueuesUtil.getPushQueue() != null) {
        }
    }

    @Test
    void meterResetIsBilledAtTheMeterScaleForChargeAndDischarge() {
        EarningsCalculateService service = template(period("00:00", "23:59", "0.5", null));
        // unit 2 (x1000): 1000 -> 1500, reset, 200 -> 400 gives 500 + 200
        List<StationHomeRespVo> data = readings("01:00=1.00", "02:00=1.50", "03:00=0.20", "04:00=0.40");
        // The 700 at price 0.5 gives 350.0000, and the total of 400 is the last reading, 0.40, at
        // the same ×1000 scale.
        new CalculateThread(station(), service, data, 0, 7, DAY, 2).run();
        new DisCalculateThread(station(), service, data, 1, 7, DAY, 2).run();
        // The two iterations read the two queued lists, first the charge run's and then the
        // discharge run's, so both rules are held to the same numbers.
        for (int i = 0; i < 2; i++) {
            EarningsCalculate earn = QueuesUtil.getPushQueue().get(0);
            assertEquals(0, new BigDecimal("700").compareTo(earn.getElec()), "elec " + earn.getElec());
            assertEquals(new BigDecimal("350.0000"), earn.getDigital());
            assertEquals(0, new BigDecimal("400").compareTo(earn.getTotal()));
        }
    }

    @Test
    void discountScalesTheAmountAndAPeriodAfterTheLastReadingIsZero() {
        EarningsCalculateService service = template(period("00:00", "11:59", "1", "0.5"), period("12:00", "23:59", "1", null));
        // The first period reads 100→200, which is 100 at price 1 with discount 0.5, giving
        // 50.0000. The second period starts after the last reading at 10:00 and gets zero, yet its
        // total still shows that reading, 200.
        new CalculateThread(station(), service, readings("00:00=100", "05:00=150", "10:00=200"), 0, 7, DAY, 1).run();
        List<EarningsCalculate> earnings = QueuesUtil.getPushQueue();
        assertEquals(2, earnings.size());
        assertEquals(new BigDecimal("50.0000"), earnings.get(0).getDigital());
        assertEquals(0, new BigDecimal("100").compareTo(earnings.get(0).getElec()));
        // equals with BigDecimal.ZERO requires scale 0, so the empty period's digital is plain
        // zero, not 0.0000.
        assertEquals(BigDecimal.ZERO, earnings.get(1).getDigital());
        assertEquals(0, BigDecimal.ZERO.compareTo(earnings.get(1).getElec()));
        assertEquals(0, new BigDecimal("200").compareTo(earnings.get(1).getTotal()));
    }

    @Test
    void rateTypePeriodsSharingARateTypeBillTheMetersDayOnce() {
        EarningsCalculateSub morning = period("08:00", "10:59", "1", null);
        EarningsCalculateSub evening = period("17:00", "18:59", "1", null);
        morning.setRateType(1);
        evening.setRateType(1);
        EarningsCalculateService service = template(morning, evening);
        List<StationHomeRespVo> data = readings("00:00=100", "12:00=160", "23:00=215");
        // Neither period contains a reading, yet the first period of rate type 1 gets the meter's
        // whole day at price 1, giving 115.0000.
        new ElecRateCalculateThread(station(), service, data, 0, 8, DAY, 1, 1).run();
        new ElecRateDisCalculateThread(station(), service, data, 1, 8, DAY, 1, 1).run();
        // Each iteration takes the next queued list, the charge run's first and the discharge
        // run's second.
        for (int i = 0; i < 2; i++) {
            List<EarningsCalculate> earnings = QueuesUtil.getPushQueue();
            // the E1 meter's whole day, 215 - 100, once; nothing is left for the later period
            assertEquals(0, new BigDecimal("115").compareTo(earnings.get(0).getElec()), "elec " + earnings.get(0).getElec());
            assertEquals(new BigDecimal("115.0000"), earnings.get(0).getDigital());
            assertEquals(0, BigDecimal.ZERO.compareTo(earnings.get(1).getElec()), "elec " + earnings.get(1).getElec());
            assertEquals(BigDecimal.ZERO, earnings.get(1).getDigital());
        }
    }
}
