/*
 * Computes one day's per-tariff energy and amount records for a station from a list of meter
 * readings and hands them to a shared push queue. run() calls calculate with the stored begin time
 * and flag. calculate loads the station's rate template entries for that flag and day and keeps
 * those whose rate type equals this thread's rateType. For each kept entry it walks the readings
 * to get the energy since a base reading, scaled by unitType, and that energy times the entry's
 * price. The records are passed together to QueuesUtil.setPushQueue, and only when at least one
 * entry matched.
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

public class ElecRateCalculateThread implements Runnable{

    private static final Logger log = LoggerFactory.getLogger(ElecRateCalculateThread.class);

    private Station station ;
    private EarningsCalculateService earningsCalculateService;
    private List<StationHomeRespVo> datas;
    /**
     * Used both as a filter for the template query and as the type stored on each record.
     */
    private Integer flag;
    private Integer srcId;
    private String beginTime;
    /**
     * A value of 2 scales readings by 1000 and 3 scales them by 1,000,000 before any difference is
     * taken; other values use readings as given.
     */
    private Integer unitType;
    /**
     * Only template entries whose rate type equals this value produce records.
     */
    private Integer rateType;


    public ElecRateCalculateThread(Station station ,EarningsCalculateService earningsCalculateService,List<StationHomeRespVo> datas,Integer flag,Integer srcId,String beginTime,Integer unitType,Integer rateType){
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
        // Entries are processed in the order returned, and a null entry stops processing of every
        // later entry.
        List<EarningsCalculateSub> elecTemplateSubs = earningsCalculateService.queryElecRateTemplateSubByStationId(station.getId(),flag,yesterdayStr);
        // index and totalCharge carry over between matching entries, so a later entry starts
        // scanning after the reading where the previous one stopped and starts from its total.
        int index = 0;
        // Reset to zero for each entry; it collects price times energy for the current entry.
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
                // Entries of any other rate type are skipped and produce no record.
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
                    // These starting values remain when the scan below finds nothing: zero energy
                    // and amount, and the total carried from earlier entries.
                    earn.setTotal(totalCharge);
                    earn.setElec(elec);
                    earn.setDigital(BigDecimal.ZERO);
                    // index is only ever set to datas.size(), so once one entry reaches the final
                    // reading with a non-zero lastDigital, later matching entries skip this loop
                    // and keep zero energy and amount.
                    for(int j=index;j<datas.size();j++){
                        if(index!=0){
                            if(j==index){
                                preDigital = datas.get(j-1).getDigital();
                            }
                        }
                        BigDecimal digital = null;
                        switch (unitType){
                            case 2:
                                // With unitType 2 a raw reading of 1.5 becomes 1500.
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
                        // The first scanned reading becomes the base, and the check below then
                        // also holds for it because its difference is zero.
                        if(j==index){
                            baseDigital = digital;
                        }
                        // A reading not above the base, such as a flat or falling counter, moves
                        // the base down to it. For example, readings 100, 50, 70 end with base 50
                        // and energy 20.
                        if(digital.subtract(baseDigital).compareTo(BigDecimal.ZERO)<=0){
                            baseDigital = digital;
                            // preDigital stays zero while index is zero, so on a first scan this
                            // adds nothing.
                            if(preDigital.compareTo(BigDecimal.ZERO)>0){
                                elec = elec.add(preDigital.subtract(baseDigital));
                            }

                        }

                        // Only a positive raw final reading is captured; otherwise lastDigital
                        // keeps its earlier value, which may be zero.
                        if(j+1==datas.size()&&datas.get(j).getDigital().compareTo(BigDecimal.ZERO)>0){
                            lastDigital = digital;
                        }

                        // Example with price 0.5 and readings 100, 105, 112: base 100, lastDigital
                        // 112, energy 12, amount 6 stored as 6.0000, and 112 becomes the running
                        // total.
                        if(lastDigital.compareTo(BigDecimal.ZERO)!=0&&j+1==datas.size()){
                            totalCharge = lastDigital;
                            data = data.add(lastDigital.subtract(baseDigital).multiply(price));
                            index = j + 1;
                            elec = elec.add(lastDigital.subtract(baseDigital));
                            // The amount is rounded to four decimal places through a formatted
                            // string.
                            earn.setDigital(new BigDecimal(String.format("%.4f",data )));
                        }

                    }
                    // The values found by the scan overwrite the starting values set above.
                    earn.setTotal(totalCharge);
                    earn.setElec(elec);
                    // Each record is printed to standard error, not to the class logger.
                    System.err.println(Thread.currentThread().getName()+">>>>>>"+yesterdayStr+">>>>>>>>charge:"+earn);
                    list.add(earn);
                }
            }
        }
        // The list is never null; the size check keeps an empty batch off the queue.
        if(list!=null&&list.size()>0){
            QueuesUtil.setPushQueue(list);
        }
    }

}
