package com.belrelin.caiwang.response;

import lombok.Getter;

/**
 * 通用接口响应：code、message、data
 */
@Getter
public class BaseResponse<T> {
    private int code;
    private String message;
    private T data;
}
