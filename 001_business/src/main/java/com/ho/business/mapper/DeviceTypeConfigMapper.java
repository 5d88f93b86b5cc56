/*
 * MyBatis mapper for device type configs. It matches group and device type exactly, reads both
 * values from the DeviceTypeQuery properties, and returns rows ordered by id, or an empty list.
 */
package com.ho.business.mapper;

import com.ho.business.entity.DeviceTypeConfig;
import com.ho.business.vo.req.device.DeviceTypeQuery;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Select;

@Mapper
public interface DeviceTypeConfigMapper {

    @Select("SELECT id, group_id, device_type, model_name FROM device_type_config"
            + " WHERE group_id = #{groupId} AND device_type = #{deviceType} ORDER BY id")
    List<DeviceTypeConfig> selectByCondition(DeviceTypeQuery query);
}
