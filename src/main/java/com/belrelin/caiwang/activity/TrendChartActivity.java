/*
 * Shows per-number statistics for the lottery type in the "lottery_type" extra. onCreate titles
 * the page with the generator's type name, sets up a front-area and a back-area
 * NumberStatsAdapter, then calls loadFrequency. loadFrequency asks the API for "frequency" data
 * over the last FREQUENCY_LIMIT draws through Retrofit's asynchronous enqueue. Its callbacks hide
 * the progress bar on every outcome, fill the front list when data is present, and show the back
 * title and list only for non-empty back-area data.
 */
package com.belrelin.caiwang.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrelin.caiwang.R;
import com.belrelin.caiwang.adapter.NumberStatsAdapter;
import com.belrelin.caiwang.api.ApiClient;
import com.belrelin.caiwang.model.LotteryFrequencyResponse;
import com.belrelin.caiwang.model.LotteryNumberGenerator;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 号码走势：按彩种显示前区、后区号码的出现次数、频率和遗漏
 */
public class TrendChartActivity extends AppCompatActivity {

    // 统计最近多少期
    private static final int FREQUENCY_LIMIT = 100;

    private NumberStatsAdapter frontAdapter;
    private NumberStatsAdapter backAdapter;
    private TextView tvBackTitle;
    private RecyclerView rvBackArea;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trend_chart);

        // No default is applied; this value, null included, goes unchanged to the generator and to
        // the request.
        String lotteryType = getIntent().getStringExtra("lottery_type");

        ImageView ivBack = findViewById(R.id.ivBack);
        ivBack.setOnClickListener(v -> finish());
        TextView tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText(getString(R.string.trend_title, LotteryNumberGenerator.getGenerator(lotteryType).getLotteryTypeName()));

        RecyclerView rvFrontArea = findViewById(R.id.rvFrontArea);
        rvFrontArea.setLayoutManager(new LinearLayoutManager(this));
        frontAdapter = new NumberStatsAdapter(this, false);
        rvFrontArea.setAdapter(frontAdapter);

        tvBackTitle = findViewById(R.id.tvBackTitle);
        rvBackArea = findViewById(R.id.rvBackArea);
        rvBackArea.setLayoutManager(new LinearLayoutManager(this));
        // The true flag marks this adapter as the back-area one; the front adapter gets false.
        backAdapter = new NumberStatsAdapter(this, true);
        rvBackArea.setAdapter(backAdapter);

        progressBar = findViewById(R.id.progressBar);
        loadFrequency(lotteryType);
    }

    private void loadFrequency(String lotteryType) {
        // Shown before the request; both callbacks hide it, so no path leaves it spinning.
        progressBar.setVisibility(View.VISIBLE);
        ApiClient.getInstance().getApiService()
                .getLotteryFrequency(lotteryType, "frequency", FREQUENCY_LIMIT)
                .enqueue(new Callback<LotteryFrequencyResponse>() {
                    @Override
                    public void onResponse(Call<LotteryFrequencyResponse> call, Response<LotteryFrequencyResponse> response) {
                        progressBar.setVisibility(View.GONE);
                        // An HTTP error, an empty body and missing data all get the same toast,
                        // and both lists keep their previous contents.
                        if (!response.isSuccessful() || response.body() == null || response.body().getData() == null) {
                            Toast.makeText(TrendChartActivity.this, R.string.trend_load_failed, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        LotteryFrequencyResponse.FrequencyData data = response.body().getData();
                        // A null front area leaves the front list unchanged.
                        if (data.getFrontArea() != null) {
                            frontAdapter.updateData(data.getFrontArea());
                        }
                        List<LotteryFrequencyResponse.NumberStat> back = data.getBackArea();
                        // 没有后区的彩种（如排列5）隐藏后区
                        boolean hasBack = back != null && !back.isEmpty();
                        // Title and list are toggled together so a hidden list never leaves an
                        // orphan heading.
                        tvBackTitle.setVisibility(hasBack ? View.VISIBLE : View.GONE);
                        rvBackArea.setVisibility(hasBack ? View.VISIBLE : View.GONE);
                        if (hasBack) {
                            backAdapter.updateData(back);
                        }
                    }

                    @Override
                    public void onFailure(Call<LotteryFrequencyResponse> call, Throwable t) {
                        // Covers network and conversion failures; the lists are left untouched.
                        progressBar.setVisibility(View.GONE);
                        Toast.makeText(TrendChartActivity.this, R.string.trend_load_failed, Toast.LENGTH_SHORT).show();
                    }
                });
    }
}
