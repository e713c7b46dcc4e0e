/*
 * Declares a Retrofit POST that sends an AiAnalysisRequest as JSON to chat/completions, relative
 * to the client's base URL, and maps the reply to AiAnalysisResponse.
 */
package com.belrelin.caiwang.api;

import com.belrelin.caiwang.model.AiAnalysisRequest;
import com.belrelin.caiwang.model.AiAnalysisResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * DeepSeek API服务接口
 * 用于彩票数据AI分析
 */
public interface DeepSeekApiService {

    /**
     * 分析彩票数据
     * @param request AI分析请求
     * @return AI分析响应
     */
    @POST("chat/completions")
    Call<AiAnalysisResponse> analyzeLotteryData(@Body AiAnalysisRequest request);

    /**
     * 流式分析彩票数据
     * 注意：此方法在接口中声明，但实际实现需要使用DeepSeekApiClient类中的方法
     */
    default void streamAnalyzeLotteryData(AiAnalysisRequest request, StreamListener listener) {
        // Always throws, so streaming must go through the client's SSE method instead.
        throw new UnsupportedOperationException("流式API需要在DeepSeekApiClient中实现");
    }
}
