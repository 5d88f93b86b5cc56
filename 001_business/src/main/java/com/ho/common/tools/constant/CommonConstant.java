package com.ho.common.tools.constant;

/**
 * 通用常量
 */
public class CommonConstant {

    public static final Integer ZERO = 0;
    public static final Integer ONE = 1;
    public static final Integer TWO = 2;
    public static final Integer THREE = 3;
}
