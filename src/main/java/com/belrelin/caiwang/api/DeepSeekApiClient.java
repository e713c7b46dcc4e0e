/*
 * Sends chat-completion requests built from an AiAnalysisRequest to a configurable base URL and
 * reports the results through a StreamListener, either as a Server-Sent Events stream or as one
 * JSON reply. configure stores the key and URL, builds the shared OkHttpClient and Retrofit
 * service, and creates the Gson that serializes requests, so it must run before either analyze
 * method. Both analyze paths POST to the base URL plus "chat/completions" and read text from the
 * first choice. They post listener callbacks from OkHttp's background threads to the main thread.
 * The streaming path keeps two flags that stop a second onComplete after [DONE] and stop any
 * callbacks after a parse error.
 */
package com.belrelin.caiwang.api;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.belrelin.caiwang.model.AiAnalysisRequest;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.sse.EventSource;
import okhttp3.sse.EventSourceListener;
import okhttp3.sse.EventSources;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * DeepSeek API客户端 - 支持流式输出的SSE (Server-Sent Events)
 * 同时支持其他模型API
 */
public class DeepSeekApiClient implements ModelApiClient {
    private static final String TAG = "DeepSeekApiClient";
    /**
     * Shared instance returned by getInstance; it is created with the no-arg constructor, so it
     * still needs configure before use.
     */
    private static DeepSeekApiClient instance;
    private DeepSeekApiService apiService;
    /**
     * Retrofit requires a base URL ending in "/", and request URLs are built by appending
     * "chat/completions", so configure keeps the trailing slash on this value.
     */
    private String baseUrl = "https://api.deepseek.com/";
    private String apiKey;
    private OkHttpClient okHttpClient;
    private Gson gson;
    /**
     * Main-looper handler: listener callbacks are posted here so they run on the UI thread, in the
     * order they were posted.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    
    // 模型提供商
    private String modelProvider = "deepseek";
    
    // 常量定义
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final int CONNECT_TIMEOUT = 120; // 连接超时120秒
    private static final int READ_TIMEOUT = 300;   // 读取超时300秒
    private static final int WRITE_TIMEOUT = 120;   // 写入超时120秒
    private static final String DEFAULT_BASE_URL = "https://api.deepseek.com/";

    /**
     * 默认构造函数，使用默认基础URL和模型提供商
     */
    public DeepSeekApiClient() {
    }

    /**
     * 构造函数
     * @param apiKey 模型API密钥
     * @param baseUrl API基础URL
     */
    public DeepSeekApiClient(String apiKey, String baseUrl) {
        // Builds the client at once with provider "deepseek", unlike the no-arg constructor, which
        // leaves okHttpClient, apiService and gson null until configure runs.
        configure(apiKey, baseUrl, "deepseek");
    }

    /**
     * 获取单例实例
     */
    public static synchronized DeepSeekApiClient getInstance() {
        // Created lazily under the class lock, so concurrent first calls still share one instance.
        if (instance == null) {
            instance = new DeepSeekApiClient();
        }
        return instance;
    }

    /**
     * Rebuilds the HTTP client and Retrofit service on every call, so calling it again with a new
     * key or URL replaces both; Gson is created last and is what both analyze methods use to
     * serialize requests.
     */
    @Override
    public void configure(String apiKey, String baseUrl, String modelProvider) {
        this.apiKey = apiKey;
        
        // 确保baseUrl以/结尾
        if (baseUrl != null && !baseUrl.isEmpty()) {
            // A null or empty baseUrl keeps the previous value; a URL without a trailing slash
            // gets one, so appending "chat/completions" adds a new path segment instead of joining
            // onto the last one.
            this.baseUrl = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
        }
        
        // 设置模型提供商
        if (modelProvider != null && !modelProvider.isEmpty()) {
            // A null or empty provider keeps the current one, which starts as "deepseek".
            this.modelProvider = modelProvider;
        }
        
        // 创建API服务
        createApiService();
        
        // 初始化JSON解析器（宽容模式，允许null字段）
        this.gson = new GsonBuilder()
                .setLenient()
                .create();
    }

