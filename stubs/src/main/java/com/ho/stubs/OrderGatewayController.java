package com.ho.stubs;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * Plain stand-in for the device command gateway, a server that commands devices; no device is
 * reached. An order for a station listed in stubs.offline-stations is refused (heartbeatStatus 0)
 * and not recorded; any other order is recorded and answered with heartbeatStatus 1. Progress is
 * isEnd 1 for a recorded order and 2 for one that was not.
 */
@RestController
public class OrderGatewayController {

    private static final Logger log = LoggerFactory.getLogger(OrderGatewayController.class);

    @Value("${stubs.offline-stations:}")
    private List<String> offlineStations;

    private final Set<Map<String, Object>> orders = ConcurrentHashMap.newKeySet();

    @PostMapping("/order/orderIssued")
    public Map<String, Object> orderIssued(@RequestBody Map<String, Object> order) {
        if (offlineStations.contains(String.valueOf(order.get("stationId")))) {
            log.info("station offline, order refused: {}", order);
            return StubsApplication.ok(Collections.singletonMap("heartbeatStatus", 0));
        }
        orders.add(order);
        log.info("order recorded: {}", order);
        return StubsApplication.ok(Collections.singletonMap("heartbeatStatus", 1));
    }

    @PostMapping("/order/progressBar")
    public Map<String, Object> progressBar(@RequestBody Map<String, Object> order) {
        return StubsApplication.ok(Collections.singletonMap("isEnd", orders.contains(order) ? 1 : 2));
    }
}
