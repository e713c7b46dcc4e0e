/*
 * Shows the password reset form, where two buttons build string maps from the trimmed fields and
 * enqueue requests through the shared API service. The nested ResultCallback turns every reply
 * into a toast of the server's message. When built with backOnSuccess, it pops the parent back
 * stack on HTTP success to return to the previous screen. RegisterFragment also uses this callback
 * for its send-code button, with popping turned off.
 */
package com.belrelin.caiwang.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.belrelin.caiwang.R;
import com.belrelin.caiwang.api.ApiClient;
import com.belrelin.caiwang.api.LotteryApiService;
import com.belrelin.caiwang.response.BaseResponse;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 找回密码：邮箱验证码 + 新密码，成功后返回登录界面
 */
public class ResetPasswordFragment extends Fragment {
    private LotteryApiService apiService;
    private EditText etEmail, etEmailCode, etNewPassword;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_reset_password, container, false);

        apiService = ApiClient.getInstance().getApiService();
        etEmail = view.findViewById(R.id.et_email);
        etEmailCode = view.findViewById(R.id.et_email_code);
        etNewPassword = view.findViewById(R.id.et_new_password);
        Button btnSendCode = view.findViewById(R.id.btn_send_code);
        Button btnResetPassword = view.findViewById(R.id.btn_reset_password);

        btnSendCode.setOnClickListener(v -> {
            Map<String, String> params = new HashMap<>();
            params.put("email", etEmail.getText().toString().trim());
            // false keeps the form open so the user can type the emailed code.
            apiService.sendEmailCode(params).enqueue(new ResultCallback(this, false));
        });
        btnResetPassword.setOnClickListener(v -> {
            Map<String, String> params = new HashMap<>();
            params.put("email", etEmail.getText().toString().trim());
            params.put("code", etEmailCode.getText().toString().trim());
            params.put("new_password", etNewPassword.getText().toString().trim());
            // true pops this form once the reset succeeds.
            apiService.resetPassword(params).enqueue(new ResultCallback(this, true));
        });

        return view;
    }

    /** 显示服务器返回的 message；backOnSuccess 时成功后回到登录界面（注册页发送验证码也用它） */
    static class ResultCallback implements Callback<BaseResponse<Object>> {
        private final Fragment fragment;
        private final boolean backOnSuccess;

        ResultCallback(Fragment fragment, boolean backOnSuccess) {
            this.fragment = fragment;
            this.backOnSuccess = backOnSuccess;
        }

        @Override
        public void onResponse(Call<BaseResponse<Object>> call, Response<BaseResponse<Object>> response) {
            String message = "请求失败";
            try {
                // The reply is read before the isAdded check. A 2xx body gives its message;
                // otherwise the error body is parsed as a raw BaseResponse, and any parse or IO
                // exception leaves the fallback text.
                if (response.isSuccessful() && response.body() != null) {
                    message = response.body().getMessage();
                } else if (response.errorBody() != null) {
                    // 错误响应同为 {code, message, data}
                    message = new Gson().fromJson(response.errorBody().string(), BaseResponse.class).getMessage();
                }
            } catch (Exception e) {
                // 忽略解析错误
            }
            if (!fragment.isAdded()) {
                return;
            }
            Toast.makeText(fragment.getContext(), message, Toast.LENGTH_SHORT).show();
            // Only the HTTP status decides this; the body's code field is not consulted.
            if (response.isSuccessful() && backOnSuccess) {
                // Removes the parent manager's most recent back stack entry; popBackStack runs
                // asynchronously.
                fragment.getParentFragmentManager().popBackStack();
            }
        }

        @Override
        public void onFailure(Call<BaseResponse<Object>> call, Throwable t) {
            if (!fragment.isAdded()) {
                return;
            }
            // Transport failures, such as no connection or a timeout, and body conversion errors
            // land here and get the longer toast.
            Toast.makeText(fragment.getContext(), "网络错误: " + t.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
}
