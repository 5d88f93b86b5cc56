/*
 * Plain Lombok holder pairing success and failure point lists with their counts, plus type, bar
 * and isEnd; it has no logic of its own.
 */
package com.ho.business.entity;

import java.util.List;

import lombok.Data;

/**
 * 一键下发结果
 */
@Data
public class SendResultVo {

    private Integer type;

    private String bar;

    private Integer isEnd;

    private List<ResutData> sussessDatas;

    private Integer sussessTimes;

    private List<ResutData> failDatas;

    private Integer failTimes;
}
