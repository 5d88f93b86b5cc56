/*
 * Holds pending one-key send and control orders per station in two concurrent maps filled by
 * OneKeyController. Send keys by the Integer id and control by its String form.
 */
package com.ho.business.util;

import com.ho.business.entity.OrderIssuedReqVO;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 一键下发与一键控制的待处理指令, 按电站
 */
public class SendQueueUtil {

    /** 一键下发: 电站 id (Integer) -> 指令 */
    private static final Map<Integer, List<OrderIssuedReqVO>> sendMap = new ConcurrentHashMap<>();

    /** 一键控制: 电站 id (String) -> 指令 */
    private static final Map<String, List<OrderIssuedReqVO>> controlMap = new ConcurrentHashMap<>();

    /**
     * Returns the live map, not a copy, so callers' removals change the shared state.
     */
    public static Map<Integer, List<OrderIssuedReqVO>> getSendMap() {
        return sendMap;
    }

    public static Map<String, List<OrderIssuedReqVO>> getControlMap() {
        return controlMap;
    }

    /**
     * put replaces any list still pending for that station.
     */
    public static void setSendMap(Integer stationId, List<OrderIssuedReqVO> orders) {
        sendMap.put(stationId, orders);
    }

    public static void setControlMap(String stationId, List<OrderIssuedReqVO> orders) {
        controlMap.put(stationId, orders);
    }
}
