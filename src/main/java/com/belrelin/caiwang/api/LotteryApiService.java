package com.belrelin.caiwang.api;

import com.google.gson.JsonObject;
import com.belrelin.caiwang.model.LotteryAnalysisRulesResponse;
import com.belrelin.caiwang.model.LotteryFrequencyResponse;
import com.belrelin.caiwang.model.LotteryModelInfoResponse;
import com.belrelin.caiwang.model.LotteryResponse;
import com.belrelin.caiwang.model.NotificationResponse;
import com.belrelin.caiwang.model.PointsHistoryResponse;
import com.belrelin.caiwang.request.CommentRequest;
import com.belrelin.caiwang.response.ApiResponse;
import com.belrelin.caiwang.response.ArticleResponse;
import com.belrelin.caiwang.response.BaseResponse;
import com.belrelin.caiwang.response.CommentResponse;
import com.belrelin.caiwang.response.FollowersResponse;
import com.belrelin.caiwang.response.FollowingResponse;
import com.belrelin.caiwang.response.MediaResponse;
import com.belrelin.caiwang.response.UserProfileResponse;

import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * 彩票数据API服务接口
 */
public interface LotteryApiService {
    /**
     * 获取彩票数据列表
     *
     * @param type      彩票类型
     * @param dataType  数据类型
     * @param limit     返回条数限制
     * @return 彩票数据响应
     */
    @GET("lottery-api/api/data/")
    Call<LotteryResponse> getLotteryData(
            @Query("type") String type,
            @Query("data_type") String dataType,
            @Query("limit") int limit
    );

    /**
     * 获取分页彩票数据
     *
     * @param type      彩票类型
     * @param page      页码
     * @param pageSize  每页条数
     * @param startDate 开始日期
     * @param endDate   结束日期
     * @param number    特定号码(可选，不传时为通用分析)
     * @param drawNum   期数(可选，不传为所有期数)
     * @return 彩票数据响应
     */
    @GET("lottery-api/api/data/paginated/")
    Call<LotteryResponse> getLotteryDataPaginated(
            @Query("type") String type,
            @Query("page") int page,
            @Query("page_size") int pageSize,
            @Query("start_date") String startDate,
            @Query("end_date") String endDate,
            @Query("number") String number,
            @Query("draw_num") String drawNum
    );

    /**
     * 获取彩票频次统计
     *
     * @param type            彩票类型
     * @param dataType        数据类型
     * @param limit           返回条数限制
     * @return 彩票频次响应
     */
    @GET("lottery-api/api/data/")
    Call<LotteryFrequencyResponse> getLotteryFrequency(
            @Query("type") String type,
            @Query("data_type") String dataType,
            @Query("limit") int limit
    );


    /**
     * 获取文章列表
     */
    @GET("api/articles/")
    Call<ArticleResponse> getArticles(
            @Query("type") String type,
            @Query("page") int page,
            @Query("page_size") int pageSize,
            @Query("timestamp") Long timestamp
    );

    /**
     * 获取用户文章列表
     */
    @GET("api/articles/user_articles/")
    Call<ArticleResponse> getUserArticles(
            @Query("user_id") int userId,
            @Query("page") int page,
            @Query("page_size") int pageSize
    );


    /**
     * 获取用户个人或他人信息
     */
    @GET("api/users/profile/")
    Call<UserProfileResponse> getUserProfile(
            @Query("user_id") int userId
    );

    /**
     * 获取文章详细
     */
    @GET("api/articles/{id}")
    Call<JsonObject> getArticle(@Path("id") int id);

    /**
     * 用户图片列表
     */
    @GET("api/user-images/")
    Call<MediaResponse> getUserImages(
            @Query("title") String title,
            @Query("page") int page,
            @Query("page_size") int pageSize
    );

    /**
     * 用户上传视频
     */
    @Multipart
    @POST("api/user-videos/")
    Call<JsonObject> uploadUserVideos(
            @Part("title") RequestBody title,
            @Part MultipartBody.Part video
    );

