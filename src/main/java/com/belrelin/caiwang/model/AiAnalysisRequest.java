/*
 * Request body for a chat-style model call, serialized through Gson with the snake_case keys from
 * the @SerializedName annotations, plus a static builder that assembles such a request from server
 * data. createLotteryAnalysisRequestFromServer makes two asynchronous Retrofit calls in sequence:
 * it fetches the analysis rules for a lottery type, and only after they arrive fetches the model
 * info. From the model info it chooses a ModelApiClient, falling back to the default client
 * whenever the key is missing, cannot be decrypted or names an unsupported provider. It then adds
 * a system message from the rules and a user message listing the draws, and hands client and
 * request to the callback; any failed step reports through onError instead.
 */
package com.belrelin.caiwang.model;

import android.util.Log;

import com.google.gson.annotations.SerializedName;
import com.belrelin.caiwang.api.ApiClient;
import com.belrelin.caiwang.api.ModelApiClient;
import com.belrelin.caiwang.api.ModelProviderFactory;
import com.belrelin.caiwang.utils.CryptoUtils;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 彩票分析请求数据模型（OpenAI兼容格式）
 * 包含发送到大模型 API 的完整请求参数
 */
public class AiAnalysisRequest {
    /**
     * Left null by the no-arg constructor; the server-driven builder fills it from the model
     * info's model type.
     */
    @SerializedName("model")
    private String model;
    
    /**
     * Starts as an empty mutable list so addMessage works on a fresh request; messages keep the
     * order they were added in, which the builder uses to put the system message first.
     */
    @SerializedName("messages")
    private List<Message> messages = new ArrayList<>();

    @SerializedName("frequency_penalty")
    private double frequencyPenalty = 0.0;

    /**
     * Defaults to 4000 unless setMaxTokens changes it.
     */
    @SerializedName("max_tokens")
    private int maxTokens = 4000;

    @SerializedName("presence_penalty")
    private double presencePenalty = 0.0;

    /**
     * Defaults to a ResponseFormat whose type is text.
     */
    @SerializedName("response_format")
    private ResponseFormat responseFormat = new ResponseFormat("text");

    @SerializedName("stop")
    private Object stop = null;

    @SerializedName("stream")
    private boolean stream = false;

    @SerializedName("strict")
    private boolean strict = false;

    @SerializedName("stream_options")
    private Object streamOptions = null;

    /**
     * Sampling defaults are temperature 0.7 here and top_p 1.0 below; the builder leaves both
     * unchanged.
     */
    @SerializedName("temperature")
    private double temperature = 0.7;

    @SerializedName("top_p")
    private double topP = 1.0;

    @SerializedName("tools")
    private Object tools = null;

    @SerializedName("tool_choice")
    private String toolChoice = null;

    @SerializedName("logprobs")
    private boolean logprobs = false;

    @SerializedName("top_logprobs")
    private Object topLogprobs = null;

    public void setFrequencyPenalty(double frequencyPenalty) {
        this.frequencyPenalty = frequencyPenalty;
    }

    public void setLogprobs(boolean logprobs) {
        this.logprobs = logprobs;
    }

    public void setMaxTokens(int maxTokens) {
        this.maxTokens = maxTokens;
    }

