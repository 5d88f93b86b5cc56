package com.ho.business.feignclient;

import com.ho.common.tools.exception.DataResult;
import com.ho.common.tools.vo.req.StationHomeRespVo;
import com.ho.td.api.entity.query.TdBaseTimeQuery;

import java.util.List;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;

/**
 * 时序数据服务
 */
@FeignClient(name = "td-service", url = "${feign.td.url}")
public interface TdFeignClient {

    /**
     * 电站某电表某字段在 beginTime 与 endTime 之间的读数, 按时间先后
     */
    @PostMapping("/td/queryPointTableList")
    DataResult<List<StationHomeRespVo>> queryPointTableList(@RequestBody TdBaseTimeQuery tdBaseTimeQuery);
}
