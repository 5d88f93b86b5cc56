/*
 * MyBatis mapper for earnings rows, tariff periods and station meter columns. The SQL sits inline
 * in the annotations, and <script> is used where a clause depends on a parameter.
 */
package com.ho.business.mapper;

import com.ho.business.entity.EarningsCalculate;
import com.ho.business.entity.EarningsCalculateSub;
import com.ho.business.entity.ModelDeviceColComp;

import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

@Mapper
public interface EarningsCalculateMapper {

    /**
     * 电站在某日生效的充电(flag 0)或放电(flag 1)电价时段, 按开始时间排序; rateOnly 时只取带电价类型的时段
     */
    @Select("<script>SELECT id, station_id, flag, begin_time, end_time, type, rate_type, price, discount, start_date, end_date"
            + " FROM elec_template_sub WHERE station_id = #{stationId} AND flag = #{flag}"
            + " AND (start_date IS NULL OR start_date &lt;= #{day}) AND (end_date IS NULL OR end_date &gt;= #{day})"
            + "<if test='rateOnly'> AND rate_type IS NOT NULL</if> ORDER BY begin_time</script>")
    List<EarningsCalculateSub> selectElecTemplateSub(@Param("stationId") Integer stationId, @Param("flag") Integer flag,
                                                     @Param("day") String day, @Param("rateOnly") boolean rateOnly);

    /**
     * One multi-row INSERT for the whole list; id is left to the database and createTime must be
     * set by the caller. An empty list would leave VALUES with no rows, which is why the service
     * checks for it first.
     */
    @Insert("<script>INSERT INTO earnings_calculate (`day`, group_id, station_id, src_id, type, rate_type, price, discount, elec, digital, total, create_time) VALUES"
            + "<foreach collection='list' item='e' separator=','>(#{e.day}, #{e.groupId}, #{e.stationId}, #{e.srcId}, #{e.type}, #{e.rateType},"
            + " #{e.price}, #{e.discount}, #{e.elec}, #{e.digital}, #{e.total}, #{e.createTime})</foreach></script>")
    int insertBatch(@Param("list") List<EarningsCalculate> list);

    /**
     * With type null the condition is dropped, and both charge and discharge rows of that day are
     * removed; returns the number of rows deleted.
     */
    @Delete("<script>DELETE FROM earnings_calculate WHERE `day` = #{day} AND station_id = #{stationId}"
            + "<if test='type != null'> AND type = #{type}</if></script>")
    int deleteByStationId(@Param("day") String day, @Param("stationId") Integer stationId, @Param("type") Integer type);

    /**
     * beginTime is not selected, so it stays null until the caller sets it; ordering by id keeps
     * the queue order the same across runs.
     */
    @Select("SELECT id, station_id, src_id, device_type, device_col, type, unit_type, rate_type FROM model_device_col_comp"
            + " WHERE station_id = #{stationId} ORDER BY id")
    List<ModelDeviceColComp> selectColumnsByStationId(Integer stationId);
}
