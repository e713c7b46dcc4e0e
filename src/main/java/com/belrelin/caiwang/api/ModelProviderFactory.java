/*
 * Returns a model API client for a provider. getApiClient builds a new DeepSeekApiClient only when
 * the name equals "deepseek", ignoring case, and returns null otherwise, so callers must check for
 * null. getDefaultApiClient reconfigures the shared DeepSeekApiClient instance before returning
 * it.
 */
package com.belrelin.caiwang.api;

import com.belrelin.caiwang.BuildConfig;

/**
 * 按模型提供商创建模型API客户端
 */
public class ModelProviderFactory {

    private ModelProviderFactory() {}

    /**
     * 按服务器下发的提供商、密钥和地址创建客户端；不支持的提供商返回null
     */
    public static ModelApiClient getApiClient(String modelProvider, String apiKey, String baseUrl) {
        if ("deepseek".equalsIgnoreCase(modelProvider)) {
            return new DeepSeekApiClient(apiKey, baseUrl);
        }
        return null;
    }

    /**
     * 默认客户端：DeepSeekApiClient单例，地址取 BuildConfig.MODEL_BASE_URL（本机上的模型服务替身）
     */
    public static ModelApiClient getDefaultApiClient() {
        DeepSeekApiClient client = DeepSeekApiClient.getInstance();
        client.configure(null, BuildConfig.MODEL_BASE_URL, "deepseek");
        return client;
    }
}
