package com.ho.business.entity;

import lombok.Data;

/**
 * 指令执行进度
 */
@Data
public class OrderProcessResp {

    /** 1 完成, 2 失败 */
    private Integer isEnd;
}
