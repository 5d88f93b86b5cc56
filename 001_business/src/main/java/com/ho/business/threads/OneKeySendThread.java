/*
 * Sends a station's orders one at a time through the file-center client, like OneKeyControlThread
 * but with up to five attempts, a one-second pause before each resend, and a shorter poll. After
 * each order finishes it updates the station's entry in the Redis hash send_progress. That entry
 * holds a percentage, an end flag, and success and failure lists of table and tag names. Finished
 * orders are taken from the head of the list passed in, which empties as the run proceeds.
 */
package com.ho.business.threads;

import com.ho.business.entity.HeartbeatResp;
import com.ho.business.entity.OrderIssuedReqVO;
import com.ho.business.entity.OrderIssuedVO;
import com.ho.business.entity.OrderProcessResp;
import com.ho.business.entity.ResutData;
import com.ho.business.entity.SendResultVo;
import com.ho.business.feignclient.FileCenterFeignClient;
import com.ho.common.tools.constant.CommonConstant;
import com.ho.common.tools.exception.DataResult;
import com.ho.common.tools.service.RedisService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class OneKeySendThread implements Runnable{

   private  FileCenterFeignClient fileCenterFeignClient;
    private  List<OrderIssuedReqVO> orders;
    private  Integer   stationId;
    private  RedisService redisService;


    public OneKeySendThread(FileCenterFeignClient fileCenterFeignClient,
                            List<OrderIssuedReqVO> orders,
                            Integer   stationId,
                            RedisService redisService){
        this.fileCenterFeignClient = fileCenterFeignClient;
        this.orders = orders;
        this.stationId = stationId;
        this.redisService=redisService;
    }

    @Override
    public void run() {
        System.out.println(Thread.currentThread().getName()+">>开始执行");
        int   count=0;
        // size is fixed at the start, so progress counts removals against the original length.
        int   size=orders.size();
        OrderIssuedReqVO vo=null;
        // These lists are used only until a stored entry exists; after that each pass works on the
        // lists read back from Redis.
        List<ResutData>  sussessDatas  =new ArrayList<>( 0 );
        List<ResutData>  failDatas  =new ArrayList<>( 0 );
        ResutData  sussess =null;//成功数据
        ResutData  fail    =null;//失败数据
        // 处理完的指令会从列表头部移除，因此始终取当前位置的指令
        for(int i=0 ;i<orders.size();){
            // Status starts as ONE, so at count 5 nothing is sent and the order goes straight to
            // polling; counts 1 to 4 resend after a one-second pause.
            Integer status=CommonConstant.ONE;
            if(count==0){
                vo=orders.get(i);
                      status =sendData(vo);
            }

            if(count>0&&count<5){
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                status =sendData(vo);

            }


            if(CommonConstant.ZERO.equals(status)){
                System.out.println("OneKeySendThread本次未下发成功,电站："+(vo==null ? "" : vo.getStationId()));
                count++;
                continue;
            }
            boolean bar=progressBar(vo);
            if(bar||count==5){
                orders.remove(0);
                int remaining = orders.size();
                // Example: with 3 orders and 2 left, (3 - 2) / 3 rounds to 0.33 at two places,
                // giving 33.00; with none left it is 1.00, giving 100.00, which compareTo treats
                // as equal to 100, so isEnd becomes 1.
                BigDecimal progress = new BigDecimal(size).subtract(new BigDecimal(remaining)).divide(new BigDecimal(size),2, BigDecimal.ROUND_HALF_UP).multiply(new BigDecimal(100));
                SendResultVo  sendVo  =  ( SendResultVo ) redisService.hget("send_progress", String.valueOf(stationId));
                // An entry already stored for this station, including one from an earlier run
                // still within the expiry, is appended to rather than replaced.
                if(sendVo == null) {
                    sendVo = new SendResultVo();
                }  else {
                    sussessDatas=sendVo.getSussessDatas();
                    failDatas=sendVo.getFailDatas();

                }

                sendVo.setBar(String.format("%.2f", progress));
                sendVo.setIsEnd(progress.compareTo(new BigDecimal(100)) == 0 ? 1 : 0);

                // Each point in the order's list adds one record, so the success and failure
                // counts count points, not orders; a removal at count 5 lands in the failure list
                // only when the last poll returned false.
                if(bar){//成功
                    for( OrderIssuedVO orderIssuedVO:vo.getList()){
                        sussess =new ResutData();
                        sussess.setTabName(orderIssuedVO.getTabName());
                        sussess.setTagName(orderIssuedVO.getTagName());
                        sussessDatas.add(sussess);
                    }
                }
                if(!bar){//失败
                    for( OrderIssuedVO orderIssuedVO:vo.getList()){
                        fail =new ResutData();
                        fail.setTabName(orderIssuedVO.getTabName());
                        fail.setTagName(orderIssuedVO.getTagName());
                        failDatas.add(fail);
                    }
                }
                sendVo.setType(1);
                sendVo.setFailDatas(failDatas);
                sendVo.setFailTimes(failDatas.size());
                sendVo.setSussessDatas(sussessDatas);
                sendVo.setSussessTimes(sussessDatas.size());
                redisService.hset("send_progress", String.valueOf(stationId), sendVo);

                // The expiry covers the whole hash, so every write delays removal of all stations'
                // entries.
                redisService.expire("send_progress", 4L, TimeUnit.HOURS);
                count=-1;
            }

            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            count++;
        }
    }


    private  Integer sendData(OrderIssuedReqVO vo){
        DataResult<HeartbeatResp> heartbeatRespDataResult = fileCenterFeignClient.orderIssued(vo);
        HeartbeatResp data = heartbeatRespDataResult.getData();
        Integer status =CommonConstant.ZERO;
        if(data!=null){
            status  =data.getHeartbeatStatus();
        }
        return  status;
    }

    private    boolean  progressBar(OrderIssuedReqVO vo){
            // Polls up to 5 times, 3 seconds apart; an isEnd other than ONE or TWO runs out the
            // polls and counts as failure.
            for(int i=0;i<5;i++){
                DataResult<OrderProcessResp> orderProcessRespDataResult = fileCenterFeignClient.progressBar(vo);
                if( orderProcessRespDataResult.getData()!=null){
                    OrderProcessResp data = orderProcessRespDataResult.getData();
                    if(data!=null){
                        if(CommonConstant.ONE.equals(data.getIsEnd()))  return  true;
                        if(CommonConstant.TWO.equals(data.getIsEnd()))  return  false;
                    }
                }
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
          return   false;
    }




}
