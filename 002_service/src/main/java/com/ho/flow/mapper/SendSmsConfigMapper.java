/*
 * MyBatis mapper that returns, in row id order, the phone numbers a station has set up for one SMS
 * type and alarm level; SendSmsConfigServiceImpl texts each number.
 */
package com.ho.flow.mapper;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

@Mapper
public interface SendSmsConfigMapper {

    /** 电站为该短信类型与告警级别配置的接收号码 */
    @Select("SELECT phone FROM send_sms_config WHERE station_id = #{stationId} AND sms_type = #{smsType} AND alarm_level = #{alarmLevel} ORDER BY id")
    List<String> selectPhones(@Param("stationId") Integer stationId, @Param("smsType") Integer smsType, @Param("alarmLevel") String alarmLevel);
}