    /**
     * Overload of the upload above; both send multipart to the same path, and this one adds a
     * thumbnail part.
     */
    @Multipart
    @POST("api/user-videos/")
    Call<JsonObject> uploadUserVideos(
            @Part("title") RequestBody title,
            @Part MultipartBody.Part video,
            @Part MultipartBody.Part thumbnail
    );

    /**
     * Field name comes from the Part's Content-Disposition, which the caller sets when building
     * imageFile.
     */
    @Multipart
    @POST("api/user-images/")
    Call<JsonObject> uploadUserImage(
            @Part("title") RequestBody title,
            @Part MultipartBody.Part imageFile
    );

    /**
     * 删除用户图片
     */
    @DELETE("api/user-images/{image_id}/")
    Call<ResponseBody> deleteUserImage(@Path("image_id") int id);

    /**
     * 删除用户视频
     */
    @DELETE("api/user-videos/{video_id}/")
    Call<ResponseBody> deleteUserVideo(@Path("video_id") int id);

    /**
     * 用户视频列表
     */
    @GET("api/user-videos/")
    Call<MediaResponse> getUserVideos(
            @Query("title") String title,
            @Query("page") int page,
            @Query("page_size") int pageSize
    );

    /**
     * 文章点赞/取消点赞
     */
    @POST("api/articles/{article_id}/toggle_like/")
    Call<JsonObject> articleToggleLike(@Path("article_id") int articleId);

    /**
     * 更新浏览量
     */
    @POST("api/articles/{article_id}/increment_views/")
    Call<JsonObject> articleIncrementViews(@Path("article_id") int articleId);

    /**
     * 获取评论列表
     */
    @GET("api/comments/hierarchical/")
    Call<CommentResponse> getArticleParentComment(
            @Query("article_id") int articleId,
            @Query("page") int page,
            @Query("page_size") int pageSize,
            @Query("replies_page_size") int replyLimit,
            @Query("target_comment_id") int targetCommentId
    );

    /**
     * 回复评论分页
     */
    @GET("api/comments/replies/")
    Call<CommentResponse> getArticleRepliesComment(
            @Query("article_id") int articleId,
            @Query("parent_id") int parentId,
            @Query("offset") int offset,
            @Query("limit") int limit,
            @Query("target_reply_id") int targetReplyId
    );

    /**
     * 创建评论
     *
     * @param commentRequest 评论请求
     */
    @POST("api/comments/")
    Call<JsonObject> createComment(@Body CommentRequest commentRequest);

    /**
     * Deletion uses a custom action path, unlike images and videos, which delete the resource URL
     * itself.
     */
    @DELETE("api/articles/{article_id}/delete_article/")
    Call<JsonObject> deleteArticle(@Path("article_id") int articleId);

    /**
     * PATCH with form fields; Retrofit omits a field whose value is null, so passing null leaves
     * that attribute unchanged on the server.
     */
    @PATCH("api/articles/{article_id}/")
    @FormUrlEncoded
    Call<JsonObject> updateArticle(
            @Path("article_id") int articleId,
            @Field("title") String title,
            @Field("content") String content,
            @Field("lottery_type") String lottery_type
    );

    /**
     * 创建文章
     *
     * @param title        标题
     * @param content      内容
     * @param lottery_type 彩票类型
     */
    @Multipart
    @POST("api/articles/")
    Call<JsonObject> createArticle(
            @Part("title") RequestBody title,
            @Part("content") RequestBody content,
            @Part("lottery_type") RequestBody lottery_type
    );

    /**
     * 用户登录
     *
     * @param username 用户名
     * @param password 密码
     * @return 登录响应
     */
    @POST("api/users/login/")
    @FormUrlEncoded
    Call<JsonObject> login(
            @Field("username") String username,
            @Field("password") String password
    );

    /**
     * Registration sends the email code together with the account fields, so a code must first be
     * requested through sendEmailCode.
     */
    @POST("api/users/register/")
    @FormUrlEncoded
    Call<JsonObject> register(
            @Field("username") String username,
            @Field("password") String password,
            @Field("password_confirm") String passwordConfirm,
            @Field("nickname") String nickname,
            @Field("email") String email,
            @Field("email_code") String emailCode
    );

