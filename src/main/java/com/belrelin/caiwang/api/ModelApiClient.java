package com.belrelin.caiwang.api;

import com.belrelin.caiwang.model.AiAnalysisRequest;

/**
 * 模型API客户端接口
 * 定义与AI模型通信的标准方法
 */
public interface ModelApiClient {
    
    /**
     * 配置API客户端
     * 
     * @param apiKey API密钥
     * @param baseUrl API基础URL
     * @param modelProvider 模型提供商
     */
    void configure(String apiKey, String baseUrl, String modelProvider);
    
    /**
     * 获取API服务实例
     * 
     * @return API服务实例
     */
    Object getApiService();
    
    /**
     * 流式分析彩票数据
     * 
     * @param request 分析请求
     * @param listener 流式响应监听器
     */
    void streamAnalyzeLotteryData(AiAnalysisRequest request, StreamListener listener);
    
    /**
     * 非流式分析彩票数据
     * 
     * @param request 分析请求
     * @param listener 流式响应监听器
     */
    void analyzeLotteryData(AiAnalysisRequest request, StreamListener listener);
    
    /**
     * 获取当前模型提供商
     * 
     * @return 模型提供商
     */
    String getModelProvider();
    
    /**
     * 获取API基础URL
     * 
     * @return API基础URL
     */
    String getBaseUrl();
}
