package com.ho.stubs;

import java.util.HashMap;
import java.util.Map;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Stand-in program for the outside services the platform reaches but that cannot be had here:
 * the time-series data service ({@link TdController}), the device command gateway
 * ({@link OrderGatewayController}) and the SMS gateway ({@link SmsController}).
 */
@SpringBootApplication
public class StubsApplication {

    public static void main(String[] args) {
        SpringApplication.run(StubsApplication.class, args);
    }

    /** The platform's DataResult shape: code 0 and the data. */
    static Map<String, Object> ok(Object data) {
        Map<String, Object> result = new HashMap<>();
        result.put("code", 0);
        result.put("msg", "ok");
        result.put("data", data);
        return result;
    }
}