    /**
     * Sends the refresh token as the form field "refresh" and returns JSON that the caller parses
     * itself.
     */
    @FormUrlEncoded
    @POST("api/token/refresh/")
    Call<JsonObject> refreshToken(
            @Field("refresh") String refreshToken
    );

    /**
     * Only the numeric version code is sent, so the comparison is done on the server.
     */
    @GET("api/app/check-update/")
    Call<JsonObject> checkAppUpdate(
            @Query("version_code") long versionCode
    );

    /**
     * Returns JSON that contains the download location rather than the file itself.
     */
    @GET("api/app/download/{app_id}/")
    Call<JsonObject> getAppDownloadUrl(
            @Path("app_id") int appId
    );

    /**
     * 获取首页活动横幅图片列表
     *
     * @return 横幅图片列表
     */
    @GET("api/banners/activity/")
    Call<JsonObject> getActivityBanners();

    /**
     * 获取首页广告横幅图片列表
     *
     * @return 广告横幅图片列表
     */
    @GET("api/banners/ad/")
    Call<JsonObject> getAdBanners();

    /**
     * 记录广告点击
     *
     * @param bannerId 广告ID
     * @return 记录结果
     */
    @POST("api/banners/ad/{banner_id}/record-click/")
    Call<JsonObject> recordAdClick(@Path("banner_id") int bannerId);

    /**
     * 获取分析模型配置列表
     * @param lotteryType 彩票类型（如ssq, dlt, kl8等)
     * @return 模型配置列表响应
     */
    @GET("lottery/api/analysis-configs/{lottery_type}/model_info/")
    Call<LotteryModelInfoResponse> getLotteryModelInfo(@Path("lottery_type") String lotteryType);

    /**
     * 获取单个模型积分消费数量
     * @param lotteryType 彩票类型
     * @return 积分消费数量JSON对象
     */
    @GET("lottery/api/analysis-configs/{lottery_type}/points-required/")
    Call<JsonObject> getLotteryModelPointsRequired(@Path("lottery_type") String lotteryType);
    
    /**
     * 检查用户是否有权限使用指定模型
     * @param lotteryType 彩票类型（如ssq, dlt, kl8等)
     * @return 用户权限检查结果
     */
    @GET("lottery/api/analysis-configs/{lottery_type}/check-access/")
    Call<JsonObject> checkUserAccessModel(@Path("lottery_type") String lotteryType);

    /**
     * Logout sends a raw JSON body that the caller assembles, typically containing the refresh
     * token to be blacklisted.
     */
    @POST("api/token/blacklist/")
    Call<JsonObject> logout(@Body JsonObject jsonObject);

    /**
     * 获取分析规则
     * @param lotteryType 彩票类型（如ssq, dlt, kl8等)
     * @return 分析规则响应
     */
    @GET("lottery/api/analysis-configs/{lottery_type}/analysis_rules/")
    Call<LotteryAnalysisRulesResponse> getLotteryAnalysisRules(@Path("lottery_type") String lotteryType);

    /**
     * 关注用户
     *
     * @param userId 用户ID
     * @return 关注结果
     */
    @POST("api/users/follow/")
    @FormUrlEncoded
    Call<JsonObject> followUser(@Field("followed") int userId);
    
    /**
     * 取消关注用户
     *
     * @param userId 关注用户的ID
     * @return 取消关注结果
     */
    @POST("api/users/follow/unfollow/")
    @FormUrlEncoded
    Call<JsonObject> unfollowUser(@Field("user_id") int userId);
    
    /**
     * 获取关注列表
     *
     * @param userId 用户ID
     * @param page 页码
     * @param pageSize 每页数量
     * @return 关注列表
     */
    @GET("api/users/follow/following/")
    Call<JsonObject> getFollowing(
            @Query("user_id") int userId,
            @Query("page") int page,
            @Query("page_size") int pageSize
    );
    
    /**
     * 获取粉丝列表
     *
     * @param userId 用户ID
     * @param page 页码
     * @param pageSize 每页数量
     * @return 粉丝列表
     */
    @GET("api/users/follow/followers/")
    Call<JsonObject> getFollowers(
            @Query("user_id") int userId,
            @Query("page") int page,
            @Query("page_size") int pageSize
    );
    
