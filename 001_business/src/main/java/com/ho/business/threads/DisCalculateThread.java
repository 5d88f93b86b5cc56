/*
 * The worker takes one meter's readings for a day and fetches the station's tariff periods for the
 * flag and day it was given. It walks the readings with one forward-only cursor, so each period
 * continues where the previous one stopped. The base, last and total readings, and the
 * previous-reading value, persist across periods, so a period's energy is the rise of the
 * cumulative reading over it. Readings must be in time order, because the last element is taken as
 * the latest. The entries are pushed as one list to the same QueuesUtil push queue that the charge
 * results use.
 */
package com.ho.business.threads;

import cn.hutool.core.date.DateTime;
import cn.hutool.core.date.DateUtil;

import com.ho.business.entity.EarningsCalculate;
import com.ho.business.entity.EarningsCalculateSub;
import com.ho.business.entity.Station;
import com.ho.business.service.EarningsCalculateService;
import com.ho.business.util.QueuesUtil;
import com.ho.common.tools.vo.req.StationHomeRespVo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Discharge counterpart of CalculateThread. It splits one day of cumulative readings across
 * the template periods and pushes one EarningsCalculate per period.
 *
 * @ClassName DisCalculateThread
 * @Description 计算充电/放电
 */
public class DisCalculateThread implements Runnable {
    private static final Logger log = LoggerFactory.getLogger(DisCalculateThread.class);

    private Station station;
    private EarningsCalculateService earningsCalculateService;
    /**
     * Cumulative readings whose dates parse with DateUtil.parse and start with the settled day in
     * beginTime's format, since the first ten characters are compared with it.
     */
    private List<StationHomeRespVo> datas;
    private Integer flag;
    private Integer srcId;
    private String beginTime;
    /**
     * 2 means readings are multiplied by 1000, 3 means by 1000000, and anything else keeps them
     * unscaled.
     */
    private Integer unitType;

    /**
     * 构造函数
     *
     * @param station                站点
     * @param earningsCalculateService 获取电价模板
     * @param datas                  表数据
     * @param flag                   充电/放电
     * @param srcId                  电表ID
     */
    public DisCalculateThread(Station station, EarningsCalculateService earningsCalculateService, List<StationHomeRespVo> datas,
                              Integer flag, Integer srcId, String beginTime, Integer unitType) {
        this.station = station;
        this.earningsCalculateService = earningsCalculateService;
        this.datas = datas;
        this.flag = flag;
        this.srcId = srcId;
        this.beginTime = beginTime;
        this.unitType = unitType;
    }

    /**
     * The settled day comes from the constructor's beginTime.
     */
    @Override
    public void run() {
        //放电
        calculate(this.beginTime, flag);
    }

