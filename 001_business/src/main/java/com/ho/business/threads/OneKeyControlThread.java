/*
 * Sends one station's control orders one at a time through the file-center client, retrying failed
 * sends and polling each order's progress. After each order finishes it writes that order's
 * outcome to the Redis key send_progress_control:<stationId> with a one-hour expiry. Finished
 * orders are removed from the list passed in. count counts attempts on the current order; after a
 * removal it is set to -1 and raised back to 0, so the next pass fetches a new order.
 */
package com.ho.business.threads;

import com.ho.business.entity.HeartbeatResp;
import com.ho.business.entity.OrderIssuedReqVO;
import com.ho.business.entity.OrderProcessResp;
import com.ho.business.feignclient.FileCenterFeignClient;
import com.ho.common.tools.constant.CommonConstant;
import com.ho.common.tools.exception.DataResult;
import com.ho.common.tools.service.RedisService;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class OneKeyControlThread implements Runnable{

   private  FileCenterFeignClient fileCenterFeignClient;
    private  List<OrderIssuedReqVO> orders;
    private  String   stationId;
    private  RedisService redisService;


    public OneKeyControlThread(FileCenterFeignClient fileCenterFeignClient,
                             List<OrderIssuedReqVO> orders,
                             String stationId,
                               RedisService redisService){
        this.fileCenterFeignClient = fileCenterFeignClient;
        this.orders = orders;
        this.stationId = stationId;
        this.redisService=redisService;
    }

    @Override
    public void run() {
        int   count=0;
        OrderIssuedReqVO vo=null;
        // 处理完的指令会从列表移除，因此始终取当前位置的指令
        for(int i=0 ;i<orders.size();){
            // Status starts as ONE, so at count 3 nothing is sent and the order goes straight to
            // polling; failed sends at counts 0, 1 and 2 retry at once with no pause.
            Integer status=CommonConstant.ONE;
            if(count==0){

                vo=orders.get(i);
                status =sendData(vo);
            }

            if(count>0&&count<3){
                status =sendData(vo);
            }


            if(CommonConstant.ZERO.equals(status)){
                System.out.println("OneKeyControlThread本次未下发成功,电站："+(vo==null ? "" : vo.getStationId()));
                count++;
                continue;
            }
            boolean bar=progressBar(vo);
            // An order that sent but polled as unfinished stays in the list and is resent on the
            // next pass, until count reaches 3.
            if(bar||count==3){
                orders.remove(vo);
                int isEnd=0;
                if(bar){
                    isEnd=1;
                }
                if(!bar){
                    isEnd=2;
                }
                // count 3 overrides the poll, so isEnd is 3 whenever the attempts ran out, even
                // after a successful final poll.
                if(count==3){
                    isEnd=3;
                }

                String redisKey = "send_progress_control:" + stationId;
                // Every finished order overwrites this one key, so it holds only the latest
                // outcome.
                redisService.set(redisKey, isEnd);
                redisService.expire(redisKey, 1L, TimeUnit.HOURS);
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

    /**
     * Polls up to 10 times, 3 seconds apart; isEnd ONE gives true, TWO gives false, and anything
     * else keeps polling until the polls run out, which gives false.
     */
    private    boolean  progressBar(OrderIssuedReqVO vo){
            for(int i=0;i<10;i++){
                System.err.println("progressBar>>>>"+i);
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