    /**
     * 创建API服务
     */
    private void createApiService() {
        // 创建OkHttpClient实例，配置超时时间、认证拦截器和响应体大小限制
        this.okHttpClient = new OkHttpClient.Builder()
            .connectTimeout(60, TimeUnit.SECONDS)  // 连接超时时间可以较短
            .readTimeout(120, TimeUnit.SECONDS)      // 读取超时时间需要更长以等待响应
            .writeTimeout(60, TimeUnit.SECONDS)    // 写入超时时间设置为60秒
            .retryOnConnectionFailure(true)         // 连接失败时自动重试
            .pingInterval(10, TimeUnit.SECONDS)    // 心跳间隔10秒，防止连接断开
            .addInterceptor(new Interceptor() {
                // Adds the bearer header to every request sent through this client, including
                // Retrofit calls made from getApiService; apiKey is read at the moment each
                // request runs.
                @Override
                public Response intercept(Chain chain) throws IOException {
                    Request original = chain.request();
                    // header() replaces any existing value, so the Authorization and Content-Type
                    // headers that the analyze methods also set are not duplicated; the method and
                    // body pass through unchanged.
                    Request request = original.newBuilder()
                        .header("Authorization", "Bearer " + apiKey)
                        .header("Content-Type", "application/json")
                        .method(original.method(), original.body())
                        .build();
                    return chain.proceed(request);
                }
            })
            .addInterceptor(chain -> {
                // Runs after the server has replied but before anyone reads the body.
                Response response = chain.proceed(chain.request());
                ResponseBody body = response.body();
                // contentLength() is -1 when no Content-Length is sent, as with chunked or
                // streamed replies, so only a declared size above 10,485,760 bytes (10 × 1024 ×
                // 1024) is rejected; the body is closed before throwing so the connection is
                // released.
                if (body != null && body.contentLength() > 10 * 1024 * 1024) { // 10MB
                    body.close();
                    throw new IOException("响应体过大，超过10MB，为避免内存溢出已中止请求");
                }
                return response;
            })
            .build();
            
        // 创建Gson实例，配置宽容模式
        Gson gson = new GsonBuilder()
            .setLenient() // 启用宽容模式，允许更多的JSON格式变体
            .create();
            
        // 创建Retrofit实例
        Retrofit retrofit = new Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build();
            
        // 创建API服务实例
        apiService = retrofit.create(DeepSeekApiService.class);
        Log.d(TAG, "API服务已创建，基础URL: " + baseUrl);
    }

    @Override
    public DeepSeekApiService getApiService() {
        // Builds the service lazily from whatever baseUrl and apiKey are current when configure
        // has not yet run.
        if (apiService == null) {
            Log.w(TAG, "API服务未配置，使用默认配置");
            createApiService();
        }
        return apiService;
    }
    
