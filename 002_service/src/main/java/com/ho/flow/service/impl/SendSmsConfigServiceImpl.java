/*
 * Sends an alarm SMS through SmsFeignClient to every phone the station has configured for the
 * request's SMS type and alarm level. The text is built once per request, and each number gets its
 * own send call. If no number is configured, nothing is sent.
 */
package com.ho.flow.service.impl;

import com.ho.flow.feignclient.SmsFeignClient;
import com.ho.flow.mapper.SendSmsConfigMapper;
import com.ho.flow.service.SendSmsConfigService;
import com.ho.flow.vo.req.SendSmsConfig.SendSmsConfigQueryReq;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SendSmsConfigServiceImpl implements SendSmsConfigService {

    @Autowired
    SendSmsConfigMapper sendSmsConfigMapper;
    @Autowired
    SmsFeignClient smsFeignClient;

    @Override
    public void sendSms(SendSmsConfigQueryReq req) {
        // The site name goes inside 【】, followed by the content; for example Station 9202 and
        // PCS设备告警 give 【Station 9202】PCS设备告警.
        String content = "【" + req.getParam().getString("siteName") + "】" + req.getParam().getString("content");
        for (String phone : sendSmsConfigMapper.selectPhones(req.getStationId(), req.getSmsType(), req.getAlarmLevel())) {
            // A new map for each recipient carries only the phone and content keys.
            Map<String, String> sms = new HashMap<>();
            sms.put("phone", phone);
            sms.put("content", content);
            smsFeignClient.send(sms);
        }
    }
}
