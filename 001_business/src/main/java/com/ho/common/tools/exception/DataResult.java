/*
 * Wraps a reply as code, message and data. Both success factories set code 0 and the message 操作成功;
 * the no-argument one leaves data null.
 */
package com.ho.common.tools.exception;

import lombok.Data;

/**
 * 统一返回结果
 */
@Data
public class DataResult<T> {

    private int code;

    private String msg;

    private T data;

    public static <T> DataResult<T> success() {
        return success(null);
    }

    public static <T> DataResult<T> success(T data) {
        DataResult<T> result = new DataResult<>();
        result.setCode(0);
        result.setMsg("操作成功");
        result.setData(data);
        return result;
    }
}