    /**
     * Marks the request as streaming, serializes it with the Gson from configure and opens an SSE
     * connection; results arrive later through the listener, and only setup failures reach onError
     * on the caller's thread.
     */
    @Override
    public void streamAnalyzeLotteryData(AiAnalysisRequest request, StreamListener listener) {
        // 设置stream参数为true
        request.setStream(true);
        
        try {
            // 转换请求为JSON
            String requestJson = gson.toJson(request);
            Log.d(TAG, "请求体: " + requestJson);
            
            RequestBody body = RequestBody.create(requestJson, JSON);
            // Keep-alive headers are added here because the stream stays open for the whole
            // answer.
            Request httpRequest = new Request.Builder()
                .url(baseUrl + "chat/completions")
                .post(body)
                .header("Authorization", "Bearer " + apiKey)
                .header("Content-Type", "application/json")
                .header("Connection", "keep-alive")  // 保持连接活跃
                .header("Keep-Alive", "timeout=600") // 设置保持连接超时
                .build();
                
            // 创建事件源监听器
            EventSourceListener eventSourceListener = new EventSourceListener() {
                // Set by [DONE] so that onClosed does not send a second onComplete.
                private boolean receivedDoneSignal = false; // 跟踪是否收到[DONE]信号，初始化为false
                // Set once a parse error has been reported and the stream cancelled, so no further
                // content, completion or error callbacks follow it.
                private boolean failed = false;
                private final Handler heartbeatHandler = new Handler(Looper.getMainLooper());
                // Reschedules itself every 15 seconds on the main looper and only writes a log
                // line; it runs from onOpen until onClosed, onFailure or a parse error removes it.
                private final Runnable heartbeatRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // 记录连接仍然活跃的日志
                        Log.d(TAG, "SSE心跳检测 - 连接仍然活跃");
                       heartbeatHandler.postDelayed(this, 15000); // 每15秒检测一次
                    }
                };
                
                @Override
                public void onOpen(okhttp3.sse.EventSource eventSource, Response response) {
                    // The heartbeat starts only after the server has answered.
                    Log.d(TAG, "SSE连接已打开 - 响应码: " + response.code());
                    // 启动心跳检测
                    heartbeatHandler.postDelayed(heartbeatRunnable, 15000);
                }
                
                @Override
                public void onEvent(okhttp3.sse.EventSource eventSource, String id, String type, String data) {
                    // Any parse failure here, such as a non-JSON keep-alive payload, reports an
                    // error and cancels the event source, so later events are ignored.
                    if (failed) {
                        return;
                    }
                    try {
                        // 检查是否收到[DONE]信号，这是SSE流式API的标准结束标记
                        if ("[DONE]".equals(data)) {
                            // "[DONE]" is not JSON, so it is checked before parsing; the heartbeat
                            // keeps running until onClosed removes it.
                            receivedDoneSignal = true;
                            mainHandler.post(() -> listener.onComplete());
                            return;
                        }
                        
                        // 重置心跳计时器
                        heartbeatHandler.removeCallbacks(heartbeatRunnable);
                        // Each data event moves the next heartbeat log 15 seconds later, so the
                        // log appears only after 15 seconds with no events.
                        heartbeatHandler.postDelayed(heartbeatRunnable, 15000);
                        
                        // 解析事件数据
                        Gson gson = new Gson();
                        JsonObject event = gson.fromJson(data, JsonObject.class);
                        
                        // 提取delta内容
                        if (event.has("choices") && event.getAsJsonArray("choices").size() > 0) {
                            JsonArray choices = event.getAsJsonArray("choices");
                            JsonObject choice = choices.get(0).getAsJsonObject();
                            
                            // delta must be present and non-null; an event without it, such as a
                            // finish-only chunk, emits nothing.
                            if (choice.has("delta") && !choice.get("delta").isJsonNull()) {
                                JsonObject delta = choice.getAsJsonObject("delta");
                                
                                // 检查是否有reasoning_content字段（推理模型的思考过程）
                                if (delta.has("reasoning_content") && !delta.get("reasoning_content").isJsonNull()) {
                                    // Reasoning text goes to the same onContent as answer text,
                                    // and it is posted first when one event holds both, so the
                                    // listener receives the two kinds mixed in arrival order.
                                    String reasoningContent = delta.get("reasoning_content").getAsString();
                                    if (!reasoningContent.isEmpty()) {
                                        mainHandler.post(() -> listener.onContent(reasoningContent));
                                    }
                                }
                                
                                // 检查最终答案内容字段
                                if (delta.has("content")) {
                                    JsonElement contentElement = delta.get("content");
                                    // Null and zero-length content are both skipped, as with
                                    // reasoning text, so this path never sends empty text to
                                    // onContent.
                                    if (!contentElement.isJsonNull()) {
                                        String content = contentElement.getAsString();
                                        if (!content.isEmpty()) {
                                            mainHandler.post(() -> listener.onContent(content));
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        // onError is posted through mainHandler, like the other callbacks.
                        Log.e(TAG, "解析事件数据失败", e);
                        // failed is set before cancel(), so callbacks caused by the cancellation
                        // return early instead of reporting a second error.
                        failed = true;
                        heartbeatHandler.removeCallbacks(heartbeatRunnable);
                        eventSource.cancel();
                        mainHandler.post(() -> listener.onError(e));
                    }
                }
                
                @Override
                public void onClosed(okhttp3.sse.EventSource eventSource) {
                    // 停止心跳检测
                    heartbeatHandler.removeCallbacks(heartbeatRunnable);
                    // After a parse error the listener has already received onError, so a close
                    // adds nothing more.
                    if (failed) {
                        return;
                    }
                    
                    // A stream that closes without [DONE] still completes, so the listener is not
                    // left waiting; the warning log is the only difference from a normal close.
                    if (!receivedDoneSignal) {
                        // 如果没有收到[DONE]信号，但连接关闭，这可能是异常情况
                        Log.w(TAG, "警告：SSE连接提前关闭，未收到[DONE]结束标记");
                        mainHandler.post(() -> listener.onComplete()); // 仍然调用完成回调
                    } else {
                        Log.d(TAG, "连接正常关闭");
                    }
                }
                
                @Override
                public void onFailure(okhttp3.sse.EventSource eventSource, Throwable t, Response response) {
                    // 停止心跳检测
                    heartbeatHandler.removeCallbacks(heartbeatRunnable);
                    // Same guard as in onClosed: a failure that follows the cancel after a parse
                    // error is not reported again.
                    if (failed) {
                        return;
                    }
                    
                    // 安全处理Throwable，避免空引用异常
                    if (listener != null) {
                        final Throwable finalError;
                        if (t != null) {
                            // The original Throwable is kept as the cause; when none is supplied,
                            // a plain IOException is sent instead, so onError always receives a
                            // non-null error.
                            finalError = new IOException("SSE连接错误", t);
                        } else {
                            finalError = new IOException("未知SSE连接错误");
                        }
                        
                        mainHandler.post(() -> {
                            // Exceptions thrown by the listener's onError are logged and dropped,
                            // so they do not escape the main-thread runnable.
                            try {
                                listener.onError(finalError);
                            } catch (Exception e) {
                                Log.e(TAG, "调用错误回调时发生异常", e);
                            }
                        });
                    }
                }
            };
            
            // 创建并连接SSE事件源
            EventSources.createFactory(okHttpClient)
                   .newEventSource(httpRequest, eventSourceListener);
                   
            // newEventSource starts the connection asynchronously, so this log means the request
            // was started, not that the stream opened.
            Log.d(TAG, "已开始流式请求");
        } catch (Exception e) {
            Log.e(TAG, "创建流式请求失败", e);
            // Called directly, not through mainHandler, so setup failures, such as a null gson
            // before configure, reach the listener on the calling thread.
            listener.onError(e);
        }
    }
    
    /**
     * Non-streaming variant: one enqueued POST whose whole body is parsed, then content and
     * completion are delivered together.
     */
    @Override
    public void analyzeLotteryData(AiAnalysisRequest request, StreamListener listener) {
        // 设置stream参数为false
        request.setStream(false);
        
        try {
            // 转换请求为JSON
            String requestJson = gson.toJson(request);
            Log.d(TAG, "非流式请求体: " + requestJson);
            
            RequestBody body = RequestBody.create(requestJson, JSON);
            Request httpRequest = new Request.Builder()
                .url(baseUrl + "chat/completions")
                .post(body)
                .header("Authorization", "Bearer " + apiKey)
                .header("Content-Type", "application/json")
                .build();
                
            // 发送请求
            okHttpClient.newCall(httpRequest).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e(TAG, "非流式请求失败", e);
                    // Network failures and cancellations arrive on OkHttp's thread and are posted
                    // to the main thread.
                    mainHandler.post(() -> listener.onError(e));
                }
                
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        // A non-2xx status becomes an IOException that the catch below posts as
                        // onError; for example, a 401 reply gives a message ending in "401" plus
                        // the reason phrase.
                        if (!response.isSuccessful()) {
                            throw new IOException("非流式请求响应错误: " + response.code() + " " + response.message());
                        }
                        
                        // Reads the whole body into memory; the size interceptor has already
                        // rejected any declared length over 10 MB.
                        String responseBody = response.body().string();
                        Log.d(TAG, "非流式响应: " + responseBody);
                        
                        // 解析响应
                        Gson gson = new Gson();
                        JsonObject responseJson = gson.fromJson(responseBody, JsonObject.class);
                        
                        // 提取内容
                        if (responseJson.has("choices") && responseJson.getAsJsonArray("choices").size() > 0) {
                            JsonArray choices = responseJson.getAsJsonArray("choices");
                            JsonObject choice = choices.get(0).getAsJsonObject();
                            
                            if (choice.has("message") && !choice.get("message").isJsonNull()) {
                                JsonObject message = choice.getAsJsonObject("message");
                                
                                if (message.has("content") && !message.get("content").isJsonNull()) {
                                    String content = message.get("content").getAsString();
                                    
                                    // Both callbacks run in one runnable, so onComplete follows
                                    // onContent with no other posted callback between them.
                                    mainHandler.post(() -> {
                                        listener.onContent(content);
                                        listener.onComplete();
                                    });
                                    // Returning here skips the fallback parse-failure error.
                                    return;
                                }
                            }
                        }
                        
                        // 如果无法解析内容
                        mainHandler.post(() -> listener.onError(new IOException("无法解析响应内容")));
                    } catch (Exception e) {
                        // Catches the status error above, JSON syntax errors, wrong element types
                        // from getAsJsonObject or getAsString, and a null body, and posts each of
                        // them as onError.
                        Log.e(TAG, "处理非流式响应失败", e);
                        mainHandler.post(() -> listener.onError(e));
                    }
                }
            });
            
            Log.d(TAG, "已发送非流式请求");
        } catch (Exception e) {
            Log.e(TAG, "创建非流式请求失败", e);
            // As in the streaming path, setup failures are reported synchronously on the caller's
            // thread.
            listener.onError(e);
        }
    }
    
    @Override
    public String getModelProvider() {
        return modelProvider;
    }
    
    @Override
    public String getBaseUrl() {
        return baseUrl;
    }
}