    /**
     * 逻辑计算充电/放电
     *
     * @param yesterdayStr 统计日期
     */
    private void calculate(String yesterdayStr, Integer flag) {

        //缓存结果集
        List<EarningsCalculate> list = new ArrayList<>();

        //计算结果
        EarningsCalculate earn = null;

        //获取电费模板
        List<EarningsCalculateSub> elecTemplateSubs = this.earningsCalculateService.queryElecTemplateSubByStationId(station.getId(), flag, yesterdayStr);

        //采集数据开始下标
        int index = 0;

        //结果集结果
        BigDecimal data = null;

        //初始化数值
        BigDecimal baseDigital = BigDecimal.ZERO, preDigital = BigDecimal.ZERO,
                lastDigital = BigDecimal.ZERO, totalCharge = BigDecimal.ZERO;
        // Periods follow the service's order; the first null period stops the loop and the rest
        // get no entry.
        for (int i = 0; i < elecTemplateSubs.size(); i++) {
            data = BigDecimal.ZERO;
            BigDecimal elec = BigDecimal.ZERO;
            EarningsCalculateSub sub = elecTemplateSubs.get(i);

            if (sub == null) {
                break;
            }
            // 开始时间
            String beginTime = sub.getBeginTime();
            //结束时间
            String endTime = sub.getEndTime();
            // 类型
            String type = sub.getType();
            // 价格
            BigDecimal price = sub.getPrice();
            // 折扣
            BigDecimal discount = sub.getDiscount() == null ? BigDecimal.ONE : sub.getDiscount();

            // 计算10:00-13:00,取特定时间,计算两时间余差
            DateTime beginDate = DateUtil.parse(yesterdayStr + " " + beginTime + ":00");
            // Appending ":59" keeps the period's last minute inside the inclusive range that
            // DateUtil.isIn checks.
            DateTime endDate = DateUtil.parse(yesterdayStr + " " + endTime + ":59");

            //初始化结果集
            earn = new EarningsCalculate();
            earn.setDay(yesterdayStr);
            earn.setGroupId(this.station.getGroupId());
            earn.setStationId(this.station.getId());
            earn.setSrcId(srcId);
            earn.setPrice(price);
            earn.setRateType(type);
            earn.setType(flag);
            earn.setCreateTime(new Date());
            // Carries the total from an earlier period, or zero before the final reading has been
            // processed.
            earn.setTotal(totalCharge);
            earn.setElec(elec);
            earn.setDiscount(discount);
            earn.setDigital(BigDecimal.ZERO);

            if (this.datas.size() > 0 ) {
                StationHomeRespVo stationHomeRespVo = this.datas.get(this.datas.size() - 1);
                String date = stationHomeRespVo.getDate();
                DateTime lastDataDate = DateUtil.parse(date);

                // A period beginning after the newest reading is recorded with zero values and
                // skipped without moving index.
                if (beginDate.after(lastDataDate)) {
                    list.add(earn);
                    continue;
                }
            }
            //循环数据
            for (int j = index; j < this.datas.size(); j++) {
                String dataTime = this.datas.get(j).getDate();
                DateTime dataDate = DateUtil.parse(dataTime);

                //常规记录前一时间点
                if (index != 0 && j == index) {
                    // The unscaled reading before the cursor; the switch below scales it once on
                    // this pass before baseDigital takes it.
                    preDigital = this.datas.get(j - 1).getDigital();
                }

                String dataDay = dataTime.substring(0, 10);

                //按照单位判断,
                BigDecimal digital = null;
                // For example, with unitType 2 a reading of 1.25 becomes 1250.
                switch (unitType) {
                    default:
                        digital = this.datas.get(j).getDigital();
                        break;
                    case 2:
                        // 兆
                        digital = this.datas.get(j).getDigital().multiply(new BigDecimal(1000));
                        preDigital = preDigital.multiply(new BigDecimal(1000));
                        break;
                    case 3:
                        // 兆兆
                        digital = this.datas.get(j).getDigital().multiply(new BigDecimal(1000)).multiply(new BigDecimal(1000));
                        preDigital = preDigital.multiply(new BigDecimal(1000)).multiply(new BigDecimal(1000));
                        break;
                }

                //获取开始的baseData,当天真正开始的digital
                if (j == index) {
                    baseDigital = digital;
                }

                //判断是跨天，获取前一天值
                if (index != 0 && j == index) {
                    // After the first period the base is the reading before the cursor, so the
                    // boundary interval is billed here and not lost.
                    baseDigital = preDigital;
                }

                //时间区间判断,结果前置,数据不连续判断最后的有效值
                if (DateUtil.isIn(dataDate, beginDate, endDate) || (j + 1) == this.datas.size()) {
                    // Zero readings leave lastDigital unchanged, and the last reading is used even
                    // outside the period. lastDigital carries over from earlier periods.
                    if (this.datas.get(j).getDigital().compareTo(BigDecimal.ZERO) > 0) {
                        lastDigital = digital;
                    }
                }

                //该区域数据采集为无效,结束计算
                if (j != 0 && !DateUtil.isIn(dataDate, beginDate, endDate) && lastDigital.compareTo(BigDecimal.ZERO) == 0) {
                    // Only possible before any positive reading has been seen. The period stays at
                    // zero and the next one resumes here.
                    index = j;
                    break;
                }

                //lastDigital --------> basedigital 数据无效结束该时段计算
                if (lastDigital.compareTo(BigDecimal.ZERO) != 0) {

                    //一个时段结束
                    if (DateUtil.isIn(dataDate, beginDate, endDate) || (j + 1) == this.datas.size()) {
                        //获取最新电量，判断发生突变
                        BigDecimal difference = lastDigital.subtract(baseDigital);

                        // A drop below the base counts as a reset. The previous reading minus base
                        // is billed, and the base restarts from the current value, both scaled.
                        if (difference.compareTo(BigDecimal.ZERO) < 0) {
                            // For example, with base 80, previous reading 95 and current reading
                            // 2, 15 is billed and the base restarts at 2.
                            BigDecimal previous = this.datas.get(j - 1).getDigital().multiply(unitType == 2 ? new BigDecimal(1000) : unitType == 3 ? new BigDecimal(1000000) : BigDecimal.ONE);
                            data = data.add((previous.subtract(baseDigital)).multiply(price).multiply(discount));
                            elec = elec.add(previous.subtract(baseDigital));

                            baseDigital = digital;
                        }
                    }

                    //当天时段外的数据，结束本时段循环
                    if (j + 1 < this.datas.size() && !DateUtil.isIn(dataDate, beginDate, endDate) && dataDay.equals(yesterdayStr)) {
                        // Example with periods 08:00–09:59 and 10:00–11:59 and readings 40 at
                        // 08:00, 46 at 09:00, 50 at 10:00 and 57 at 10:30. The 10:00 reading
                        // closes the first period with 46−40=6. The second uses base 46 and ends
                        // at the last reading with 57−46=11, and together they make 57−40.
                        data = data.add((lastDigital.subtract(baseDigital)).multiply(price).multiply(discount));
                        index = j;
                        // The money figure is rounded half-up to four decimals through %.4f.
                        earn.setDigital(new BigDecimal(String.format("%.4f", data)));
                        elec = elec.add(lastDigital.subtract(baseDigital));
                        break;
                    }
                    //最后一条数据,记录总量
                    else if ((j + 1) == this.datas.size()) {
                        // Only the final reading sets the total. Index stays on it, so periods
                        // starting later go through the zero branch above.
                        totalCharge = lastDigital;
                        data = data.add((lastDigital.subtract(baseDigital)).multiply(price).multiply(discount));
                        index = j;
                        elec = elec.add(lastDigital.subtract(baseDigital));
                        earn.setDigital(new BigDecimal(String.format("%.4f", data)));
                    }

                }
            }

            //结果集存储
            earn.setTotal(totalCharge);
            earn.setElec(elec);
            earn.setDiscount(discount);
            log.info("xwz print {}>>>>>>{}>>>>>>>>discharge:{}", Thread.currentThread().getName(), yesterdayStr, earn);
            System.err.println(Thread.currentThread().getName() + ">>>>>>" + yesterdayStr + ">>>>>>>>disCharge:" + earn);
            list.add(earn);

        }
        // Nothing is pushed when no period was processed, for an empty template or a leading null
        // period.
        if (list != null && list.size() > 0) {
            QueuesUtil.setPushQueue(list);
        }
    }

}
