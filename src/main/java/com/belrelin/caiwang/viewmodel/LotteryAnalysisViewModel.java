/*
 * Keeps the analysis state for each lottery type and exposes it to the UI as LiveData. The
 * constructor gives each type in lotteryTypes either a fresh or a cached LotteryAnalysis and
 * registers a network listener. loadAndAnalyzeLotteryData chains three asynchronous steps: it
 * fetches the analysis rules to get a draw count, fetches that many recent draws, then builds a
 * model request and streams its text into a per-type StringBuilder. Per-type flags, errors and
 * buffers live in plain maps, while the shared isLoading, isStreaming and errorMessage change only
 * when the type equals currentLotteryType. Finished text is written into the LotteryAnalysis,
 * published as a copied map and saved as JSON in SharedPreferences.
 */
package com.belrelin.caiwang.viewmodel;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.util.Log;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.belrelin.caiwang.api.ApiClient;
import com.belrelin.caiwang.api.ModelApiClient;
import com.belrelin.caiwang.api.StreamListener;
import com.belrelin.caiwang.model.AiAnalysisRequest;
import com.belrelin.caiwang.model.LotteryAnalysis;
import com.belrelin.caiwang.model.LotteryAnalysisRulesResponse;
import com.belrelin.caiwang.model.LotteryDraw;
import com.belrelin.caiwang.model.LotteryResponse;

import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 彩票分析视图模型
 */
public class LotteryAnalysisViewModel extends AndroidViewModel {

    /**
     * These three shared values describe only the type held in currentLotteryType; every other
     * type keeps its state only in the per-type maps below.
     */
    private final MutableLiveData<Boolean> isLoading = new MutableLiveData<>(false);
    private final MutableLiveData<String> errorMessage = new MutableLiveData<>();
    /**
     * The LotteryAnalysis values are changed in place, and each publish sets a new HashMap copy of
     * this map, so observers get a new map instance whose values are the same objects.
     */
    private final MutableLiveData<Map<String, LotteryAnalysis>> analysisResults = new MutableLiveData<>(new HashMap<>());
    /**
     * Starts on "pl5", the first entry of lotteryTypes, until loadAndAnalyzeLotteryData or
     * setCurrentLotteryType changes it.
     */
    private final MutableLiveData<String> currentLotteryType = new MutableLiveData<>("pl5");
    private final MutableLiveData<Boolean> isStreaming = new MutableLiveData<>(false);

    // 彩票类型要单独管理状态，避免相互干扰
    private final Map<String, Boolean> typeStreamingMap = new HashMap<>();
    /**
     * Together with typeStreamingMap, this map is the guard in loadAndAnalyzeLotteryData: a true
     * value in either map makes a new load for that type return at once.
     */
    private final Map<String, Boolean> typeLoadingMap = new HashMap<>();
    /**
     * A null value and a missing key both mean no error, because getTypeError returns null in both
     * cases; the code uses both put(type, null) and remove(type).
     */
    private final Map<String, String> typeErrorMap = new HashMap<>();
    /**
     * Holds the streamed text of the current run for each type. It is replaced by a new builder
     * when a stream starts and emptied after processAnalysisResult copies it into
     * rawAnalysisResult.
     */
    private final Map<String, StringBuilder> typeStreamingContentMap = new HashMap<>();
    /**
     * Becomes true when a cached result is loaded or a run finishes; only the constructor sets it
     * to false.
     */
    private final Map<String, Boolean> typeLoadedMap = new HashMap<>();
    /**
     * The class only empties these builders, through clearTypeSpannableContent.
     */
    private final Map<String, SpannableStringBuilder> typeSpannableContentMap = new HashMap<>();
    /**
     * Every LiveData setValue call goes through this main-looper handler, because setValue must
     * run on the main thread and the network callbacks may arrive on other threads.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private long lastUpdateTime = 0;

    private static final long MIN_UPDATE_INTERVAL = 0; // 默认最小更新间隔

    /**
     * The fixed set of types that the constructor seeds and checkAndRestartAnalysis scans. Any
     * other type gets no map entry, so the update methods skip it because their containsKey check
     * fails.
     */
    private final String[] lotteryTypes = {"pl5", "qxc", "dlt", "fc3d", "ssq", "kl8"};
    private boolean autoLoadEnabled = false;

    /**
     * Starts at 0 for each new load and after a stream completes; handleAnalysisError raises it
     * until it reaches that call's retry limit.
     */
    private Map<String, Integer> retryCountMap = new HashMap<>();
    /**
     * Applies to errors that are not network errors; handleAnalysisError raises the limit to 3 for
     * network errors.
     */
    private static final int MAX_RETRY_COUNT = 1; // 自动重试次数

    private Context applicationContext;

    // 网络状态检测
    private ConnectivityManager connectivityManager;
    private ConnectivityManager.NetworkCallback networkCallback;
    /**
     * Written by the network callback's onAvailable and onLost and once at registration;
     * checkAndRestartAnalysis returns early while it is false.
     */
    private boolean isNetworkConnected = true; // 默认假设网络可用

    // 网络错误计数器
    private Map<String, Integer> networkErrorCountMap = new HashMap<>();
    private static final int MAX_NETWORK_ERROR_COUNT = 1;