    /**
     * 获取当前用户的关注列表
     *
     * @param page 页码
     * @param pageSize 每页数量
     * @return 关注列表
     */
    @GET("api/users/follow/following")
    Call<FollowingResponse> getFollowingList(
            @Query("page") int page,
            @Query("page_size") int pageSize
    );
    
    /**
     * 获取当前用户的粉丝列表
     *
     * @param page 页码
     * @param pageSize 每页数量
     * @return 粉丝列表
     */
    @GET("api/users/follow/followers")
    Call<FollowersResponse> getFollowersList(
            @Query("page") int page,
            @Query("page_size") int pageSize
    );

    /**
     * 获取当前用户信息
     *
     * @return 用户信息响应
     */
    @GET("api/users/profile/")
    Call<JsonObject> getCurrentUserInfo();

    /**
     * 编辑用户信息
     *
     * @param jsonObject 用户信息
     * @return 编辑结果
     */
    @PATCH("api/users/profile/")
    Call<JsonObject> updateUserInfo(@Body JsonObject jsonObject);

    /**
     * 修改密码
     *
     * @param jsonObject 密码信息
     * @return 修改密码结果
     */
    @PATCH("api/users/profile/password/")
    Call<JsonObject> changePassword(@Body JsonObject jsonObject);

    /**
     * 编辑用户头像
     *
     * @param avatarFile 头像文件
     * @return 编辑结果
     */
    @Multipart
    @PATCH("api/users/profile/")
    Call<JsonObject> uploadAvatar(
            @Part MultipartBody.Part avatarFile
    );
    
    /**
     * 发送邮箱验证码（注册）
     *
     * @param params 邮箱信息
     * @return 发送邮箱验证码结果
     */
    @POST("api/users/email-code/")
    Call<BaseResponse<Object>> sendEmailCode(@Body Map<String, String> params);
    
    /**
     * 重置密码
     *
     * @param params 重置密码信息
     * @return 重置密码结果
     */
    @POST("api/users/reset-password/")
    Call<BaseResponse<Object>> resetPassword(@Body Map<String, String> params);

    /**
     * 评论点赞
     *
     * @param commentId 评论ID
     * @return 点赞结果
     */
    @POST("api/comments/{comment_id}/toggle_like/")
    Call<JsonObject> commentLike(@Path("comment_id") int commentId);

    /**
     * 删除评论
     *
     * @param commentId 评论ID
     * @return 删除结果
     */
    @DELETE("api/comments/{comment_id}/")
    Call<JsonObject> deleteComment(@Path("comment_id") int commentId);

    /**
     * 获取用户积分历史记录
     * @param page 页码
     * @param pageSize 每页条数
     * @return 积分历史记录列表
     */
    @GET("api/users/points/history/")
    Call<ApiResponse<PointsHistoryResponse>> getPointsHistory(@Query("page") int page, @Query("page_size") int pageSize);

    /**
     * 获取通知列表
     * @param page 页码
     * @param pageSize 每页条数
     * @return 通知列表响应
     */
    @GET("api/notifications/notifications/")
    Call<NotificationResponse> getNotifications(@Query("page") int page, @Query("page_size") int pageSize);
    
    /**
     * 标记单个通知为已读
     * @param id 通知ID
     * @return 操作结果
     */
    @POST("api/notifications/notifications/{notification_id}/mark_read/")
    Call<JsonObject> markNotificationAsRead(@Path("notification_id") int id);
    
    /**
     * 全部标记为已读
     * @return 操作结果
     */
    @POST("api/notifications/notifications/mark_all_read/")
    Call<JsonObject> markAllNotificationsAsRead();

    /**
     * 每日签到
     * @return 签到结果
     */
    @POST("api/users/check-in/")
    Call<JsonObject> checkIn();

    /**
     * 上传崩溃日志
     * @param file 崩溃日志压缩包
     * @param appVersion 应用版本
     * @param deviceInfo 设备信息
     * @return 上传结果
     */
    @Multipart
    @POST("api/crash/upload/")
    Call<ResponseBody> uploadCrashLog(
            @Part MultipartBody.Part file,
            @Part("app_version") RequestBody appVersion,
            @Part("device_info") RequestBody deviceInfo
    );
}
