package com.ho.business.feignclient;

import com.ho.business.entity.HeartbeatResp;
import com.ho.business.entity.OrderIssuedReqVO;
import com.ho.business.entity.OrderProcessResp;
import com.ho.common.tools.exception.DataResult;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;

/**
 * 设备指令网关
 */
@FeignClient(name = "file-center", url = "${feign.file-center.url}")
public interface FileCenterFeignClient {

    /**
     * 下发指令; heartbeatStatus 为 1 表示设备在线并已下发
     */
    @PostMapping("/order/orderIssued")
    DataResult<HeartbeatResp> orderIssued(@RequestBody OrderIssuedReqVO orderIssuedReqVO);

    /**
     * 指令执行进度; isEnd 为 1 完成, 2 失败
     */
    @PostMapping("/order/progressBar")
    DataResult<OrderProcessResp> progressBar(@RequestBody OrderIssuedReqVO orderIssuedReqVO);
}
