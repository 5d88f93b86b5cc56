package com.ho.business.entity;

import lombok.Data;

/**
 * 指令下发应答
 */
@Data
public class HeartbeatResp {

    /** 1 在线已下发, 0 未下发 */
    private Integer heartbeatStatus;
}
