/*
 * Login screen that first checks the terms box and the input fields, then sends account and
 * password through the Retrofit API service. On a response whose data is present, it stores the
 * access and refresh tokens and the user info in User, then finishes the host activity. The host
 * must implement OnLoginFragmentListener, which onAttach enforces; the register link hands control
 * back through it. Forgot-password swaps ResetPasswordFragment into fragment_container with a
 * back-stack entry. Each response path checks for a detached activity before showing a Toast, so a
 * late reply shows nothing, but tokens already received are still saved.
 */
package com.belrelin.caiwang.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.belrelin.caiwang.R;
import com.belrelin.caiwang.TokenAuthenticator;
import com.belrelin.caiwang.User;
import com.belrelin.caiwang.api.ApiClient;
import com.belrelin.caiwang.api.LotteryApiService;
import com.belrelin.caiwang.model.UserInfo;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginFragment extends Fragment {
    private LotteryApiService apiService;
    private EditText etAccount, etPassword;
    private Button btnLogin;
    private TextView tvSwitchToRegister, tvTerms, tvPrivacy, tvForgetPassword;
    private CheckBox cbAgreeTerms;
    /**
     * Set in onAttach; a host that does not implement the interface makes attachment fail with a
     * RuntimeException.
     */
    private OnLoginFragmentListener listener;

    // 定义切换回调接口
    public interface OnLoginFragmentListener {
        void onSwitchToRegister();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof OnLoginFragmentListener) {
            listener = (OnLoginFragmentListener) context;
        } else {
            throw new RuntimeException(context + " must implement OnLoginFragmentListener");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);

        // Obtained here and used later by login for the network call.
        apiService = ApiClient.getInstance().getApiService();
        etAccount = view.findViewById(R.id.et_account);
        etPassword = view.findViewById(R.id.et_password);
        btnLogin = view.findViewById(R.id.btn_login);
        tvSwitchToRegister = view.findViewById(R.id.tv_switch_to_register);
        tvTerms = view.findViewById(R.id.tv_terms);
        tvPrivacy = view.findViewById(R.id.tv_privacy);
        cbAgreeTerms = view.findViewById(R.id.cb_agree_terms);
        tvForgetPassword = view.findViewById(R.id.tv_forgot_password);

        btnLogin.setOnClickListener(v -> attemptLogin());
        tvSwitchToRegister.setOnClickListener(v -> {
            // 通过接口通知 Activity 切换到注册界面
            if (listener != null) {
                listener.onSwitchToRegister();
            }
        });

        // 用户协议点击事件
        tvTerms.setOnClickListener(v -> showTermsDialog());
        // 隐私政策点击事件
        tvPrivacy.setOnClickListener(v -> showPrivacyDialog());
        // 忘记密码点击事件
        tvForgetPassword.setOnClickListener(v -> {
            // addToBackStack(null) lets Back return to this login screen.
            getActivity().getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, new ResetPasswordFragment())
                    .addToBackStack(null)
                    .commit();});

        return view;
    }

    private void showTermsDialog() {
        new AlertDialog.Builder(getContext())
                .setTitle("用户协议")
                .setMessage(getString(R.string.user_terms))
                .setPositiveButton("我已阅读", (dialog, which) -> {
                    dialog.dismiss();
                })
                .show();
    }

    private void showPrivacyDialog() {
        new AlertDialog.Builder(getContext())
                .setTitle("隐私政策")
                .setMessage(getString(R.string.privacy_policy))
                .setPositiveButton("我已阅读", (dialog, which) -> {
                    dialog.dismiss();
                })
                .show();
    }

    /**
     * The terms check comes first and returns before any field is checked. The password is checked
     * before the account, so the account wins the focus when both fail: an empty account with "
     * abc12 " (trimmed to 5 characters) shows both errors and focuses the account field.
     */
    private void attemptLogin() {
        // 清除之前的错误
        etAccount.setError(null);
        etPassword.setError(null);

        String account = etAccount.getText().toString().trim();
        String password = etPassword.getText().toString().trim();

        boolean cancel = false;
        View focusView = null;

        // 检查是否勾选了同意协议
        if (!cbAgreeTerms.isChecked()) {
            Toast.makeText(getContext(), "请阅读并同意用户协议和隐私政策", Toast.LENGTH_SHORT).show();
            cbAgreeTerms.requestFocus();
            return;
        }

        // 验证密码
        if (TextUtils.isEmpty(password)) {
            etPassword.setError("请输入密码");
            focusView = etPassword;
            cancel = true;
        } else if (password.length() < 6) { // 密码长度验证
            etPassword.setError("密码长度不能少于6位");
            focusView = etPassword;
            cancel = true;
        }

        // 验证账号
        if (TextUtils.isEmpty(account)) {
            etAccount.setError("请输入账号");
            focusView = etAccount;
            cancel = true;
        }

        // focusView is never null here, because every branch that sets cancel also sets focusView.
        if (cancel) {
            // 有错误，聚焦第一个错误视图
            focusView.requestFocus();
        } else {
            // 所有验证通过，执行登录
            login(account, password);
        }
    }

    /**
     * The request is asynchronous; Retrofit on Android delivers the callbacks on the main thread,
     * so they can touch views and show Toasts.
     */
    private void login(String account, String password) {
        apiService.login(account, password)
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        if (response.isSuccessful() && response.body() != null) {
                            JsonObject body = response.body();
                            // A present, non-null data object is treated as success and is
                            // expected to contain "user" and "tokens" with "access" and "refresh".
                            if (body.has("data") && !body.get("data").isJsonNull()) {
                                // 获取 data 对象
                                JsonObject data = body.getAsJsonObject("data");

                                // 1. 获取用户信息
                                JsonObject userObj = data.get("user").getAsJsonObject();

                                // 2. 获取 tokens 并解析
                                JsonObject tokens = data.get("tokens").getAsJsonObject();
                                String accessToken = tokens.get("access").getAsString();
                                String refreshToken = tokens.get("refresh").getAsString();

                                // 3. 保存 Token 到 User
                                User.setCurrentToken(accessToken);
                                User.setRefreshToken(refreshToken);
                                User.saveTokens();

                                // 4. 转换为 Java 对象
                                UserInfo user = new Gson().fromJson(userObj, UserInfo.class);

                                // 保存用户信息到 User
                                User.setUserInfo(user);

                                // 重置重定向标志
                                TokenAuthenticator.resetRedirectFlag();

                                if (getActivity() == null) {
                                    return;
                                }

                                // 显示登录成功消息
                                Toast.makeText(getContext(), "登录成功", Toast.LENGTH_SHORT).show();

                                // 关闭Activity
                                getActivity().finish();
                            } else {
                                // A successful HTTP response without data is reported using the
                                // body's "message" field.
                                if (getActivity() == null) {
                                    return;
                                }
                                // 登录失败，显示错误消息
                                Toast.makeText(getContext(), "登录失败: " + body.get("message").getAsString(),
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            // 处理错误响应
                            String errorMessage = "未知错误";
                            try {
                                if (response.errorBody() != null) {
                                    String errorResponse = response.errorBody().string();
                                    JSONObject errorJson = new JSONObject(errorResponse);
                                    if (errorJson.has("data")) {
                                        errorMessage = errorJson.getJSONObject("data").getString("error");
                                    }
                                }
                            } catch (Exception e) {
                                // 忽略解析错误
                            }
                            if (getActivity() == null) {
                                return;
                            }
                            Toast.makeText(getContext(), errorMessage, Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        // Called for network errors or responses that cannot be converted; a null
                        // message from the Throwable is shown as "null" in the text.
                        if (getActivity() == null) {
                            return;
                        }
                        // 显示网络错误
                        Toast.makeText(getContext(), "网络错误: " + t.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
    }
}
