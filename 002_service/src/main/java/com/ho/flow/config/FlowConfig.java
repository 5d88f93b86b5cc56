/*
 * Defines shared beans of the flow program: a Snowflake id generator, a thread pool executor and
 * an in-memory user service with a single user.
 */
package com.ho.flow.config;

import cn.hutool.core.lang.Snowflake;
import cn.hutool.core.util.IdUtil;

import java.util.concurrent.Executor;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.provisioning.InMemoryUserDetailsManager;

/**
 * 告警程序的 bean: 事件 id 生成器, 异步线程池, 以及流程引擎所需的用户服务
 */
@Configuration
public class FlowConfig {

    @Bean
    public Snowflake snowflake() {
        // hutool's getSnowflake takes the worker id and then the datacenter id; both are 1 here.
        return IdUtil.getSnowflake(1, 1);
    }

    @Bean
    public Executor flowThreadPoolExecutor() {
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        // Four core threads, each named with the prefix flow-.
        executor.setCorePoolSize(4);
        executor.setThreadNamePrefix("flow-");
        // initialize() creates the underlying pool before the bean is handed out, so tasks can be
        // submitted at once.
        executor.initialize();
        return executor;
    }

    /**
     * 流程引擎要求一个用户服务; 工单由系统用户 system 建立
     */
    @Bean
    public UserDetailsService userDetailsService() {
        return new InMemoryUserDetailsManager(User.withUsername("system").password("{noop}system").roles("ACTIVITI_USER").build());
    }
}
