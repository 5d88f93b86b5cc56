/*
 * Contract for writing alarm events: batch insert, update of each event's value and description,
 * and confirmation of events by a user.
 */
package com.ho.flow.service;

import com.ho.common.tools.entity.UserDetailRespVO;
import com.ho.flow.vo.Event;

import java.util.List;

/**
 * 告警事件
 */
public interface EventService {

    void insertEventBatch(List<Event> events);

    /**
     * 更新事件的值与描述
     */
    void updateEventBatch(List<Event> events);

    /**
     * 由 user 确认这些事件
     */
    void updateById(List<Long> ids, UserDetailRespVO user);
}
