/*
 * Read-only station lookups by id or by group, each returning mapper results wrapped in a success
 * DataResult.
 */
package com.ho.business.controller;

import com.ho.business.entity.Station;
import com.ho.business.mapper.StationMapper;
import com.ho.common.tools.exception.DataResult;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 电站查询, 供告警程序调用
 */
@RestController
@RequestMapping("/station")
public class StationController {

    @Autowired
    StationMapper stationMapper;

    @GetMapping("/selectByStationId")
    public DataResult<Station> selectByStationId(@RequestParam Integer stationId) {
        // An unknown id makes selectById return null, which still comes back as a success with no
        // data.
        return DataResult.success(stationMapper.selectById(stationId));
    }

    @GetMapping("/selectByGroupId")
    public DataResult<List<Station>> selectByGroupId(@RequestParam Integer groupId) {
        // Empty list when the group has no stations; rows are ordered by id.
        return DataResult.success(stationMapper.selectByGroupId(groupId));
    }
}
