package com.belrelin.caiwang;

/**
 * 构建配置类
 */
public final class BuildConfig {
    // 构建类型
    public static final String BUILD_TYPE = "debug";
    // 是否是调试构建
    public static final boolean DEBUG = true;
    // 应用版本
    public static final String VERSION_NAME = "1.0.0";
    // 构建版本
    public static final int VERSION_CODE = 1;
    // 应用ID
    public static final String APPLICATION_ID = "com.belrelin.caiwang";
    // 后端地址：本机上的后端替身（stubs/），可用系统属性 caiwang.api.base 改写
    public static final String API_BASE_URL = System.getProperty("caiwang.api.base", "http://127.0.0.1:8765/");
    // 大模型服务地址：本机上的模型服务替身（stubs/），可用系统属性 caiwang.model.base 改写
    public static final String MODEL_BASE_URL = System.getProperty("caiwang.model.base", "http://127.0.0.1:8766/");
    
    private BuildConfig() {}
}
