package com.belrelin.caiwang.model;

/**
 * 大模型非流式应答（DeepSeekApiService.analyzeLotteryData 的返回类型，应用不读取其内容）
 */
public class AiAnalysisResponse {
}