    /**
     * Replaces the list reference; if addMessage is called afterwards, the list passed here must
     * accept add calls.
     */
    public void setMessages(List<Message> messages) {
        this.messages = messages;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setPresencePenalty(double presencePenalty) {
        this.presencePenalty = presencePenalty;
    }

    public void setResponseFormat(ResponseFormat responseFormat) {
        this.responseFormat = responseFormat;
    }

    public void setStop(Object stop) {
        this.stop = stop;
    }

    public void setStream(boolean stream) {
        this.stream = stream;
    }

    public void setStreamOptions(Object streamOptions) {
        this.streamOptions = streamOptions;
    }

    public void setTemperature(double temperature) {
        this.temperature = temperature;
    }

    public void setToolChoice(String toolChoice) {
        this.toolChoice = toolChoice;
    }

    public void setTools(Object tools) {
        this.tools = tools;
    }

    public void setTopLogprobs(Object topLogprobs) {
        this.topLogprobs = topLogprobs;
    }

    public void setTopP(double topP) {
        this.topP = topP;
    }

    public String getModel() {
        return model;
    }

    public List<Message> getMessages() {
        return messages;
    }

    public double getFrequencyPenalty() {
        return frequencyPenalty;
    }

    public int getMaxTokens() {
        return maxTokens;
    }

    public double getPresencePenalty() {
        return presencePenalty;
    }

    public ResponseFormat getResponseFormat() {
        return responseFormat;
    }

    public Object getStop() {
        return stop;
    }

    public boolean isStream() {
        return stream;
    }

    public void setStrict(boolean strict) {
        this.strict = strict;
    }

    public boolean isStrict() {
        return strict;
    }

    public Object getStreamOptions() {
        return streamOptions;
    }

    public double getTemperature() {
        return temperature;
    }

    public double getTopP() {
        return topP;
    }

    public Object getTools() {
        return tools;
    }

    public String getToolChoice() {
        return toolChoice;
    }

    public boolean isLogprobs() {
        return logprobs;
    }

    public Object getTopLogprobs() {
        return topLogprobs;
    }

    /**
     * 获取彩票类型的中文名称
     */
    private static String getLotteryChineseName(String lotteryType) {
        // Maps each known lottery code to its display name; any other code comes back unchanged,
        // and a null code throws NullPointerException because a switch on a String dereferences
        // it.
        switch (lotteryType) {
            case "dlt": return "大乐透";
            case "fc3d": return "福彩3D";
            case "pl5": return "排列5";
            case "qxc": return "七星彩";
            case "kl8": return "快乐8";
            case "ssq": return "双色球";
            default: return lotteryType;
        }
    }

    /**
     * Appends to the current list, so calling it twice with the same message yields two entries.
     */
    public void addMessage(Message message) {
        messages.add(message);
    }

    /**
     * 消息类
     */
    public static class Message {
        /**
         * The builder creates messages with the roles system and user.
         */
        @SerializedName("role")
        private String role;
        
        @SerializedName("content")
        private String content;
        
        public Message(String role, String content) {
            this.role = role;
            this.content = content;
        }
        
        public String getRole() {
            return role;
        }
        
        public void setRole(String role) {
            this.role = role;
        }
        
        public String getContent() {
            return content;
        }
        
        public void setContent(String content) {
            this.content = content;
        }
    }

    /**
     * 响应格式类
     */
    public static class ResponseFormat {
        @SerializedName("type")
        private String type;

        /**
         * The type string is written out as the type key inside response_format.
         */
        public ResponseFormat(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }
    }
    
    /**
     * 从服务器获取分析规则和模型信息来创建AI分析请求
     */
    public static void createLotteryAnalysisRequestFromServer(String lotteryType, List<LotteryDraw> lotteryData, AnalysisRequestCallback callback) {
        // 首先获取分析规则
        ApiClient.getInstance().getApiService()
            .getLotteryAnalysisRules(lotteryType)
            .enqueue(new Callback<LotteryAnalysisRulesResponse>() {
                @Override
                public void onResponse(Call<LotteryAnalysisRulesResponse> call, Response<LotteryAnalysisRulesResponse> response) {
                    // Both a 2xx status and a non-null body are required; otherwise the error
                    // callback gets the HTTP status message and the model info is never requested.
                    if (response.isSuccessful() && response.body() != null) {
                        LotteryAnalysisRulesResponse rules = response.body();
                        
                        // 获取模型信息
                        ApiClient.getInstance().getApiService()
                            .getLotteryModelInfo(lotteryType)
                            .enqueue(new Callback<LotteryModelInfoResponse>() {
                                @Override
                                public void onResponse(Call<LotteryModelInfoResponse> call, Response<LotteryModelInfoResponse> response) {
                                    // Same check for the second call; a failure here discards the
                                    // rules already fetched.
                                    if (response.isSuccessful() && response.body() != null) {
                                        LotteryModelInfoResponse modelInfo = response.body();
                                        
                                        // 使用服务器返回的模型信息创建请求
                                        AiAnalysisRequest request = new AiAnalysisRequest();
                                        // The model name comes from the server reply, not from a
                                        // local default.
                                        request.setModel(modelInfo.getModelType());
                                        
                                        // 根据服务器返回的模型信息创建对应的API客户端
                                        String modelProvider = modelInfo.getModelProvider();
                                        String baseUrl = modelInfo.getBaseUrl();
                                        String encryptedKey = modelInfo.getModelKey();
                                        ModelApiClient apiClient;
                                        
                                        // 解密模型密钥，成功后才尝试创建自定义客户端
                                        if (encryptedKey != null && !encryptedKey.isEmpty()) {
                                            String apiKey = CryptoUtils.decrypt(encryptedKey);
                                            if (apiKey != null) {
                                                apiClient = ModelProviderFactory.getApiClient(modelProvider, apiKey, baseUrl);
                                                if (apiClient != null) {
                                                    Log.d("AiAnalysisRequest", "使用服务器配置的模型信息（已解密密钥）");
                                                    // Logs provider, model type, version and base URL
                                                    // read back from the chosen client; the key itself
                                                    // is not logged.
                                                    Log.d("AiAnalysisRequest", "模型提供商: " + apiClient.getModelProvider() +
                                                          ", 模型类型: " + modelInfo.getModelType() +
                                                          ", 模型版本: " + modelInfo.getModelVersion() +
                                                          ", 基础URL: " + apiClient.getBaseUrl());
                                                } else {
                                                    Log.e("AiAnalysisRequest", "不支持的模型提供商: " + modelProvider + "，将使用默认API客户端");
                                                    apiClient = ModelProviderFactory.getDefaultApiClient();
                                                }
                                            } else {
                                                Log.e("AiAnalysisRequest", "模型密钥解密失败，将使用默认API客户端");
                                                apiClient = ModelProviderFactory.getDefaultApiClient();
                                            }
                                        } else {
                                            Log.w("AiAnalysisRequest", "没有模型密钥，将使用默认API客户端");
                                            apiClient = ModelProviderFactory.getDefaultApiClient();
                                        }
                                        
                                        // 确保apiClient不为null
                                        if (apiClient == null) {
                                            Log.e("AiAnalysisRequest", "无法获取API客户端，使用默认配置");
                                            apiClient = ModelProviderFactory.getDefaultApiClient();
                                        }
                                        
                                        // 添加系统消息
                                        request.addMessage(new Message(
                                            "system", 
                                            rules.getSystemPrompt()
                                        ));
                                        
                                        // 准备彩票数据
                                        StringBuilder dataBuilder = new StringBuilder();
                                        // The user text starts with a newline, then the analysis
                                        // prompt with no separator, then a sentence naming the
                                        // lottery and the draw count; with 5 draws it asks about
                                        // the latest 5 issues.
                                        dataBuilder.append("\n").append(rules.getAnalysisPrompt());
                                        // lotteryData must be non-null since size() is read here
                                        // inside the callback; an empty list yields a count of 0
                                        // and no data lines.
                                        dataBuilder.append("请分析以下").append(rules.getChineseName()).append("的最近").append(lotteryData.size()).append("期开奖数据，并预测下一期可能出现的号码：\n\n");

                                        // 添加彩票数据（从列表末尾倒序编号）
                                        int count = 1;
                                        // Walks the list from its last element to its first while
                                        // numbering from 1, so for draws A, B, C the lines read 01
                                        // C, 02 B, 03 A; %02d pads to two digits, so 7 becomes 07
                                        // and 100 stays 100.
                                        for (int i = lotteryData.size() - 1; i >= 0; i--) {
                                            LotteryDraw draw = lotteryData.get(i);
                                            dataBuilder.append(String.format("序号%02d：", count))
                                                    .append("期号: ").append(draw.getDrawNum())
                                                    .append(", 开奖时间: ").append(draw.getDrawTime())
                                                    .append(", 开奖结果: ").append(draw.getDrawResult())
                                                    .append("\n");
                                            count++;
                                        }
                                        
                                        // Logs the whole user message before it is added to the
                                        // request.
                                        Log.d("AI", "userMessage: " + dataBuilder.toString());

                                        // 添加用户消息
                                        request.addMessage(new Message(
                                            "user",
                                            dataBuilder.toString()
                                        ));
                                        
                                        // Hands over the client and the built request without
                                        // sending anything; the caller decides when to call the
                                        // model.
                                        callback.onSuccess(apiClient, request);
                                    } else {
                                        // A non-2xx status or empty body on the model info call
                                        // reports that call's HTTP status message.
                                        callback.onError("获取模型信息失败: " + response.message());
                                    }
                                }

                                @Override
                                public void onFailure(Call<LotteryModelInfoResponse> call, Throwable t) {
                                    // Network or conversion failures land here; a Throwable with
                                    // no message yields text ending in null.
                                    callback.onError("获取模型信息网络错误: " + t.getMessage());
                                }
                            });
                    } else {
                        callback.onError("获取分析规则失败: " + response.message());
                    }
                }

                @Override
                public void onFailure(Call<LotteryAnalysisRulesResponse> call, Throwable t) {
                    // Same handling for the rules call; the model info call is never made.
                    callback.onError("获取分析规则网络错误: " + t.getMessage());
                }
            });
    }
    
    /**
     * 分析规则获取回调接口
     */
    public interface AnalysisRequestCallback {
        /**
         * Along every path that finishes normally, exactly one of these two methods is called,
         * once; apiClient comes from the fallback chain above.
         */
        void onSuccess(ModelApiClient apiClient, AiAnalysisRequest request);
        /**
         * Receives a prefixed description naming which step failed, rules or model info, and
         * whether it was an HTTP or a network error.
         */
        void onError(String error);
    }
}
