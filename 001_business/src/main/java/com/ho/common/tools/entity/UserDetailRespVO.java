/*
 * Holds the user name of an operator; EventMapper.updateByIds writes it to confirm_man.
 */
package com.ho.common.tools.entity;

import lombok.Data;

/**
 * 操作用户
 */
@Data
public class UserDetailRespVO {

    private String username;
}
