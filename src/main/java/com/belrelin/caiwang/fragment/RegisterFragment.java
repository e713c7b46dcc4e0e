/*
 * Shows the registration form and sends two kinds of request through the shared API service: one
 * asks for an email verification code, the other submits the trimmed account fields. A successful
 * registration shows a toast and asks the host, through the listener captured in onAttach, to
 * switch to login. A failed one shows the server's error or a fallback text. The code request
 * reuses ResetPasswordFragment.ResultCallback, so both screens report code delivery the same way.
 * Each reply handler checks isAdded first, since a reply can arrive after the fragment is detached
 * and its context is gone.
 */
package com.belrelin.caiwang.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.belrelin.caiwang.R;
import com.belrelin.caiwang.api.ApiClient;
import com.belrelin.caiwang.api.LotteryApiService;
import com.google.gson.JsonObject;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 注册表单：邮箱验证码 + 账号信息，注册成功后回到登录界面
 */
public class RegisterFragment extends Fragment {
    private LotteryApiService apiService;
    private EditText etUsername, etPassword, etPasswordConfirm, etNickname, etEmail, etEmailCode;
    private OnRegisterFragmentListener listener;

    // 定义切换回调接口
    public interface OnRegisterFragmentListener {
        void onSwitchToLogin();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host does not implement
        // OnRegisterFragmentListener, so any activity showing this form must implement it. The
        // listener is kept for the switch link and for a successful registration.
        listener = (OnRegisterFragmentListener) context;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_register, container, false);

        apiService = ApiClient.getInstance().getApiService();
        etUsername = view.findViewById(R.id.et_username);
        etPassword = view.findViewById(R.id.et_password);
        etPasswordConfirm = view.findViewById(R.id.et_password_confirm);
        etNickname = view.findViewById(R.id.et_nickname);
        etEmail = view.findViewById(R.id.et_email);
        etEmailCode = view.findViewById(R.id.et_email_code);
        Button btnSendCode = view.findViewById(R.id.btn_send_code);
        Button btnRegister = view.findViewById(R.id.btn_register);
        TextView tvSwitchToLogin = view.findViewById(R.id.tv_switch_to_login);

        btnSendCode.setOnClickListener(v -> sendEmailCode());
        btnRegister.setOnClickListener(v -> register());
        tvSwitchToLogin.setOnClickListener(v -> listener.onSwitchToLogin());

        return view;
    }

    private void sendEmailCode() {
        Map<String, String> params = new HashMap<>();
        params.put("email", etEmail.getText().toString().trim());
        // backOnSuccess is false, so a delivered code only shows the server's message and the form
        // stays open for the remaining fields.
        apiService.sendEmailCode(params).enqueue(new ResetPasswordFragment.ResultCallback(this, false));
    }

    private void register() {
        // All six values are trimmed, passwords included, and sent without local checks, so the
        // server decides whether empty or mismatched fields are rejected.
        apiService.register(
                etUsername.getText().toString().trim(),
                etPassword.getText().toString().trim(),
                etPasswordConfirm.getText().toString().trim(),
                etNickname.getText().toString().trim(),
                etEmail.getText().toString().trim(),
                etEmailCode.getText().toString().trim()
        ).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (!isAdded()) {
                    return;
                }
                if (response.isSuccessful()) {
                    Toast.makeText(getContext(), "注册成功，请登录", Toast.LENGTH_SHORT).show();
                    listener.onSwitchToLogin();
                    return;
                }
                // 错误体与登录相同：{"data":{"error":...}}
                String errorMessage = "注册失败";
                try {
                    // Any exception here keeps the fallback text: a null error body, non-JSON
                    // text, or a missing data or error key. A body of {"data":{"error":"X"}} shows
                    // X.
                    JSONObject errorJson = new JSONObject(response.errorBody().string());
                    errorMessage = errorJson.getJSONObject("data").getString("error");
                } catch (Exception e) {
                    // 忽略解析错误
                }
                Toast.makeText(getContext(), errorMessage, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (!isAdded()) {
                    return;
                }
                Toast.makeText(getContext(), "网络错误: " + t.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }
}
