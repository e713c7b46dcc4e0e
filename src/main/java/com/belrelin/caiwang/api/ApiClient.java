/*
 * Builds the Retrofit service that every screen uses, once per process. Two OkHttp clients share
 * the same timeouts and token-adding interceptor: the plain one backs a service used only to
 * refresh tokens, and the main one adds an authenticator that refreshes through that service when
 * a request is rejected. getInstance creates the instance on first use with double-checked
 * locking.
 */
package com.belrelin.caiwang.api;

import com.belrelin.caiwang.BuildConfig;
import com.belrelin.caiwang.TokenAuthenticator;
import com.belrelin.caiwang.User;
import com.google.gson.GsonBuilder;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * 后端API客户端（单例）
 * 每个请求携带当前token；收到401时由TokenAuthenticator刷新token后重试
 */
public class ApiClient {

    /**
     * volatile, so that a thread reading it outside the lock sees a fully built instance.
     */
    private static volatile ApiClient instance;
    private final LotteryApiService apiService;

    private ApiClient() {
        // 刷新token的请求不经过认证器，避免401时递归刷新
        OkHttpClient plainClient = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS)
                .writeTimeout(300, TimeUnit.SECONDS) // 上传文件需要较长时间
                .addInterceptor(chain -> {
                    Request request = chain.request();
                    // The token is read on every request, so a refreshed token applies to the next
                    // call without rebuilding the client; with no token the request is sent
                    // unchanged.
                    String token = User.getCurrentToken();
                    if (token != null && !token.isEmpty()) {
                        request = request.newBuilder().header("Authorization", "Bearer " + token).build();
                    }
                    return chain.proceed(request);
                })
                .build();
        LotteryApiService refreshService = create(plainClient);
        // newBuilder copies the interceptor and timeouts of plainClient, so both clients send the
        // same header and only this one has an authenticator.
        OkHttpClient client = plainClient.newBuilder()
                .authenticator((route, response) -> {
                    // 一次只刷新一个：等待的请求用其他线程刷新后的token重试
                    synchronized (TokenAuthenticator.class) {
                        // The tokens are read only after the lock is taken, so a thread that
                        // waited uses the tokens another thread just refreshed.
                        return new TokenAuthenticator(
                                refreshService, User.getCurrentToken(), User.getRefreshToken()).authenticate(route, response);
                    }
                })
                .build();
        apiService = create(client);
    }

    private static LotteryApiService create(OkHttpClient client) {
        // The same lenient Gson converter is used for both services, so slightly malformed JSON is
        // still parsed.
        return new Retrofit.Builder()
                .baseUrl(BuildConfig.API_BASE_URL)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create(new GsonBuilder().setLenient().create()))
                .build()
                .create(LotteryApiService.class);
    }

    public static ApiClient getInstance() {
        if (instance == null) {
            synchronized (ApiClient.class) {
                if (instance == null) {
                    instance = new ApiClient();
                }
            }
        }
        return instance;
    }

    public LotteryApiService getApiService() {
        return apiService;
    }
}
