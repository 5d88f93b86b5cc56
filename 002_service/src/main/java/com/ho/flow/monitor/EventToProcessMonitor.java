/*
 * Turns alarm events into work-order process instances without making the caller wait. setEvents
 * only puts a MovementDTO on a static concurrent queue. The runner that run starts when the bean
 * is built drains that queue on one scheduler thread, first after 5 seconds and then every second.
 * For each event it starts one workOrder process whose business key is the event id.
 */
package com.ho.flow.monitor;

import com.ho.flow.entity.process.MovementDTO;
import com.ho.flow.vo.Event;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.activiti.engine.RuntimeService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;

/**
 * 告警事件转工单: setEvents 把事件放入所有实例共享的队列, 随程序启动的实例每秒取出,
 * 为每个事件启动一个工单流程 (业务键为事件 id)。
 */
@Configuration
public class EventToProcessMonitor {

    private static final Logger log = LoggerFactory.getLogger(EventToProcessMonitor.class);

    /** 工单流程的 key, 定义见 resources/processes/workOrder.bpmn20.xml */
    public static final String PROCESS_KEY = "workOrder";

    /**
     * Static, so enqueues made through any instance reach the same drain loop; the queue is
     * unbounded, so offer never blocks.
     */
    private static final Queue<MovementDTO> queue = new ConcurrentLinkedQueue<>();

    private static RuntimeService runtimeService;

    @Autowired
    public void setRuntimeService(RuntimeService runtimeService) {
        EventToProcessMonitor.runtimeService = runtimeService;
    }

    public void setEvents(MovementDTO movementDTO) {
        queue.offer(movementDTO);
    }

    @PostConstruct
    public void run() {
        ScheduledThreadPoolExecutor scheduledThreadPoolExecutor = new ScheduledThreadPoolExecutor(1);
        scheduledThreadPoolExecutor.scheduleAtFixedRate(() -> {
            MovementDTO movementDTO;
            // Each tick empties the queue completely, so a DTO added while the loop runs is
            // handled in the same tick.
            while ((movementDTO = queue.poll()) != null) {
                for (Event event : movementDTO.getEvents()) {
                    // 单个事件失败不影响其余事件, 也不终止调度
                    try {
                        runtimeService.startProcessInstanceByKey(PROCESS_KEY, String.valueOf(event.getId()));
                    } catch (Exception e) {
                        log.error("告警事件建立工单失败, 事件id：{}, 异常信息：{}", event.getId(), e.getMessage());
                    }
                }
            }
        }, 5, 1, TimeUnit.SECONDS);
    }
}
