/*
 * The worker receives one meter's readings for a day and fetches that station's tariff periods for
 * the given flag and day. It then walks the readings with a single cursor, index, that only moves
 * forward, so each period resumes where the previous one stopped. The state kept between periods
 * (baseDigital, lastDigital, preDigital, totalCharge) links consecutive periods, so each period's
 * energy is the rise of the cumulative reading across it. The walk assumes datas is in time order,
 * with the last element being the latest reading. The per-period entries are handed to
 * QueuesUtil's push queue as one list.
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
 * Splits one day of cumulative meter readings across the tariff periods of the station's
 * template. It builds one EarningsCalculate per period and pushes them together.
 *
 * @ClassName CalculateThread
 * @Description 计算充电/放电
 */
public class CalculateThread implements Runnable {
    private static final Logger log = LoggerFactory.getLogger(CalculateThread.class);

    private Station station;
    private EarningsCalculateService earningsCalculateService;
    /**
     * Cumulative readings. Each date must parse with DateUtil.parse and begin with the day in the
     * same format as beginTime, because its first ten characters are compared with that day.
     */
    private List<StationHomeRespVo> datas;
    private Integer flag;
    private Integer srcId;
    private String beginTime;
    /**
     * A value of 2 scales readings by 1000, 3 scales them by 1000000, and any other value leaves
     * them as read.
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
    public CalculateThread(Station station, EarningsCalculateService earningsCalculateService, List<StationHomeRespVo> datas,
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
     * The day being settled is the beginTime given to the constructor, not the current date.
     */
    @Override
    public void run() {
        //充电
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
        // Periods are handled in the order the service returns them. A null period ends the loop,
        // so the periods after it get no entry.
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
            // The end gets ":59" so the period includes its last minute: "10:00" to "13:00" covers
            // 10:00:00 through 13:00:59, and DateUtil.isIn counts both bounds.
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
            // totalCharge here is whatever an earlier period set; it stays zero until the last
            // reading has been reached.
            earn.setTotal(totalCharge);
            earn.setElec(elec);
            earn.setDiscount(discount);
            earn.setDigital(BigDecimal.ZERO);


            if (this.datas.size() > 0 ) {
                StationHomeRespVo stationHomeRespVo = this.datas.get(this.datas.size() - 1);
                String date = stationHomeRespVo.getDate();
                DateTime lastDataDate = DateUtil.parse(date);

                // A period that starts after the latest reading gets a zero entry without a scan.
                // For example, with the last reading at 15:00, a 17:00–21:00 period is added with
                // digital and elec at 0, and index stays where it was.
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
                    // preDigital takes the raw reading just before the cursor. The unit switch
                    // below scales it once on this pass, and that scaled value is what baseDigital
                    // copies.
                    preDigital = this.datas.get(j - 1).getDigital();

                }

                // The day part of the timestamp, used below to tell readings of the settled day
                // from readings of later days.
                String dataDay = dataTime.substring(0, 10);

                //按照单位判断,
                BigDecimal digital = null;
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
                    // For later periods the base is the reading before the cursor, so the interval
                    // that spans the boundary is billed to the new period. The first period starts
                    // from its own first reading.
                    baseDigital = preDigital;
                }


                //时间区间判断,结果前置,数据不连续判断最后的有效值
                if (DateUtil.isIn(dataDate, beginDate, endDate) || (j + 1) == this.datas.size()) {
                    // Only positive raw readings move lastDigital; a zero reading keeps the
                    // previous value. The final reading counts even when it lies outside the
                    // period. lastDigital is never reset between periods.
                    if (this.datas.get(j).getDigital().compareTo(BigDecimal.ZERO) > 0) {
                        lastDigital = digital;
                    }
                }


                //该区域数据采集为无效,结束计算
                if (j != 0 && !DateUtil.isIn(dataDate, beginDate, endDate) && lastDigital.compareTo(BigDecimal.ZERO) == 0) {
                    // Reached only when this reading lies outside the period and no positive
                    // reading has appeared yet. The period keeps zero values, and the next period
                    // starts from this reading.
                    index = j;
                    break;
                }

                //lastDigital --------> basedigital 数据无效结束该时段计算
                if (lastDigital.compareTo(BigDecimal.ZERO) != 0) {

                    //一个时段结束
                    if (DateUtil.isIn(dataDate, beginDate, endDate) || (j + 1) == this.datas.size()) {
                        //获取最新电量，判断发生突变
                        BigDecimal difference = lastDigital.subtract(baseDigital);

                        // A reading below the base is taken as a meter reset. The previous reading
                        // minus base is billed, then the base moves to the current reading, both
                        // at the meter's unit scale.
                        if (difference.compareTo(BigDecimal.ZERO) < 0) {
                            // Example: with base 500, previous reading 520 and current reading 3,
                            // 20 is billed, the base becomes 3, and the period's rise is measured
                            // from 3 afterwards.
                            BigDecimal previous = this.datas.get(j - 1).getDigital().multiply(unitType == 2 ? new BigDecimal(1000) : unitType == 3 ? new BigDecimal(1000000) : BigDecimal.ONE);
                            data = data.add((previous.subtract(baseDigital)).multiply(price).multiply(discount));
                            elec = elec.add(previous.subtract(baseDigital));

                            baseDigital = digital;
                        }
                    }

                    //当天时段外的数据，结束本时段循环
                    if (j + 1 < this.datas.size() && !DateUtil.isIn(dataDate, beginDate, endDate) && dataDay.equals(yesterdayStr)) {
                        // The first same-day reading after the period closes it and becomes the
                        // next cursor. Example with unit 1, periods 10:00–10:59 and 11:00–11:59,
                        // and readings 100 at 10:00, 103 at 10:30, 105 at 11:00 and 108 at 11:30.
                        // The first period closes at the 11:00 reading with 103−100=3. The second
                        // starts from base 103, reaches the last reading and takes 108−103=5, so
                        // the two add up to 108−100.
                        data = data.add((lastDigital.subtract(baseDigital)).multiply(price).multiply(discount));
                        index = j;
                        // %.4f rounds the money to four decimals, half-up, before it is stored.
                        earn.setDigital(new BigDecimal(String.format("%.4f", data)));
                        elec = elec.add(lastDigital.subtract(baseDigital));
                        break;
                    }
                    //最后一条数据,记录总量
                    else if ((j + 1) == this.datas.size()) {
                        // Reached at the final reading. The loop ends without a break and index
                        // points at that reading, so later periods that start after it take the
                        // zero branch above. The totalCharge set here is stored on this entry and
                        // on every later one.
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
            log.info("xwz print {}>>>>>>{}>>>>>>>>charge:{}", Thread.currentThread().getName(), yesterdayStr, earn);
            System.err.println(Thread.currentThread().getName() + ">>>>>>" + yesterdayStr + ">>>>>>>>charge:" + earn);
            list.add(earn);

        }
        // The list is never null here. Nothing is pushed when the template has no periods or when
        // its first period is null.
        if (list != null && list.size() > 0) {
            // All periods of the day are pushed together as one list.
            QueuesUtil.setPushQueue(list);
        }
    }
}
