package com.ho.flow.feignclient;

import java.util.Map;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;

/**
 * 短信网关
 */
@FeignClient(name = "sms", url = "${feign.sms.url}")
public interface SmsFeignClient {

    /**
     * 发送短信: phone, content
     */
    @PostMapping("/sms/send")
    void send(@RequestBody Map<String, String> sms);
}
