package com.belrelin.caiwang.response;

/** 与 BaseResponse 结构相同，仅名称不同 */
public class ApiResponse<T> extends BaseResponse<T> {}
