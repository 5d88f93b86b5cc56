package com.ho.flow.service;

import com.ho.flow.vo.req.SendSmsConfig.SendSmsConfigQueryReq;

/**
 * 短信推送
 */
public interface SendSmsConfigService {

    /**
     * 给电站为该短信类型与告警级别配置的每个接收人发送短信
     */
    void sendSms(SendSmsConfigQueryReq req);
}
