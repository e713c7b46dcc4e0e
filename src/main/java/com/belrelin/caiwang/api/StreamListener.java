package com.belrelin.caiwang.api;

/**
 * 流式响应监听器：模型客户端在主线程上逐段回调内容，结束或出错时各回调一次
 */
public interface StreamListener {

    /** 收到一段内容 */
    void onContent(String content);

    /** 流式传输结束 */
    void onComplete();

    /** 流式传输出错 */
    void onError(Throwable error);
}
