package com.belrelin.caiwang.model;

import java.util.List;

import lombok.Getter;

/**
 * 大模型非流式应答（OpenAI兼容的 chat/completions 格式）
 */
@Getter
public class AiAnalysisResponse {
    private String id;
    private String model;
    private List<Choice> choices;

    @Getter
    public static class Choice {
        private AiAnalysisRequest.Message message;
    }
}
