/*
 * Persists alarm events by calling EventMapper directly. Inserts go to the mapper in one batch
 * call, value and description updates make one mapper call per event in list order, and
 * confirmation passes the id list and the user to a single update.
 */
package com.ho.flow.service.impl;

import com.ho.common.tools.entity.UserDetailRespVO;
import com.ho.flow.mapper.EventMapper;
import com.ho.flow.service.EventService;
import com.ho.flow.vo.Event;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class EventServiceImpl implements EventService {

    @Autowired
    EventMapper eventMapper;

    @Override
    public void insertEventBatch(List<Event> events) {
        eventMapper.insertBatch(events);
    }

    @Override
    public void updateEventBatch(List<Event> events) {
        events.forEach(eventMapper::updateBatchById);
    }

    @Override
    public void updateById(List<Long> ids, UserDetailRespVO user) {
        eventMapper.updateByIds(ids, user);
    }
}
