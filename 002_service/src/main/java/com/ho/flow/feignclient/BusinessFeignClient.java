/*
 * Calls the business program's station lookups over HTTP at the URL set by feign.business.url: one
 * station by id, or every station of a group, each wrapped in DataResult.
 */
package com.ho.flow.feignclient;

import com.ho.business.entity.Station;
import com.ho.common.tools.exception.DataResult;

import java.util.List;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * 业务程序
 */
@FeignClient(name = "business", url = "${feign.business.url}")
public interface BusinessFeignClient {

    @GetMapping("/station/selectByStationId")
    DataResult<Station> selectByStationId(@RequestParam("stationId") Integer stationId);

    @GetMapping("/station/selectByGroupId")
    DataResult<List<Station>> selectByGroupId(@RequestParam("groupId") Integer groupId);
}
