/*
 * Builds one day's per-tariff energy and amount records for a station from meter readings and
 * pushes them to a shared queue. run() passes the stored begin time and flag to calculate.
 * calculate fetches the station's rate template entries for that flag and day and keeps those
 * whose rate type equals rateType. For each kept entry it scans the readings, scaled by unitType,
 * for the rise above a base reading and multiplies that rise by the entry's price. The records
 * reach QueuesUtil.setPushQueue in one batch, and only when at least one entry matched.
 */
package com.ho.business.threads.elecRate;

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

public class ElecRateDisCalculateThread implements Runnable{

    private static final Logger log = LoggerFactory.getLogger(ElecRateDisCalculateThread.class);

    private Station station ;
    private EarningsCalculateService earningsCalculateService;
    private List<StationHomeRespVo> datas;
    /**
     * Serves both as the template query filter and as the type written to each record.
     */
    private Integer flag;
    private Integer srcId;
    private String beginTime;
    /**
     * With 2 readings are multiplied by 1000, with 3 by 1,000,000; any other value leaves them
     * unchanged.
     */
    private Integer unitType;
    /**
     * Template entries with a different rate type are ignored.
     */
    private Integer rateType;


    public ElecRateDisCalculateThread(Station station ,EarningsCalculateService earningsCalculateService,List<StationHomeRespVo> datas,Integer flag,Integer srcId,String beginTime,Integer unitType,Integer rateType){
        this.station = station;
        this.earningsCalculateService = earningsCalculateService;
        this.datas = datas ;
        this.flag = flag;
        this.srcId = srcId;
        this.beginTime = beginTime;
        this.unitType = unitType;
        this.rateType = rateType;
    }

    @Override
    public void run(){
        calculate(beginTime,flag);
    }

    private void calculate(String yesterdayStr,Integer flag){
        List<EarningsCalculate> list = new ArrayList<>();
        EarningsCalculate earn = null;
        // Entries are handled in the returned order, and a null entry ends the loop for all that
        // follow.
        List<EarningsCalculateSub> elecTemplateSubs = earningsCalculateService.queryElecRateTemplateSubByStationId(station.getId(),flag,yesterdayStr);
        // index and totalCharge persist across matching entries, so each later entry resumes after
        // the last scanned reading and starts with the previous total.
        int index = 0;
        // Reset per entry; it holds the priced energy of the current entry.
        BigDecimal data = null;
        BigDecimal baseDigital = BigDecimal.ZERO;
        BigDecimal preDigital = BigDecimal.ZERO;
        BigDecimal lastDigital = BigDecimal.ZERO;

        BigDecimal totalCharge = BigDecimal.ZERO;
        for(int i=0;i<elecTemplateSubs.size();i++){
            data = BigDecimal.ZERO;
            EarningsCalculateSub sub = elecTemplateSubs.get(i);
            if(sub == null){
                break;
            }else{
                BigDecimal elec = BigDecimal.ZERO;
                String type = sub.getType();
                Integer subRateType = sub.getRateType();
                // A non-matching entry gets no record at all.
                if(subRateType.equals(rateType)){
                    BigDecimal price = sub.getPrice();
                    earn = new EarningsCalculate();

                    earn.setDay(yesterdayStr);
                    earn.setGroupId(station.getGroupId());
                    earn.setStationId(station.getId());
                    earn.setSrcId(srcId);
                    earn.setPrice(price);
                    earn.setRateType(type);
                    earn.setType(flag);
                    earn.setCreateTime(new Date());
                    // These starting values remain when the scan finds nothing: zero energy and
                    // amount, plus the total carried from earlier entries.
                    earn.setTotal(totalCharge);
                    earn.setElec(elec);
                    earn.setDigital(BigDecimal.ZERO);
                    // index only ever becomes datas.size(), so after one entry finishes at the
                    // last reading with a non-zero lastDigital, every later matching entry skips
                    // the scan.
                    for(int j=index;j<datas.size();j++){
                        if(index!=0){
                            if(j==index){
                                preDigital = datas.get(j-1).getDigital();
                            }
                        }
                        BigDecimal digital = null;
                        switch (unitType){
                            case 2:
                                // For unitType 2 a raw reading of 2.25 becomes 2250.
                                digital = datas.get(j).getDigital().multiply(new BigDecimal(1000));
                                preDigital = preDigital.multiply(new BigDecimal(1000));
                                break;
                            case 3:
                                digital = datas.get(j).getDigital().multiply(new BigDecimal(1000)).multiply(new BigDecimal(1000));
                                preDigital = preDigital.multiply(new BigDecimal(1000)).multiply(new BigDecimal(1000));
                                break;
                            default:
                                digital = datas.get(j).getDigital();
                                break;
                        }
                        // The first reading scanned is the base, so the following check always
                        // holds for it with a difference of zero.
                        if(j==index){
                            baseDigital = digital;
                        }
                        // A reading at or below the base becomes the new base. For example,
                        // readings 80, 40, 55 end with base 40 and energy 15.
                        if(digital.subtract(baseDigital).compareTo(BigDecimal.ZERO)<=0){
                            baseDigital = digital;
                            // While index is zero, preDigital is zero, so nothing is added on a
                            // first scan.
                            if(preDigital.compareTo(BigDecimal.ZERO)>0){
                                elec = elec.add(preDigital.subtract(baseDigital));
                            }

                        }

                        // Only a final raw reading above zero updates lastDigital; otherwise it
                        // keeps its earlier value, which may be zero.
                        if(j+1==datas.size()&&datas.get(j).getDigital().compareTo(BigDecimal.ZERO)>0){
                            lastDigital = digital;
                        }

                        // Example with price 2 and readings 10, 12, 15: base 10, lastDigital 15,
                        // energy 5, amount 10 stored as 10.0000, and 15 becomes the carried total.
                        if(lastDigital.compareTo(BigDecimal.ZERO)!=0&&j+1==datas.size()){
                            totalCharge = lastDigital;
                            data = data.add(lastDigital.subtract(baseDigital).multiply(price));
                            index = j + 1;
                            elec = elec.add(lastDigital.subtract(baseDigital));
                            // The amount is rounded to four decimal places via String.format.
                            earn.setDigital(new BigDecimal(String.format("%.4f",data )));
                        }

                    }
                    // These assignments overwrite the starting values with the scan's results.
                    earn.setTotal(totalCharge);
                    earn.setElec(elec);
                    // Each record is printed to standard error rather than to the logger.
                    System.err.println(Thread.currentThread().getName()+">>>>>>"+yesterdayStr+">>>>>>>>charge:"+earn);
                    list.add(earn);
                }
            }
        }
        // The list cannot be null here; the size check prevents queueing an empty batch.
        if(list!=null&&list.size()>0){
            QueuesUtil.setPushQueue(list);
        }
    }

}
