/*
 * Reads alarm_config rows for a group, scope and device type in id order, narrowed to one station
 * only when stationId is not null. Scope takes the FlowConstant.AlarmConfig values: 1 for group
 * level and 2 for station level.
 */
package com.ho.flow.mapper;

import com.ho.flow.vo.AlarmConfig;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

@Mapper
public interface AlarmConfigMapper {

    /** 某范围内某设备类型的告警配置; stationId 为空则不限电站 */
    @Select("<script>SELECT id, group_id, station_id, scope, device_type, col, col_name, sens_type, alarm_level, upper_limit, lower_limit, info0, info1"
            + " FROM alarm_config WHERE group_id = #{groupId} AND scope = #{scope} AND device_type = #{deviceType}"
            + "<if test='stationId != null'> AND station_id = #{stationId}</if> ORDER BY id</script>")
    List<AlarmConfig> selectList(@Param("groupId") Integer groupId, @Param("stationId") Integer stationId,
                                 @Param("scope") Integer scope, @Param("deviceType") String deviceType);
}
