/*
 * Plain Lombok holder: two lists of date strings, one date and a Double progress.
 */
package com.ho.business.entity;

import java.util.List;

import lombok.Data;

/**
 * 一键计算进度
 */
@Data
public class OneKeyProgress {

    private List<String> baseDates;

    private List<String> accomplishDates;

    private String date;

    private Double progress;
}
