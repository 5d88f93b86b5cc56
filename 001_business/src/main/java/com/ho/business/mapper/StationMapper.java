/*
 * MyBatis lookups of stations by id or by group.
 */
package com.ho.business.mapper;

import com.ho.business.entity.Station;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Select;

@Mapper
public interface StationMapper {

    /**
     * Returns null when no station has that id.
     */
    @Select("SELECT id, group_id, name FROM station WHERE id = #{id}")
    Station selectById(Integer id);

    @Select("SELECT id, group_id, name FROM station WHERE group_id = #{groupId} ORDER BY id")
    List<Station> selectByGroupId(Integer groupId);
}