    // 记录最后一次网络错误时间戳
    private Map<String, Long> lastNetworkErrorTimeMap = new HashMap<>();

    private boolean isServiceRunning = false;

    /**
     * The per-type keys are a prefix plus the type, for example "analysis_results_ssq" and
     * "analysis_timestamp_ssq".
     */
    private static final String PREFS_NAME = "lottery_analysis_prefs";
    private static final String KEY_ANALYSIS_RESULTS = "analysis_results_";
    private static final String KEY_ANALYSIS_TIMESTAMP = "analysis_timestamp_";

    /**
     * Only the constructor loop reads this flag, and at that point it still has its initial value
     * true, since setLoadSavedResults can only be called on a constructed instance.
     */
    private boolean loadSavedResults = true; // 默认开启本地缓存加载功能

    private final Gson gson;

    /**
     * For each type the constructor resets every per-type entry and starts with a new
     * LotteryAnalysis. When a cached copy exists it replaces the new one and the type is marked
     * loaded.
     */
    public LotteryAnalysisViewModel(Application application) {
        super(application);
        this.applicationContext = application.getApplicationContext();
        this.gson = new Gson();
        Map<String, LotteryAnalysis> initialResults = new HashMap<>();
        for (String type : lotteryTypes) {
            initialResults.put(type, new LotteryAnalysis(type));
            retryCountMap.put(type, 0);
            networkErrorCountMap.put(type, 0); // 初始化网络错误计数器
            typeLoadingMap.put(type, false);
            typeStreamingMap.put(type, false);
            typeErrorMap.put(type, null);
            typeStreamingContentMap.put(type, new StringBuilder());
            typeLoadedMap.put(type, false);
            typeSpannableContentMap.put(type, new SpannableStringBuilder());

            // 尝试加载保存的分析结果
            if (loadSavedResults) {
                LotteryAnalysis savedAnalysis = loadAnalysisResult(type);
                if (savedAnalysis != null) {
                    initialResults.put(type, savedAnalysis);
                    typeLoadedMap.put(type, true);
                    Log.d("LotteryAnalysisVM", "已加载保存的分析结果: " + type);
                }
            }
        }
        // The seeded map is published through a post, so setValue runs on the main thread. Until
        // that message runs, analysisResults still holds the empty initial map, and updates that
        // check containsKey find nothing.
        mainHandler.post(() -> analysisResults.setValue(initialResults));

        // 注册网络状态监听
        registerNetworkCallback();
    }

