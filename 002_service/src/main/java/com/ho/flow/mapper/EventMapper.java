/*
 * Reads and writes the event table through MyBatis annotations built from shared fragments.
 * COLUMNS and VALUES list the same 20 columns in the same order for inserts and selects. CONDITION
 * filters the two list selects by optional station, group, device, creation-time range and level
 * list, and <where> drops a leading AND when stationId is null. Updates either set an event's
 * non-null fields, refresh the value and description of a running alarm, or confirm a list of ids
 * as one user. An event that recovers another points to it through before_event_id.
 */
package com.ho.flow.mapper;

import com.ho.common.tools.entity.UserDetailRespVO;
import com.ho.flow.vo.Event;
import com.ho.flow.vo.req.AlarmConfig.AlarmConfigQueryVo;

import java.util.List;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

@Mapper
public interface EventMapper {

    /**
     * `signal` is quoted because SIGNAL is a reserved word in MySQL and MariaDB. The column order
     * here must match VALUES, since inserts pair them by position.
     */
    String COLUMNS = "id, group_id, station_id, target_device, device_type, device_type_id, `signal`, sens_type, event_type, event_level,"
            + " description, value, is_recovery, status, confirm_man, confirm_time, before_event_id, time_stamp, create_time, update_time";

    /**
     * Every parameter is read under the name e: insert binds its event as e and insertBatch names
     * its foreach item e, so both use this one fragment.
     */
    String VALUES = "(#{e.id}, #{e.groupId}, #{e.stationId}, #{e.targetDevice}, #{e.deviceType}, #{e.deviceTypeId}, #{e.signal}, #{e.sensType},"
            + " #{e.eventType}, #{e.eventLevel}, #{e.description}, #{e.value}, #{e.isRecovery}, #{e.status}, #{e.confirmMan}, #{e.confirmTime},"
            + " #{e.beforeEventId}, #{e.timeStamp}, #{e.createTime}, #{e.updateTime})";

    /** 查询条件: 电站、集团、设备、事件级别与创建时间区间, 各项为空则不限 */
    String CONDITION = "<where><if test='stationId != null'> station_id = #{stationId}</if>"
            + "<if test='groupId != null'> AND group_id = #{groupId}</if>"
            + "<if test='targetDevice != null'> AND target_device = #{targetDevice}</if>"
            + "<if test='startTime != null'> AND create_time &gt;= #{startTime}</if>"
            + "<if test='endTime != null'> AND create_time &lt;= #{endTime}</if>"
            + "<if test='eventLevelList != null and eventLevelList.size() > 0'> AND event_level IN"
            + "<foreach collection='eventLevelList' item='level' open='(' separator=',' close=')'>#{level}</foreach></if></where>";

    /**
     * id is written as the event carries it, with no generated key, so the caller sets it before
     * inserting.
     */
    @Insert("INSERT INTO event (" + COLUMNS + ") VALUES " + VALUES)
    int insert(@Param("e") Event event);

    /**
     * Builds one INSERT with a value tuple per event, joined by commas. The list must hold at
     * least one event for the statement to have a tuple.
     */
    @Insert("<script>INSERT INTO event (" + COLUMNS + ") VALUES <foreach collection='list' item='e' separator=','>" + VALUES + "</foreach></script>")
    int insertBatch(@Param("list") List<Event> list);

    /**
     * Only non-null fields are written. update_time = NOW() comes last in every case, so the SET
     * clause is never empty and never ends in a field's comma.
     */
    @Update("<script>UPDATE event <set><if test='status != null'>status = #{status},</if><if test='confirmMan != null'>confirm_man = #{confirmMan},</if>"
            + "<if test='confirmTime != null'>confirm_time = #{confirmTime},</if><if test='value != null'>value = #{value},</if>"
            + "<if test='description != null'>description = #{description},</if><if test='isRecovery != null'>is_recovery = #{isRecovery},</if>"
            + "update_time = NOW()</set> WHERE id = #{id}</script>")
    int updateByPrimaryKeySelective(Event event);

    /** 持续中的告警: 更新其值与描述 */
    @Update("UPDATE event SET value = #{value}, description = #{description}, update_time = NOW() WHERE id = #{id}")
    int updateBatchById(Event event);

    /** 由 user 确认这些事件 */
    @Update("<script>UPDATE event SET status = 1, confirm_man = #{user.username}, confirm_time = NOW() WHERE id IN"
            + "<foreach collection='ids' item='id' open='(' separator=',' close=')'>#{id}</foreach></script>")
    int updateByIds(@Param("ids") List<Long> ids, @Param("user") UserDetailRespVO user);

    /** 符合条件的事件, 新的在前 */
    @Select("<script>SELECT " + COLUMNS + " FROM event " + CONDITION + " ORDER BY create_time DESC, id DESC</script>")
    List<Event> selectByTargetDevice(AlarmConfigQueryVo query);

    /** 符合条件的事件, 旧的在前 */
    @Select("<script>SELECT " + COLUMNS + " FROM event " + CONDITION + " ORDER BY create_time, id</script>")
    List<Event> selectByTargetDeviceAsc(AlarmConfigQueryVo query);

    /** 电站最近一条未恢复且未确认的综合告警 */
    @Select("SELECT " + COLUMNS + " FROM event WHERE station_id = #{stationId} AND `signal` = 'polymerization' AND is_recovery = 0 AND status = 0"
            + " ORDER BY create_time DESC, id DESC LIMIT 1")
    Event selectLastTime(AlarmConfigQueryVo query);

    /** 恢复了该告警的事件 */
    @Select("SELECT " + COLUMNS + " FROM event WHERE before_event_id = #{beforeEventId} LIMIT 1")
    Event selectByBeforeEventId(Long beforeEventId);
}
