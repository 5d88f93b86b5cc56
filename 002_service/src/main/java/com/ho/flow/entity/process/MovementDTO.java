/*
 * Carries a list of alarm events as a single object.
 */
package com.ho.flow.entity.process;

import com.ho.flow.vo.Event;

import java.util.List;

import lombok.Data;

/**
 * 交给流程引擎的告警事件
 */
@Data
public class MovementDTO {

    private List<Event> events;
}