    /**
     * 加载并分析指定彩票类型的数据
     */
    public void loadAndAnalyzeLotteryData(String type) {
        // Returns at once if this type already has a request or stream running, so a second tap
        // cannot start parallel runs for the same type.
        if (typeLoadingMap.getOrDefault(type, false) || typeStreamingMap.getOrDefault(type, false)) {
            Log.d("LotteryAnalysisVM", "跳过重复加载: " + type + " 正在加载或流式传输中");
            return;
        }

        // 使用Handler确保UI更新在主线程进行
        mainHandler.post(() -> {
            // Makes this type the current one before any response arrives, so the later shared
            // LiveData updates apply to it; it also clears both the shared error and the per-type
            // error.
            currentLotteryType.setValue(type);
            isLoading.setValue(true);
            typeLoadingMap.put(type, true);
            errorMessage.setValue(null);
            typeErrorMap.remove(type);
        });

        // Each user-started load begins with a fresh retry budget.
        retryCountMap.put(type, 0);

        // Step one asks for the analysis rules, and getTodayDrawCount in the reply sets how many
        // draws step two requests.
        ApiClient.getInstance().getApiService().getLotteryAnalysisRules(type).enqueue(new Callback<LotteryAnalysisRulesResponse>() {
            @Override
            public void onResponse(Call<LotteryAnalysisRulesResponse> call, Response<LotteryAnalysisRulesResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    LotteryAnalysisRulesResponse rulesResponse = response.body();

                    // The count goes to getLotteryData with the fixed range "recent"; for example,
                    // a count of 30 asks for 30 draws.
                    int number = rulesResponse.getTodayDrawCount();
                    String timeRange = "recent";

                    ApiClient.getInstance().getApiService().getLotteryData(type, timeRange, number).enqueue(new Callback<LotteryResponse>() {
                        @Override
                        public void onResponse(Call<LotteryResponse> call, Response<LotteryResponse> response) {
                            if (response.isSuccessful() && response.body() != null) {
                                // draws.get(0) is treated as the latest draw, so this code expects
                                // the server to list the newest draw first.
                                List<LotteryDraw> draws = response.body().getData();
                                if (draws != null && !draws.isEmpty()) {
                                    // 更新最新一期开奖信息
                                    updateLatestDrawInfo(type, draws.get(0));

                                    // Step three builds the model request from these draws and
                                    // starts the stream.
                                    analyzeLotteryDataWithServerConfig(type, draws);
                                } else {
                                    // An empty or null list ends the run: loading is cleared, the
                                    // error is stored for this type, and it is shown only if this
                                    // type is current.
                                    mainHandler.post(() -> {
                                        typeLoadingMap.put(type, false);
                                        typeErrorMap.put(type, "没有获取到彩票数据");

                                        if (type.equals(currentLotteryType.getValue())) {
                                            isLoading.setValue(false);
                                            errorMessage.setValue("没有获取到彩票数据");
                                        }
                                    });
                                }
                            } else {
                                // For a non-2xx reply, the message includes response.message(),
                                // the HTTP status text.
                                mainHandler.post(() -> {
                                    String error = "获取彩票数据失败: " + response.message();
                                    typeLoadingMap.put(type, false);
                                    typeErrorMap.put(type, error);

                                    if (type.equals(currentLotteryType.getValue())) {
                                        isLoading.setValue(false);
                                        errorMessage.setValue(error);
                                    }
                                });
                            }
                        }

                        @Override
                        public void onFailure(Call<LotteryResponse> call, Throwable t) {
                            // Transport failures from both requests go to the same handler.
                            handleRequestFailure(type, t);
                        }
                    });
                } else {
                    // If the rules request fails, streaming never starts, so only the loading flag
                    // needs clearing.
                    mainHandler.post(() -> {
                        String error = "获取分析规则失败: " + response.message();
                        typeLoadingMap.put(type, false);
                        typeErrorMap.put(type, error);

                        if (type.equals(currentLotteryType.getValue())) {
                            isLoading.setValue(false);
                            errorMessage.setValue(error);
                        }
                    });
                }
            }

            @Override
            public void onFailure(Call<LotteryAnalysisRulesResponse> call, Throwable t) {
                handleRequestFailure(type, t);
            }
        });
    }

    /**
     * 处理请求失败
     */
    private void handleRequestFailure(String type, Throwable t) {
        // A SocketTimeoutException gets a fixed timeout text; any other Throwable has its
        // getMessage() appended, which turns into the text "null" when the message is null.
        mainHandler.post(() -> {
            String error;
            if (t instanceof SocketTimeoutException) {
                error = "获取彩票数据超时，请检查网络连接";
            } else {
                error = "网络错误: " + t.getMessage();
            }

            typeLoadingMap.put(type, false);
            typeErrorMap.put(type, error);

            if (type.equals(currentLotteryType.getValue())) {
                isLoading.setValue(false);
                errorMessage.setValue(error);
            }
        });
    }

    /**
     * 更新最新一期开奖信息到分析结果
     */
    private void updateLatestDrawInfo(String type, LotteryDraw latestDraw) {
        // Writes the number and result of the latest draw into the cached analysis in place, then
        // posts a copy of the map. If the type has no entry yet, for example before the
        // constructor's post has run, nothing changes.
        Map<String, LotteryAnalysis> currentMap = analysisResults.getValue();
        if (currentMap != null && currentMap.containsKey(type)) {
            LotteryAnalysis analysis = currentMap.get(type);

            if (analysis != null) {
                analysis.setLastDrawNumber(latestDraw.getDrawNum());
                analysis.setLastDrawResult(latestDraw.getDrawResult());

                Map<String, LotteryAnalysis> updatedMap = new HashMap<>(currentMap);

                mainHandler.post(() -> analysisResults.setValue(updatedMap));
            }
        }
    }

    // 添加一个辅助方法来检查字符串是否为JSON格式
    private boolean isJson(String content) {
        // Checks only the shape: after trimming, the first and last characters must be matching
        // braces or brackets, so "{abc}" returns true and "  " returns false.
        if (content == null || content.trim().isEmpty()) {
            return false;
        }
        String trimmed = content.trim();
        return (trimmed.startsWith("{") && trimmed.endsWith("}")) ||
                (trimmed.startsWith("[") && trimmed.endsWith("]"));
    }

    /**
     * 从服务器获取分析规则并请求大模型api 之后进行流式数据请求
     */
    private void analyzeLotteryDataWithServerConfig(String type, List<LotteryDraw> draws) {
        // The request is built asynchronously from the server's configuration, and the work
        // continues in onSuccess, which receives the client to stream with, or onError, which
        // receives an error text.
        AiAnalysisRequest.createLotteryAnalysisRequestFromServer(type, draws, new AiAnalysisRequest.AnalysisRequestCallback() {
            @Override
            public void onSuccess(ModelApiClient apiClient, AiAnalysisRequest request) {
                // The sampling settings are fixed here. maxTokens is 20480 for one specific model
                // name and 4096 for all others, and getModel() must not be null because equals is
                // called on it. Streaming is forced on because results arrive only through the
                // StreamListener.
                request.setTemperature(0.3);
                int maxTokens = request.getModel().equals("deepseek-reasoner") ? 20480 : 4096;
                request.setMaxTokens(maxTokens);
                request.setTopP(0.9);
                request.setStream(true);
                request.setStrict(true);

                // A new builder keeps text from an earlier run out of this one. The streaming flag
                // is set directly, not posted, so the guard in loadAndAnalyzeLotteryData sees it
                // at once.
                typeStreamingContentMap.put(type, new StringBuilder());
                typeStreamingMap.put(type, true);

                // The shared isStreaming value changes only when this type is current; other types
                // show streaming only through isTypeStreaming.
                if (type.equals(currentLotteryType.getValue())) {
                    mainHandler.post(() -> isStreaming.setValue(true));
                }

                // 创建流式监听器
                StreamListener streamListener = new StreamListener() {
                    // Each chunk is appended to the type's buffer, and the analysis gets a
                    // timestamp with a live-update suffix. The text itself reaches the
                    // LotteryAnalysis only in processAnalysisResult; during the stream, observers
                    // read it with getTypeStreamingContent.
                    @Override
                    public void onContent(String content) {
                        Log.d("LotteryAnalysisViewModel", "收到流式内容，长度: " + (content != null ? content.length() : 0));
                        if (content != null && !content.isEmpty()) {
                            appendTypeStreamingContent(type, content);

                            boolean shouldUpdate = false;
                            // Any length modulo 1 is 0, so every non-empty chunk leads to a
                            // publish.
                            if (getTypeStreamingContent(type).length() % 1 == 0) {
                                shouldUpdate = true;
                            }
                            if (shouldUpdate) {
                                Map<String, LotteryAnalysis> currentMap = analysisResults.getValue();
                                if (currentMap != null && currentMap.containsKey(type)) {
                                    LotteryAnalysis analysis = currentMap.get(type);
                                    if (analysis != null) {
                                        analysis.setUpdateTime(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                                                .format(new java.util.Date()) + " (实时更新中)");

                                        Map<String, LotteryAnalysis> updatedMap = new HashMap<>(currentMap);
                                        mainHandler.post(() -> analysisResults.setValue(updatedMap));
                                    }
                                }

                            }
                        }
                    }

                    @Override
                    public void onComplete() {
                        // Clears both flags and then lets processAnalysisResult move the buffer
                        // into the result and save it. The retry count goes back to 0 so the next
                        // run starts with a full budget.
                        Log.d("LotteryAnalysisViewModel", "流式传输完成");
                        mainHandler.post(() -> {
                            typeStreamingMap.put(type, false);
                            typeLoadingMap.put(type, false);

                            if (type.equals(currentLotteryType.getValue())) {
                                isStreaming.setValue(false);
                                isLoading.setValue(false);
                            }

                            processAnalysisResult(type);
                            retryCountMap.put(type, 0);
                        });
                    }

                    @Override
                    public void onError(Throwable error) {
                        // SocketTimeoutException is tested before IOException because it is a
                        // subclass of IOException; in the other order, timeouts would get the
                        // generic network text.
                        Log.e("LotteryAnalysisViewModel", "流式传输错误: " + error.getMessage(), error);

                        String errorMsg;
                        if (error instanceof SocketTimeoutException) {
                            errorMsg = "AI分析流式传输超时";
                        } else if (error instanceof java.io.IOException) {
                            errorMsg = "AI分析流式传输网络错误: " + error.getMessage();
                        } else {
                            errorMsg = "AI分析流式传输错误";
                        }

                        mainHandler.post(() -> {
                            typeStreamingMap.put(type, false);
                            typeLoadingMap.put(type, false);
                            typeErrorMap.put(type, errorMsg);

                            if (type.equals(currentLotteryType.getValue())) {
                                isStreaming.setValue(false);
                                isLoading.setValue(false);
                                errorMessage.setValue(errorMsg);
                            }

                            // The error path still runs processAnalysisResult, so any partial text
                            // already streamed is kept as the raw result and saved if it is
                            // non-empty. The error stays in place because it was stored before
                            // that call.
                            processAnalysisResult(type);
                        });
                    }
                };

                // 发起流式分析
                if (apiClient != null) {
                    apiClient.streamAnalyzeLotteryData(request, streamListener);
                } else {
                    // Without a client there is nothing to stream, so the flags and error are set
                    // directly and only the shared LiveData changes go through the handler.
                    Log.e("LotteryAnalysisViewModel", "API客户端为null，无法进行流式分析");
                    // 更新状态为错误
                    typeStreamingMap.put(type, false);
                    typeLoadingMap.put(type, false);
                    typeErrorMap.put(type, "API客户端初始化失败");

                    if (type.equals(currentLotteryType.getValue())) {
                        mainHandler.post(() -> {
                            isStreaming.setValue(false);
                            isLoading.setValue(false);
                            errorMessage.setValue("API客户端初始化失败");
                        });
                    }
                }

            }


            @Override
            public void onError(String error) {
                // Streaming never started on this path, so only the loading flag and the error are
                // set.
                typeLoadingMap.put(type, false);
                typeErrorMap.put(type, "获取分析配置失败: " + error);

                if (type.equals(currentLotteryType.getValue())) {
                    mainHandler.post(() -> {
                        isLoading.setValue(false);
                        errorMessage.setValue("获取分析配置失败: " + error);
                    });
                }
            }
        });
    }

    /**
     * 处理流式分析结果
     */
    private void processStreamingAnalysisResult(String type, String accumulatedContent) {
        // 处理流式传输过程中的实时更新
        if (accumulatedContent == null || accumulatedContent.isEmpty()) {
            return;
        }

        // Only the timestamp changes here; accumulatedContent is used just for the empty check
        // above.
        Map<String, LotteryAnalysis> currentMap = analysisResults.getValue();
        if (currentMap != null && currentMap.containsKey(type)) {
            LotteryAnalysis analysis = currentMap.get(type);

            if (analysis != null) {
                analysis.setUpdateTime(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                        .format(new java.util.Date()) + " (实时更新中)");

                Map<String, LotteryAnalysis> updatedMap = new HashMap<>(currentMap);
                mainHandler.post(() -> analysisResults.setValue(updatedMap));
            }
        }
    }

    // 添加一个辅助方法来记录请求体
    private void logRequestBody(AiAnalysisRequest request) {
        // Uses a local pretty-printing Gson that hides the field of the same name. Serialization
        // failures are logged and not rethrown.
        try {
            // 使用Gson格式化JSON，使其更易读
            Gson gson = new GsonBuilder().setPrettyPrinting().create();
            String requestJson = gson.toJson(request);
            Log.d("DeepSeekAPI", "Request Body: " + requestJson);
        } catch (Exception e) {
            Log.e("DeepSeekAPI", "Error printing request body", e);
        }
    }

    /**
     * 处理分析错误
     */
    private void handleAnalysisError(String type, List<LotteryDraw> draws, String errorMsg) {
        // A message counts as a network error if it contains any of the listed substrings, such as
        // "stream" or the Chinese words for connection or network.
        int retryCount = retryCountMap.getOrDefault(type, 0);
        int networkErrorCount = networkErrorCountMap.getOrDefault(type, 0);

        // 检查是否是网络连接错误
        boolean isNetworkError = errorMsg != null && (errorMsg.contains("SSE连接错误") ||
                errorMsg.contains("未知SSE连接错误") ||
                errorMsg.contains("SocketTimeoutException") ||
                errorMsg.contains("stream") ||
                errorMsg.contains("连接") ||
                errorMsg.contains("网络"));

        // 网络错误采用不同的重试策略
        int maxRetries = MAX_RETRY_COUNT;
        // Network errors get 3 retries, and each one raises the per-type error count and records a
        // timestamp. If the device is offline, the run stops without retrying, and the network
        // callback's restart can pick it up later.
        if (isNetworkError) {
            maxRetries = 3;

            // 记录网络错误
            networkErrorCountMap.put(type, networkErrorCount + 1);
            lastNetworkErrorTimeMap.put(type, System.currentTimeMillis());

            // 检查设备网络状态
            if (!isNetworkAvailable()) {
                String errorDetails = "网络连接不可用，请检查网络设置后重试";
                typeErrorMap.put(type, errorDetails);

                if (type.equals(currentLotteryType.getValue())) {
                    mainHandler.post(() -> errorMessage.setValue("网络连接不可用，请检查网络设置后重试"));
                }

                // 不进行自动重试，等待网络恢复
                typeLoadingMap.put(type, false);
                typeStreamingMap.put(type, false);
                return;
            }
        }

        // For example, with a non-network error, retryCount 0 and limit 1, the message "HTTP 500"
        // becomes "HTTP 500 (重试 1/1)" and one retry is scheduled.
        if (retryCount < maxRetries) {
            retryCountMap.put(type, retryCount + 1);

            // 在错误消息中提供重试信息
            String retryMsg;
            if (isNetworkError) {
                retryMsg = "网络连接暂时不稳定，正在重新连接...";
            } else {
                retryMsg = errorMsg + " (重试 " + (retryCount + 1) + "/" + maxRetries + ")";
            }

            typeErrorMap.put(type, retryMsg);

            if (type.equals(currentLotteryType.getValue())) {
                mainHandler.post(() -> errorMessage.setValue(retryMsg));
            }

            // 增加重试延迟
            long delay = isNetworkError ?
                    2000 * (long)Math.pow(2, Math.min(retryCount, 3)) : // 网络错误时更长的延迟
                    2000; // 普通错误的延迟

            // The delay is 2000 ms for ordinary errors; for network errors it is
            // 2000·2^min(retryCount, 3), so retries 0, 1 and 2 wait 2000, 4000 and 8000 ms. A
            // retry checks the network again and reruns only step three with the same draws.
            mainHandler.postDelayed(() -> {
                // 网络错误时再次检查网络状态
                if (isNetworkError && !isNetworkAvailable()) {
                    typeErrorMap.put(type, "网络连接不可用，请检查网络设置后重试");
                    typeLoadingMap.put(type, false);
                    typeStreamingMap.put(type, false);
                } else {
                    typeLoadingMap.put(type, true);

                    if (type.equals(currentLotteryType.getValue())) {
                        isLoading.setValue(true);
                    }

                    analyzeLotteryDataWithServerConfig(type, draws);
                }
            }, delay);
        } else {
            // 达到最大重试次数，生成更友好的错误消息
            String finalErrorMsg;
            // The first matching branch wins, so "500 超时" gets the timeout text. Callers must pass
            // a non-null errorMsg, because a null one is not a network error and reaches
            // errorMsg.contains. The longer network advice appears only after more than one
            // network error for the type.
            if (isNetworkError) {
                int totalNetworkErrors = networkErrorCountMap.getOrDefault(type, 0);
                if (totalNetworkErrors > 1) {
                    finalErrorMsg = "网络连接持续不稳定，建议：\n" +
                            "1. 检查网络连接\n" +
                            "2. 切换到更稳定的网络\n" +
                            "3. 关闭VPN或代理\n" +
                            "4. 稍后再试";
                } else {
                    finalErrorMsg = "网络连接不稳定，请检查网络并稍后再试。";
                }
            } else if (errorMsg.contains("timeout") || errorMsg.contains("超时")) {
                finalErrorMsg = "请求超时，服务器可能繁忙，请稍后再试。";
            } else if (errorMsg.contains("404") || errorMsg.contains("找不到")) {
                finalErrorMsg = "服务暂时不可用，请稍后再试。";
            } else if (errorMsg.contains("401") || errorMsg.contains("403") || errorMsg.contains("认证")) {
                finalErrorMsg = "访问权限受限，请联系管理员。";
            } else if (errorMsg.contains("500") || errorMsg.contains("服务器")) {
                finalErrorMsg = "服务器内部错误，请稍后再试。";
            } else {
                finalErrorMsg = "分析失败: " + errorMsg;
            }

            // Once retries run out, the final text replaces the retry message and the counter is
            // reset for the next user-started load.
            typeErrorMap.put(type, finalErrorMsg);

            if (type.equals(currentLotteryType.getValue())) {
                mainHandler.post(() -> errorMessage.setValue(finalErrorMsg));
            }

            // 重置重试计数器
            retryCountMap.put(type, 0);

            // 更新分析结果以显示错误状态
            updateAnalysisWithFailure(type);
        }
    }


    /**
     * 更新分析失败状态
     */
    private void updateAnalysisWithFailure(String type) {
        // Fills every text field with placeholders and stamps a time without the live suffix. The
        // flags are cleared only when the type has an entry in the map.
        Map<String, LotteryAnalysis> currentMap = analysisResults.getValue();
        if (currentMap != null && currentMap.containsKey(type)) {
            LotteryAnalysis analysis = currentMap.get(type);

            if (analysis != null) {
                analysis.setTrendAnalysis("分析请求失败，请稍后重试");
                analysis.setHotColdAnalysis("分析请求失败，请稍后重试");
                analysis.setPatternAnalysis("分析请求失败，请稍后重试");
                analysis.setRecommendedNumbers("暂无推荐号码");
                analysis.setRecommendationReason("分析请求失败，请稍后重试");
                analysis.setUpdateTime(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                        .format(new java.util.Date()));

                Map<String, LotteryAnalysis> updatedMap = new HashMap<>(currentMap);
                mainHandler.post(() -> analysisResults.setValue(updatedMap));

                typeLoadingMap.put(type, false);
                typeStreamingMap.put(type, false);
            }
        }
    }

    /**
     * 处理分析结果
     */
    private void processAnalysisResult(String type) {
        // Sets the timestamp on the calling thread. It then posts a step that copies the streamed
        // text into rawAnalysisResult and empties the buffer, and 300 ms after that it publishes
        // the map, clears the flags, marks the type loaded and saves the result.
        Map<String, LotteryAnalysis> currentMap = analysisResults.getValue();
        if (currentMap != null && currentMap.containsKey(type)) {
            LotteryAnalysis analysis = currentMap.get(type);

            if (analysis != null) {
                analysis.setUpdateTime(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                        .format(new java.util.Date()));

                Map<String, LotteryAnalysis> updatedMap = new HashMap<>(currentMap);
                // The error is read now: an error stored by onError survives, while a successful
                // run removes any old error when it finishes.
                final String errorAtFinish = typeErrorMap.get(type);

                // 确保所有UI更新和可能引起异常的操作都在主线程中执行
                mainHandler.post(() -> {
                    // updatedMap was copied before this post but shares this same analysis object,
                    // so the raw text set here appears in the map published later.
                    analysis.setRawAnalysisResult(getTypeStreamingContent(type));

                    // 清除累积内容，避免重复显示
                    clearTypeStreamingContent(type);

                    // 延迟300ms再更新UI
                    mainHandler.postDelayed(() -> {
                        // This runs 300 ms after the buffer was emptied, so observers that read
                        // getTypeStreamingContent now get "", and the full text is in
                        // rawAnalysisResult.
                        analysisResults.setValue(updatedMap);

                        typeLoadingMap.put(type, false);
                        typeStreamingMap.put(type, false);
                        if (errorAtFinish == null) {
                            typeErrorMap.remove(type);
                        }
                        typeLoadedMap.put(type, true);

                        // Empty results are not saved, so a run that streamed nothing leaves the
                        // earlier saved copy in place.
                        if (analysis.getRawAnalysisResult() != null && !analysis.getRawAnalysisResult().isEmpty()) {
                            // 保存分析结果到本地
                            saveAnalysisResult(type, analysis);
                            Log.d("LotteryAnalysisVM", "已保存" + type + "的分析结果到本地存储");
                        }
                    }, 300);
                });
            }
        }
    }

    /**
     * 设置是否自动加载
     */
    public void setAutoLoadEnabled(boolean enabled) {

        this.autoLoadEnabled = enabled;
    }

    // Getters for LiveData
    public LiveData<Boolean> getIsLoading() {
        return isLoading;
    }

    public LiveData<String> getErrorMessage() {
        return errorMessage;
    }

    /**
     * 获取错误信息LiveData，此方法只是对getErrorMessage的别名
     */
    public LiveData<String> getError() {
        // Returns the same LiveData object as getErrorMessage.
        return errorMessage;
    }

    /**
     * 获取分析结果LiveData
     */
    public LiveData<Map<String, LotteryAnalysis>> getAnalysisResults() {
        return analysisResults;
    }

    /**
     * 获取当前彩票类型
     */
    public LiveData<String> getCurrentLotteryType() {
        return currentLotteryType;
    }

    /**
     * 设置当前彩票类型
     */
    public void setCurrentLotteryType(String type) {
        // The change is posted, so reading getCurrentLotteryType().getValue() right after this
        // call still gives the old type.
        mainHandler.post(() -> currentLotteryType.setValue(type));
    }

    /**
     * 获取当前流式传输状态
     */
    public LiveData<Boolean> getIsStreaming() {
        return isStreaming;
    }

    /**
     * 检查指定类型是否正在加载
     */
    public boolean isTypeLoading(String type) {
        // A type that has no entry reports false.
        return typeLoadingMap.getOrDefault(type, false);
    }

    /**
     * 检查指定类型是否正在流式传输
     */
    public boolean isTypeStreaming(String type) {
        return typeStreamingMap.getOrDefault(type, false);
    }

    /**
     * 获取指定类型的错误信息
     */
    public String getTypeError(String type) {
        return typeErrorMap.get(type);
    }

    /**
     * 获取指定类型的流式传输内容
     */
    public String getTypeStreamingContent(String type) {
        // Returns a snapshot String of the buffer, or "" for a type that has no buffer.
        StringBuilder builder = typeStreamingContentMap.get(type);
        return builder != null ? builder.toString() : "";
    }

    /**
     * 清除指定类型的错误信息
     */
    public void clearTypeError(String type) {
        // The per-type error is removed at once. The shared message is cleared only if this type
        // is still current when the posted step runs.
        typeErrorMap.remove(type);

        mainHandler.post(() -> {
            if (type.equals(currentLotteryType.getValue())) {
                errorMessage.setValue(null);
            }
        });
    }

    /**
     * 追加流式内容
     */
    public void appendTypeStreamingContent(String type, String content) {
        // Creates a buffer on first use for any type, including types outside lotteryTypes.
        if (content != null && !content.isEmpty()) {
            StringBuilder builder = typeStreamingContentMap.get(type);

            if (builder == null) {
                builder = new StringBuilder();
                typeStreamingContentMap.put(type, builder);
            }

            builder.append(content);
        }
    }

    /**
     * 清除指定类型的流式传输内容
     */
    public void clearTypeStreamingContent(String type) {
        StringBuilder builder = typeStreamingContentMap.get(type);
        if (builder != null) {
            // setLength(0) keeps the same builder object in the map, so later appends go into it.
            builder.setLength(0);
        }
    }

    /**
     * 清除指定类型的SpannableStringBuilder内容
     */
    public void clearTypeSpannableContent(String type) {
        // Only empties an existing builder; an unknown type is ignored.
        if (typeSpannableContentMap.containsKey(type)) {
            SpannableStringBuilder builder = typeSpannableContentMap.get(type);
            if (builder != null) {
                builder.clear();
            }
        }
    }

    /**
     * ViewModel被销毁时清理资源
     */
    @Override
    protected void onCleared() {
        // Unregisters the network callback and removes every pending message, including delayed
        // retries and the 300 ms publish, so none of them runs after the ViewModel is cleared.
        super.onCleared();

        // 注销网络监听
        if (connectivityManager != null && networkCallback != null) {
            try {
                connectivityManager.unregisterNetworkCallback(networkCallback);
            } catch (Exception e) {
                Log.e("LotteryAnalysisVM", "取消注册网络回调失败: " + e.getMessage(), e);
            }
        }

        // 清理Handler中的所有消息
        if (mainHandler != null) {
            mainHandler.removeCallbacksAndMessages(null);
        }

        Log.d("LotteryAnalysisVM", "ViewModel已清理");
    }

    /**
     * 保存分析结果到本地存储
     */
    private void saveAnalysisResult(String type, LotteryAnalysis analysis) {
        try {
            // Stores the analysis as Gson JSON under the type key together with a save time.
            // apply() writes in the background, and failures are only logged.
            SharedPreferences prefs = applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            // 将分析结果转换为JSON字符串
            String analysisJson = gson.toJson(analysis);
            editor.putString(KEY_ANALYSIS_RESULTS + type, analysisJson);

            // 保存时间戳
            editor.putLong(KEY_ANALYSIS_TIMESTAMP + type, System.currentTimeMillis());

            editor.apply();
            Log.d("LotteryAnalysisVM", "已保存分析结果: " + type);
        } catch (Exception e) {
            Log.e("LotteryAnalysisVM", "保存分析结果失败: " + e.getMessage(), e);
        }
    }

    /**
     * 从本地存储加载分析结果
     */
    private LotteryAnalysis loadAnalysisResult(String type) {
        try {
            SharedPreferences prefs = applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // Returns null when the key is missing, empty or fails to parse, and the constructor
            // then keeps its new LotteryAnalysis.
            String analysisJson = prefs.getString(KEY_ANALYSIS_RESULTS + type, null);

            if (analysisJson != null && !analysisJson.isEmpty()) {
                LotteryAnalysis analysis = gson.fromJson(analysisJson, LotteryAnalysis.class);
                Log.d("LotteryAnalysisVM", "成功加载分析结果: " + type);
                return analysis;
            }
        } catch (Exception e) {
            Log.e("LotteryAnalysisVM", "加载分析结果失败: " + e.getMessage(), e);
        }

        return null;
    }

    /**
     * 获取指定彩票类型的最后一次分析时间戳
     */
    public long getAnalysisTimestamp(String type) {
        // Returns 0 for a type that was never saved or whose saved entry was cleared.
        SharedPreferences prefs = applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getLong(KEY_ANALYSIS_TIMESTAMP + type, 0);
    }

    /**
     * 清除所有保存的分析结果
     */
    public void clearAllSavedResults() {
        SharedPreferences prefs = applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Removes every key in this preferences file, so every type's result and timestamp are
        // gone; analysisResults in memory does not change.
        editor.clear();
        editor.apply();
        Log.d("LotteryAnalysisVM", "已清除所有保存的分析结果");
    }

    /**
     * 清除指定彩票类型的保存结果
     */
    public void clearSavedResult(String type) {
        SharedPreferences prefs = applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Removes both keys for the type, so getAnalysisTimestamp returns 0 afterward.
        editor.remove(KEY_ANALYSIS_RESULTS + type);
        editor.remove(KEY_ANALYSIS_TIMESTAMP + type);
        editor.apply();
        Log.d("LotteryAnalysisVM", "已清除保存的分析结果: " + type);
    }

    /**
     * 设置是否加载保存的分析结果
     */
    public void setLoadSavedResults(boolean load) {
        // Changes only the field; the constructor has already read it.
        this.loadSavedResults = load;
    }

    /**
     * 注册网络状态监听器
     */
    private void registerNetworkCallback() {
        // Registers a callback built from a default NetworkRequest. onAvailable sets the flag and
        // posts checkAndRestartAnalysis to the main handler, and onLost clears the flag. After
        // registering, the flag takes its value from a direct check of the active network.
        try {
            connectivityManager = (ConnectivityManager) applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                NetworkRequest.Builder builder = new NetworkRequest.Builder();

                networkCallback = new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(Network network) {
                        super.onAvailable(network);
                        isNetworkConnected = true;
                        Log.d("LotteryAnalysisVM", "网络连接恢复");

                        // 网络恢复时，检查是否有需要重试的分析
                        mainHandler.post(() -> checkAndRestartAnalysis());
                    }

                    @Override
                    public void onLost(Network network) {
                        super.onLost(network);
                        isNetworkConnected = false;
                        Log.d("LotteryAnalysisVM", "网络连接丢失");
                    }
                };

                // 注册网络状态监听
                connectivityManager.registerNetworkCallback(builder.build(), networkCallback);

                // 初始化网络状态
                isNetworkConnected = isNetworkAvailable();
                // Any exception during registration is logged; in that case connectivityManager
                // may still be null, and isNetworkAvailable fetches it again.
                Log.d("LotteryAnalysisVM", "初始网络状态: " + (isNetworkConnected ? "已连接" : "未连接"));
            }
        } catch (Exception e) {
            Log.e("LotteryAnalysisVM", "注册网络回调失败: " + e.getMessage(), e);
        }
    }

    /**
     * 检查当前网络连接是否可用
     */
    private boolean isNetworkAvailable() {
        // Returns true only if the active network uses Wi-Fi, cellular or Ethernet. With no active
        // network the capabilities are null and the result is false.
        if (connectivityManager == null) {
            connectivityManager = (ConnectivityManager) applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        }

        if (connectivityManager != null) {
            Network activeNetwork = connectivityManager.getActiveNetwork();
            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(activeNetwork);

            if (capabilities != null) {
                return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                       capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                       capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
            }
        }

        return false;
    }

    /**
     * 检查并重启之前失败的分析任务
     */
    private void checkAndRestartAnalysis() {
        // Skips every type while the flag says offline.
        if (!isNetworkConnected) {
            return;
        }

        // 检查所有失败的分析任务
        long currentTime = System.currentTimeMillis();

        // A type is restarted when its error text contains one of the listed markers, it is not
        // loading or streaming, and either no error time is recorded or more than 30000 ms have
        // passed. For example, an error at time t is skipped at t+10 s and restarted at t+31 s.
        for (String type : lotteryTypes) {
            String error = typeErrorMap.get(type);
            boolean isNetworkError = error != null && (
                    error.contains("网络连接不稳定") ||
                    error.contains("连接") ||
                    error.contains("超时") ||
                    error.contains("stream")
            );

            // 获取上次错误时间
            long lastErrorTime = lastNetworkErrorTimeMap.getOrDefault(type, 0L);

            // 检查是否应该重试 (无错误时间记录，或距上次网络错误已超过30秒)
            if (isNetworkError &&
                    !typeStreamingMap.getOrDefault(type, false) &&
                    !typeLoadingMap.getOrDefault(type, false) &&
                    (lastErrorTime == 0 || (currentTime - lastErrorTime > 30000))) {

                // The counters and the error are reset first, so the full rules-draws-stream chain
                // starts again through loadAndAnalyzeLotteryData.
                Log.d("LotteryAnalysisVM", "网络恢复，尝试重启分析: " + type);
                // 重置错误计数器
                networkErrorCountMap.put(type, 0);
                // A null value here reads the same as a missing key for getTypeError.
                typeErrorMap.put(type, null);
                lastNetworkErrorTimeMap.remove(type);

                // 重新开始分析
                loadAndAnalyzeLotteryData(type);
            }
        }
    }
}
