/*
 * Selects SMS recipients by station, type and level; alarmLevel is text, for example '1'.
 */
package com.ho.flow.vo.req.SendSmsConfig;

import com.alibaba.fastjson.JSONObject;

import lombok.Data;

/**
 * 短信发送请求
 */
@Data
public class SendSmsConfigQueryReq {

    private Integer stationId;

    private Integer smsType;

    private String alarmLevel;

    /** 短信参数: siteName, content */
    private JSONObject param;
}
