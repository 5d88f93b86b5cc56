/*
 * Spring Boot entry point that scans components in com.ho.business and com.ho.common, registers
 * the Feign clients under feignclient and the MyBatis mappers under mapper, then starts the
 * context from main.
 */
package com.ho.business;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.openfeign.EnableFeignClients;

/**
 * 业务程序: 收益计算与一键下发/控制
 */
@SpringBootApplication(scanBasePackages = {"com.ho.business", "com.ho.common"})
@EnableFeignClients(basePackages = "com.ho.business.feignclient")
@MapperScan("com.ho.business.mapper")
public class BusinessApplication {

    public static void main(String[] args) {
        SpringApplication.run(BusinessApplication.class, args);
    }
}
