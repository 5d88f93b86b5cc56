/*
 * Starts the flow program as a Spring Boot application that also scans com.ho.common, so beans
 * such as RedisService are included. It registers the Feign clients of com.ho.flow.feignclient and
 * the MyBatis mappers of com.ho.flow.mapper, and enables @Async methods.
 */
package com.ho.flow;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.scheduling.annotation.EnableAsync;

/**
 * 告警程序
 */
@SpringBootApplication(scanBasePackages = {"com.ho.flow", "com.ho.common"})
@EnableFeignClients(basePackages = "com.ho.flow.feignclient")
@MapperScan("com.ho.flow.mapper")
@EnableAsync
public class FlowApplication {

    public static void main(String[] args) {
        SpringApplication.run(FlowApplication.class, args);
    }
}
