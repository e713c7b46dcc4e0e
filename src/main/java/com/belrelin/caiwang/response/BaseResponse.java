/*
 * Generic reply that pairs a message with a payload of type T; Lombok adds getters only.
 */
package com.belrelin.caiwang.response;

import lombok.Getter;

/**
 * 通用接口响应：message、data
 */
@Getter
public class BaseResponse<T> {
    private String message;
    private T data;
}
