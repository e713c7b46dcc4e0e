/*
 * Shows the latest draw and a streamed Markdown analysis for one lottery type, switching a
 * four-child ViewFlipper between content, error, loading and start-prompt views. Observers on
 * LiveData in an activity-scoped ViewModel pick the view from per-type state, and while this type
 * streams a main-thread Handler polls the streamed text every 50 ms, renders it with Markwon and
 * scrolls to the bottom unless the user has dragged upward. A foreground service is started when
 * streaming begins, sent a status intent on a timer and stopped once none of six fixed type codes
 * is streaming or loading. A refresh runs a login check, a points request, then an access check,
 * and only then clears the stored state and starts a new analysis.
 */
package com.belrelin.caiwang.fragment;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.JsonObject;
import com.belrelin.caiwang.AnalysisForegroundService;
import com.belrelin.caiwang.R;
import com.belrelin.caiwang.User;
import com.belrelin.caiwang.api.ApiClient;
import com.belrelin.caiwang.model.LotteryAnalysis;
import com.belrelin.caiwang.model.LotteryDraw;
import com.belrelin.caiwang.model.LotteryResponse;
import com.belrelin.caiwang.viewmodel.LotteryAnalysisViewModel;

import io.noties.markwon.Markwon;
import io.noties.markwon.core.CorePlugin;
import io.noties.markwon.ext.strikethrough.StrikethroughPlugin;
import io.noties.markwon.ext.tables.TablePlugin;
import io.noties.markwon.ext.tables.TableTheme;
import io.noties.markwon.ext.tasklist.TaskListPlugin;
import io.noties.markwon.utils.NoCopySpannableFactory;

import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 彩票分析详情Fragment
 */
public class LotteryDetailFragment extends Fragment {
    /**
     * Log tag used by every log call in the fragment; the nested SafeLinkMovementMethod logs under
     * its own literal tag instead.
     */
    private static final String TAG = "LotteryDetailFragment";
    /**
     * Serves both as the repost delay of serviceStatusUpdater and as the minimum time between
     * status intents when the text length changes little.
     */
    private static final long SERVICE_STATUS_UPDATE_INTERVAL = 10000; // 服务状态更新间隔(毫秒)
    /**
     * Used only by the scroll listener, so reaching the bottom turns auto scroll back on at most
     * once per 500 ms.
     */
    private static final long MIN_SCROLL_INTERVAL = 500; // 最小滚动间隔(毫秒)

    // 视图组件
    private ViewFlipper viewFlipper;
    /**
     * All of these views are bound in initViews, and later code uses them without null checks, so
     * initViews must run before any observer or listener fires.
     */
    private FloatingActionButton fabRefresh;
    private TextView tvLatestDrawNumber;
    private TextView tvLatestDrawResult;
    private TextView tvUpdateTime;
    private TextView tvAnalysisResult;
    /**
     * The indicator and the progress bar are shown only while this fragment's type is streaming;
     * the streaming observer hides both again when it ends.
     */
    private TextView tvStreamingIndicator;
    private ProgressBar progressStreaming;
    private CardView cardLatestDraw;
    private CardView cardAnalysisResult;
    private NestedScrollView scrollContent;
    private TextView tvErrorMessage;
    private Button btnRetry;

    // ViewFlipper子视图索引
    private static final int VIEW_CONTENT = 0; // 内容视图
    /**
     * These indices must match the child order of the flipper in the layout; the start-prompt
     * child at index 3 is appended by initViews when the layout has no fourth child.
     */
    private static final int VIEW_ERROR = 1;   // 错误视图
    private static final int VIEW_LOADING = 2; // 加载视图
    private static final int VIEW_START_PROMPT = 3; // 开始分析提示视图

    // 控制是否允许自动滚动的标志位（例如：当用户向上滚动查看历史内容时，禁用自动滚动）
    private boolean allowAutoScroll = true;
    // 上次内容变化的时间戳
    private long lastContentUpdateTime = 0;
    // 网络错误检测计时器
    private long lastNetworkErrorTime = 0;
    // 上次服务状态更新的时间
    private long lastServiceStatusUpdateTime = 0;
    // 上次更新时的内容长度
    private int lastContentLength = 0;
    // 是否第一次加载
    private boolean isFirstLoad = true;
    // 上次滚动时间
    private long lastScrollTime = 0;

    // 用于控制内容更新的Handler
    private Handler handler;
    /**
     * Built lazily by ensureContentUpdateChecker, posted in onResume only if it already exists,
     * removed in onPause and dropped in onDestroy.
     */
    private Runnable contentUpdateChecker;
    /**
     * Created once on the first startServiceStatusUpdater call and reused; because it is the same
     * instance, stopServiceStatusUpdater can remove it by reference.
     */
    private Runnable serviceStatusUpdater;
    /**
     * Holds the streaming poller that was last posted, so a new stream start removes the earlier
     * posting before posting again and at most one poller runs.
     */
    private Runnable activeContentUpdater;

    /**
     * Scoped to the activity, so every fragment of that activity shares it; all state in it is
     * read per type using lotteryType as the key.
     */
    private LotteryAnalysisViewModel viewModel;

    /**
     * Key used for every ViewModel lookup and service intent; set from the arguments in onCreate,
     * falling back to "pl5" when the key is absent.
     */
    private String lotteryType;

    /**
     * Built once in onCreate and reused for every render, since building it with its plugins on
     * each streamed chunk would repeat that setup many times a second.
     */
    private Markwon markwon;

    /**
     * 创建Fragment实例
     */
    public static LotteryDetailFragment newInstance(String lotteryType) {
        // Putting the type in the arguments Bundle lets it survive recreation, because the system
        // restores a fragment's arguments when it rebuilds the fragment.
        LotteryDetailFragment fragment = new LotteryDetailFragment();
        Bundle args = new Bundle();
        args.putString("lottery_type", lotteryType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // With no arguments Bundle at all this branch is skipped and lotteryType stays null,
            // so every per-type lookup then uses a null key.
            lotteryType = getArguments().getString("lottery_type", "pl5");
        }
        // 初始化 Markwon 库
        TableTheme tableTheme = new TableTheme.Builder()
                .tableCellPadding(8)
                .tableBorderColor(Color.BLUE)
                .tableBorderWidth(1)
                .tableHeaderRowBackgroundColor(Color.LTGRAY)
                .tableOddRowBackgroundColor(Color.WHITE)
                .tableEvenRowBackgroundColor(0xFFF0F0F0)
                .build();

        // The fragment is attached by onCreate, so requireContext does not throw here; the context
        // is used for the Markwon builder and the task-list plugin.
        Context context = requireContext();
        // Core rendering plus tables themed with the settings above, strikethrough and task lists;
        // Markdown using other extensions is shown as plain text.
        markwon = Markwon.builder(context)
                .usePlugin(CorePlugin.create())
                .usePlugin(TablePlugin.create(tableTheme))
                .usePlugin(StrikethroughPlugin.create())
                .usePlugin(TaskListPlugin.create(context))
                .build();

        // Bound to the main looper so every Runnable posted on it may touch views; it is set to
        // null in onDestroy, which is why later code checks it before posting.
        handler = new Handler(Looper.getMainLooper());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_lottery_detail, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // initViews must come before observeViewModel because observers may fire at once and use
        // the views, and viewModel must be assigned before showStartPromptView reads its results.
        super.onViewCreated(view, savedInstanceState);

        // Any exception during setup lands in the catch below, which shows the error view only if
        // the flipper and the message view were already bound.
        try {
            // 初始化视图
            initViews(view);

            // 初始化ViewModel
            viewModel = new ViewModelProvider(requireActivity()).get(LotteryAnalysisViewModel.class);

            // 设置点击监听器
            setupListeners();

            // 观察LiveData
            observeViewModel();

            // 获取彩票最新数据
            getLotteryData(lotteryType);

            // 初始化显示状态为开始分析提示，避免闪烁
            isFirstLoad = true;
            // Despite its name this call shows the content view instead when the ViewModel already
            // holds a real analysis for this type, such as after a rotation.
            showStartPromptView();
        } catch (Exception e) {
            e.printStackTrace();
            // The raw exception text is passed on, and showErrorView may replace it with a
            // friendlier message if it matches one of its keywords.
            showErrorView("初始化页面时发生错误: " + e.getMessage());
        }
    }

    /**
     * 初始化所有视图控件
     */
    private void initViews(View view) {
        // ViewFlipper和主要控件
        viewFlipper = view.findViewById(R.id.viewFlipper);
        // The floating refresh button is disabled and dimmed to half alpha while this type loads
        // or streams, and re-enabled when both stop or an error is shown.
        fabRefresh = view.findViewById(R.id.fabRefresh);
        
        // 内容视图相关控件
        tvLatestDrawNumber = view.findViewById(R.id.tvLatestDrawNumber);
        tvLatestDrawResult = view.findViewById(R.id.tvLatestDrawResult);
        tvUpdateTime = view.findViewById(R.id.tvUpdateTime);
        // The analysis text view receives every Markdown render, and its selection state is saved
        // and restored around each render in doUpdateContentDisplay.
        tvAnalysisResult = view.findViewById(R.id.tvAnalysisResult);
        // 设置TextView以支持选择
        tvAnalysisResult.setSpannableFactory(NoCopySpannableFactory.getInstance());
        // Set after setTextIsSelectable, which installs its own movement method, so the custom
        // movement method stays in place for link and selection handling.
        tvAnalysisResult.setTextIsSelectable(true);
        tvAnalysisResult.setMovementMethod(new SafeLinkMovementMethod());
        tvStreamingIndicator = view.findViewById(R.id.tvStreamingIndicator);
        progressStreaming = view.findViewById(R.id.progressStreaming);
        cardLatestDraw = view.findViewById(R.id.cardLatestDraw);
        cardAnalysisResult = view.findViewById(R.id.cardAnalysisResult);
        scrollContent = view.findViewById(R.id.scrollContent);

        // 错误视图相关控件
        tvErrorMessage = view.findViewById(R.id.tvErrorMessage);
        btnRetry = view.findViewById(R.id.btnRetry);
        
        // 检查是否需要添加开始分析提示视图
        if (viewFlipper.getChildCount() <= VIEW_START_PROMPT) {
            // The prompt view is inflated with the flipper as parent for layout params but not
            // attached, then added as the last child; with three children in the layout it lands
            // at index 3.
            View startPromptView = LayoutInflater.from(requireContext())
                    .inflate(R.layout.view_start_analysis_prompt, viewFlipper, false);
            viewFlipper.addView(startPromptView);
            
            // 设置按钮点击事件
            Button btnStartAnalysis = startPromptView.findViewById(R.id.btnStartAnalysis);
            if (btnStartAnalysis != null) {
                // The start button goes through the same refreshData chain as the refresh and
                // retry buttons, including the login, points and access checks.
                btnStartAnalysis.setOnClickListener(v -> refreshData());
            }
        }
    }

    /**
     * 设置所有交互监听器
     */
    private void setupListeners() {
        // Both buttons go through the full login, points and access checks; disabling the floating
        // button is the only guard against starting a second analysis.
        fabRefresh.setOnClickListener(v -> refreshData());
        btnRetry.setOnClickListener(v -> refreshData());

        // 添加触摸监听器以检测用户滚动行为
        scrollContent.setOnTouchListener(new View.OnTouchListener() {
            // Last reported y of the finger, updated on each move event.
            private float mY;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // A new gesture resets the reference point, so movement from an earlier
                        // gesture never counts.
                        mY = event.getY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float newY = event.getY();
                        // A finger drag of more than 10 px toward the bottom of the screen scrolls
                        // the content back toward earlier text, and it turns auto scroll off.
                        if (newY - mY > 10) {
                            // 用户向上滚动时禁用自动滚动
                            allowAutoScroll = false;
                        }
                        // Because the reference moves with every event, the 10 px threshold
                        // applies per move event, not to the whole drag: a slow drag in many steps
                        // under 10 px each never disables auto scroll.
                        mY = newY;
                        break;
                }
                // Returning false leaves the event unconsumed so NestedScrollView still scrolls
                // normally.
                return false;
            }
        });
        
        // 添加滚动监听器以适时重新启用自动滚动
        scrollContent.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            // The listener's own timestamp, separate from the fragment field of the same name,
            // which throttles scrolling after content updates.
            private long lastScrollTime = 0;

            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // 获取滚动位置相关信息
                View child = v.getChildAt(0);
                if (child != null) {
                    int childHeight = child.getBottom();
                    int scrollViewHeight = v.getHeight();
                    // Distance left to the bottom is the child's bottom minus the viewport's
                    // bottom edge: with a child bottom of 2000, a height of 800 and scrollY 1195,
                    // it is 5, which counts as near the bottom.
                    int scrollViewScrollY = v.getScrollY();
                    
                    // 计算是否接近底部
                    boolean isNearBottom = childHeight - (scrollViewHeight + scrollViewScrollY) <= 10;
                    
                    if (isNearBottom) {
                        // 用户滚动到底部时，重新启用自动滚动
                        long currentTime = System.currentTimeMillis();
                        // Scroll events fire many times per fling; this limits re-enabling to once
                        // per MIN_SCROLL_INTERVAL, though setting a flag that is already true
                        // repeatedly would have no other effect.
                        if (currentTime - lastScrollTime > MIN_SCROLL_INTERVAL) {
                            allowAutoScroll = true;
                            lastScrollTime = currentTime;
                        }
                    }
                }
            }
        });
    }

    /**
     * 观察ViewModel中的LiveData变化
     */
    private void observeViewModel() {
        // 观察分析结果
        viewModel.getAnalysisResults().observe(getViewLifecycleOwner(), results -> {
            // The map holds results for every type, so the observer fires on changes to other
            // types too and filters on this fragment's key.
            if (results != null && results.containsKey(lotteryType)) {
                // 检查是否有错误信息，如果有则由错误处理方法处理
                String error = viewModel.getTypeError(lotteryType);
                // When the type has an error, the error observer has already switched to the error
                // view, and returning here stops this observer from switching it back.
                if (error != null && !error.isEmpty()) {
                    // 错误已经由错误观察者处理，这里不处理
                    return;
                }

                // The value is read without a null check, so a key mapped to null would throw in
                // the branch below.
                LotteryAnalysis analysis = results.get(lotteryType);

                // 如果有流式传输或加载中，优先显示内容视图
                if (viewModel.isTypeStreaming(lotteryType) || viewModel.isTypeLoading(lotteryType)) {
                    // Only the header fields are filled here; the analysis text itself is rendered
                    // by the streaming poller, not by this observer.
                    showContentView();
                    
                    // 更新彩票数据信息
                    if (analysis.getLastDrawNumber() != null) {
                        tvLatestDrawNumber.setText("期号: " + analysis.getLastDrawNumber());
                    }

                    if (analysis.getLastDrawResult() != null) {
                        tvLatestDrawResult.setText("开奖结果: " + analysis.getLastDrawResult());
                    }

                    if (analysis.getUpdateTime() != null) {
                        tvUpdateTime.setText("更新时间: " + analysis.getUpdateTime());
                    }
                }
                // 否则只在首次加载时显示开始分析提示
                else if (isFirstLoad) {
                    // 仅在初次加载时显示开始提示，不清除已有内容
                    showStartPromptView();
                    // Cleared after the first prompt display so later non-streaming updates to the
                    // map do not keep switching back to the prompt.
                    isFirstLoad = false;
                }
            }
        });

        // 流式传输期间定时刷新内容显示的任务
        final Runnable contentUpdaterRunnable = new Runnable() {
            @Override
            public void run() {
                // Polled every 50 ms while this type streams; the isVisible check skips rendering
                // while hidden, but the repost below still happens.
                String content = viewModel.getTypeStreamingContent(lotteryType);
                if (content != null && !content.isEmpty() && isAdded() && !isDetached() && isVisible()) {
                    updateContentDisplay(content);
                }

                // 如果分析仍在进行，继续检查
                if (viewModel.isTypeStreaming(lotteryType)) {
                    // The 50 ms delay caps rendering at about 20 renders per second however fast
                    // chunks arrive.
                    handler.postDelayed(this, 50);
                } else {
                    // 分析完成，但可能刚完成，确保最后一次内容更新一定执行
                    handler.postDelayed(() -> {
                        // Half a second after streaming stops, the text is read once more so
                        // chunks that landed just before the flag cleared still get rendered, and
                        // then the service stop check runs.
                        String finalContent = viewModel.getTypeStreamingContent(lotteryType);
                        Log.d(TAG, "内容更新完成，准备最终更新，长度: " + (finalContent != null ? finalContent.length() : 0));

                        // 最后一次内容更新，确保不遗漏
                        if (finalContent != null && !finalContent.isEmpty() && isAdded() && !isDetached() && isVisible()) {
                            updateContentDisplay(finalContent);
                            Log.d(TAG, "内容最终更新完成");

                            // 内容更新完成后，如果允许自动滚动，确保滚动到底部
                            if (allowAutoScroll) {
                                scrollToBottom();
                            }
                        }

                        // 分析完成时才执行这些操作
                        stopAnalysisService();
                    }, 500);
                }
            }
        };

        // 观察流式传输状态变化
        viewModel.getIsStreaming().observe(getViewLifecycleOwner(), isStreaming -> {
            // The observed boolean is ignored; the per-type query decides, because the shared flag
            // can change when another type starts or stops streaming.
            if (viewModel.isTypeStreaming(lotteryType)) {
                // 流式传输开始
                tvStreamingIndicator.setVisibility(View.VISIBLE);
                progressStreaming.setVisibility(View.VISIBLE);
                
                // 添加"AI正在分析中..."文本提示
                tvStreamingIndicator.setText("AI正在实时分析中...");
                
                // A new stream always starts with auto scroll on, even if the user had scrolled up
                // during an earlier stream.
                allowAutoScroll = true; // 流开始时启用自动滚动
                fabRefresh.setEnabled(false);
                fabRefresh.setAlpha(0.5f);
                
                // 使用已定义的Runnable
                if (activeContentUpdater != null) {
                    // Removing the earlier posting first means a repeated streaming notification
                    // does not leave two pollers running at once.
                    handler.removeCallbacks(activeContentUpdater);
                }
                activeContentUpdater = contentUpdaterRunnable;
                // Posted rather than run inline so the first render happens after this observer
                // returns.
                handler.post(contentUpdaterRunnable);
                
                // 启动后台分析服务
                startAnalysisService();
                
                // 启动服务状态定时更新
                stopServiceStatusUpdater();
                // Stopping first removes any pending run of the same instance, so the updater is
                // never queued twice.
                startServiceStatusUpdater();
            } else {
                // 流式传输结束
                tvStreamingIndicator.setVisibility(View.GONE);
                progressStreaming.setVisibility(View.GONE);
                fabRefresh.setEnabled(true);
                fabRefresh.setAlpha(1.0f);
                
                // 停止内容更新检查器
                handler.removeCallbacks(contentUpdaterRunnable);
                
                // 停止服务状态定时更新
                stopServiceStatusUpdater();
                
                // 获取最终内容并确保完整显示
                String finalContent = viewModel.getTypeStreamingContent(lotteryType);
                // Renders the final text immediately as well as through the poller's delayed final
                // pass, so the last chunk shows even when the poller was removed above before that
                // pass ran.
                if (finalContent != null && !finalContent.isEmpty()) {
                    Log.d(TAG, "内容更新完成，最终内容长度: " + finalContent.length());
                    updateContentDisplay(finalContent);

                    // 如果允许自动滚动，确保最终内容显示后滚动到底部
                    if (allowAutoScroll) {
                        // The 300 ms delay lets the final render lay out before scrollToBottom
                        // measures heights.
                        handler.postDelayed(() -> scrollToBottom(), 300);
                    }
                } else {
                    Log.d(TAG, "内容更新完成，但内容为空");
                }
                
                // 停止后台分析服务
                stopAnalysisService();
            }
        });

        // 观察错误
        viewModel.getError().observe(getViewLifecycleOwner(), error -> {
            // Again the observed value is ignored and the per-type error decides, so an error on
            // another type does not affect this fragment.
            String typeError = viewModel.getTypeError(lotteryType);
            if (typeError != null && !typeError.isEmpty()) {
                // removeCallbacksAndMessages with null drops every pending task on the shared
                // handler, including the streaming poller, delayed final updates, scroll tasks and
                // reconnect checks.
                showErrorView(typeError);
                // 清除handler中的所有回调，防止继续显示
                handler.removeCallbacksAndMessages(null);
                // 停止服务状态定时更新
                stopServiceStatusUpdater();
                // 停止后台分析服务
                stopAnalysisService();
            } else {
                // 如果错误为空，并且有分析内容，则显示内容
                Map<String, LotteryAnalysis> results = viewModel.getAnalysisResults().getValue();
                // With no error, the content view is shown only if a raw result exists; otherwise
                // the current view is left unchanged.
                if (results != null && results.containsKey(lotteryType) &&
                    results.get(lotteryType) != null &&
                    results.get(lotteryType).getRawAnalysisResult() != null) {
                    showContentView();
                }
                // 如果错误为空且没有分析内容，不改变现有显示
            }
        });

        // 观察加载状态
        viewModel.getIsLoading().observe(getViewLifecycleOwner(), isLoading -> {
            // The observed value is ignored here too; loading is checked for this type only.
            boolean isTypeLoading = viewModel.isTypeLoading(lotteryType);
            if (isTypeLoading) {
                // 没有错误时才显示加载视图
                if (viewModel.getTypeError(lotteryType) == null || viewModel.getTypeError(lotteryType).isEmpty()) {
                    showLoadingView();
                }
                // The button stays disabled while loading; it is re-enabled only when the type is
                // neither loading nor streaming, or by showErrorView.
                fabRefresh.setEnabled(false);
                fabRefresh.setAlpha(0.5f);
            } else if (!isTypeLoading && !viewModel.isTypeStreaming(lotteryType)) {
                // 只有在既不是加载中也不是流式传输中时，才启用刷新按钮
                fabRefresh.setEnabled(true);
                fabRefresh.setAlpha(1.0f);
            }
        });
    }
    
    /**
     * 显示内容视图
     */
    private void showContentView() {
        // Only the flipper is null-checked; the other views are bound in the same initViews call,
        // so they are assumed bound too.
        if (viewFlipper != null) {
            viewFlipper.setDisplayedChild(VIEW_CONTENT);
            
            // 确保内容可见
            scrollContent.setVisibility(View.VISIBLE);
            
            // 确保卡片可见
            cardAnalysisResult.setVisibility(View.VISIBLE);
            
            // 确保TextView可见
            tvAnalysisResult.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * 显示错误视图
     */
    private void showErrorView(String errorMessage) {
        // Keyword checks run in order and the first match wins: a message containing both "连接" and
        // "API" gets the network text, not the authorization text.
        if (viewFlipper != null && tvErrorMessage != null) {
            // 检查是否是网络错误，并提供更友好的错误消息
            String displayMessage = errorMessage;

            // 检测SSE连接错误和常见网络错误
            if (errorMessage.contains("SSE连接错误") || errorMessage.contains("网络错误") ||
                errorMessage.contains("连接") || errorMessage.contains("timeout") ||
                errorMessage.contains("超时")) {

                // 检查网络是否可用
                ConnectivityManager cm = (ConnectivityManager) requireContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                // The network branch is chosen by keywords alone, then the live connection state
                // decides between the disconnected text and the unstable-connection text.
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();

                // A network that is still connecting counts as connected here, so the
                // unstable-connection text is shown in that case.
                if (!isConnected) {
                    displayMessage = "网络连接已断开，请检查您的网络设置后重试。";
                } else {
                    displayMessage = "网络连接不稳定，正在尝试重新连接...\n如果问题持续，请检查您的网络质量。";
                }
            } else if (errorMessage.contains("API") || errorMessage.contains("密钥")) {
                displayMessage = "AI服务授权错误，请联系管理员。";
            } else if (errorMessage.contains("彩票数据")) {
                displayMessage = "无法获取彩票数据，请稍后重试。";
            }

            // 设置错误消息
            tvErrorMessage.setText(displayMessage);
            // Showing the error view also re-enables the refresh button so the user can retry.
            viewFlipper.setDisplayedChild(VIEW_ERROR);
            fabRefresh.setEnabled(true);
            fabRefresh.setAlpha(1.0f);
        }
    }
    
    /**
     * 显示加载视图
     */
    private void showLoadingView() {
        // Called from the loading observer and from continueRefreshData; the streaming observer
        // later switches to content when chunks arrive.
        if (viewFlipper != null) {
            viewFlipper.setDisplayedChild(VIEW_LOADING);
        }
    }
    
    /**
     * 更新内容显示，确保在主线程中执行
     */
    private void updateContentDisplay(String content) {
        // 确保内容不为空且 Fragment 正常连接
        if (content == null || content.isEmpty() || !isAdded()) {
            // Empty text and detached fragments are dropped before any thread hop, so no Runnable
            // is posted for them.
            return;
        }

        // 检查是否在UI线程中执行
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // 如果已经在UI线程，直接执行更新
            doUpdateContentDisplay(content);
        } else {
            // 如果在非UI线程，确保在UI线程中执行
            // handler is nulled in onDestroy; a call from a background thread after that would
            // throw here.
            handler.post(() -> doUpdateContentDisplay(content));
        }
    }

    /**
     * 实际格式化和显示内容的方法
     * 保留用户当前的文本选择，并添加了完整的异常处理
     */
    private void doUpdateContentDisplay(String content) {
        // The whole render is wrapped so a Markdown or span failure falls back to plain text
        // instead of crashing the UI thread.
        try {
            // 再次检查Fragment状态
            if (!isAdded() || isDetached()) {
                // Checked again because a posted render can run after the fragment has been
                // removed.
                return;
            }

            // 再次检查内容是否为空
            if (content == null || content.isEmpty()) {
                tvAnalysisResult.setText("");
                return;
            }

            // 记录当前选择状态（如果用户正在选择文本）
            int selectionStart = -1;
            // -1 marks that no selection was read; only non-negative ends are restored.
            int selectionEnd = -1;
            boolean hasSelection = false;

            try {
                // 尝试获取当前选择
                Spannable spannable = (Spannable) tvAnalysisResult.getText();
                if (spannable != null && spannable.length() > 0) {
                    selectionStart = Selection.getSelectionStart(spannable);
                    selectionEnd = Selection.getSelectionEnd(spannable);
                    // A plain cursor with equal start and end also counts, so the caret position
                    // is restored too.
                    hasSelection = selectionStart >= 0 && selectionEnd >= 0;
                }
            } catch (Exception e) {
                Log.d(TAG, "获取选择状态出错: " + e.getMessage());
                // 选择状态获取失败不影响主要功能
            }

            // 渲染 Markdown 内容
            synchronized (this) {
                // Markwon parses the whole string and replaces the text each time, so every
                // streamed chunk re-renders the full analysis, not just the new part.
                markwon.setMarkdown(tvAnalysisResult, content);
            }

            // 恢复选择状态（在更新完成后）
            if (hasSelection) {
                // Offsets refer to the rendered text, so the old range is restored by position
                // only; if earlier text changed length, it may cover different characters.
                try {
                    // 获取更新后的内容
                    Spannable newSpannable = (Spannable) tvAnalysisResult.getText();
                    if (newSpannable != null) {
                        // 确保位置在新内容范围内
                        int newLength = newSpannable.length();
                        // Both ends must fall inside the new text: a selection of 10 to 20 is
                        // dropped when the new text has 15 characters.
                        if (selectionStart < newLength && selectionEnd < newLength &&
                            selectionStart >= 0 && selectionEnd >= 0) {
                            // 恢复选择状态
                            Selection.setSelection(newSpannable, selectionStart, selectionEnd);
                        }
                    }
                } catch (Exception e) {
                    Log.d(TAG, "恢复选择状态出错: " + e.getMessage());
                }
            }

            // 记录最后更新时间
            lastContentUpdateTime = System.currentTimeMillis();

            // 如果允许自动滚动，在更新内容后确保滚动到底部
            if (allowAutoScroll) {
                // 限制滚动频率
                long currentTime = System.currentTimeMillis();
                // Scrolls are throttled separately from renders: at one render per 50 ms, only
                // about every sixth render triggers a scroll.
                if (currentTime - lastScrollTime > 300) { // 限制滚动频率为至少300ms间隔
                    lastScrollTime = currentTime;
                    // 使用post确保在布局更新后滚动
                    tvAnalysisResult.post(() -> {
                        // Posting to the text view runs the scroll after the new text has been
                        // measured and laid out, so the child height already includes it.
                        smoothScrollToBottom();
                    });
                }
            }
        } catch (Exception e) {
            // On a render failure the raw Markdown is shown as plain text under a fixed heading,
            // posted to the view so it runs after the current frame.
            Log.e(TAG, "更新内容显示时出错: " + e.getMessage(), e);
            // 尝试获取内容的文本版本
            try {
                // 如果格式化内容失败，尝试显示原始内容
                final String safeContent = "分析结果：\n\n" + content;
                // The fallback has its own catch so a second failure is only logged.
                tvAnalysisResult.post(() -> {
                    try {
                        tvAnalysisResult.setText(safeContent);
                    } catch (Exception e2) {
                        Log.e(TAG, "备用文本设置也失败: " + e2.getMessage(), e2);
                    }
                });
            } catch (Exception e3) {
                Log.e(TAG, "无法设置任何内容: " + e3.getMessage(), e3);
            }
        }
    }

    /**
     * 滚动到底部（带动画）
     */
    private void smoothScrollToBottom() {
        try {
            if (scrollContent != null) {
                // The first child of the scroll view holds all content; if it is missing, the call
                // below throws and the catch only logs.
                View lastChild = scrollContent.getChildAt(0);
                // Scrolling to the child's full height targets the bottom; the scroll view limits
                // the offset to its scroll range.
                int scrollToY = lastChild.getHeight();

                // 使用平滑滚动，更加用户友好
                scrollContent.smoothScrollTo(0, scrollToY);
            }
        } catch (Exception e) {
            Log.e(TAG, "平滑滚动到底部出错: " + e.getMessage());
        }
    }

    /**
     * 在下一次布局完成后滚动到底部
     */
    private void scrollToBottom() {
        // A one-shot listener: it removes itself on the first layout pass, so each scrollToBottom
        // call scrolls at most twice.
        tvAnalysisResult.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed before any other work so a later layout pass cannot run it again even if
                // the code below throws.
                tvAnalysisResult.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                
                // 使用handler延迟执行确保布局已完成
                if (handler != null) {
                    // Waits another 100 ms after layout because the Markdown spans can change
                    // height after the first pass.
                    handler.postDelayed(() -> {
                        try {
                            // A drag upward during the delay cancels the scroll, since the flag is
                            // checked when the task runs, not when it is posted.
                            if (allowAutoScroll && isAdded() && !isDetached()) {
                                // 获取内容实际高度
                                View contentView = scrollContent.getChildAt(0);
                                if (contentView != null) {
                                    // 只有当内容高度大于可视区域时才滚动
                                    if (contentView.getHeight() > scrollContent.getHeight()) {
                                        // 使用平滑滚动而不是立即跳到底部
                                        smoothScrollToBottom();
                                        
                                        // 延迟再次滚动，确保在内容变化后也能滚动到底部
                                        if (handler != null) {
                                            // A second check 200 ms later catches growth during
                                            // the first smooth scroll, using the same 10 px margin
                                            // as the scroll listener.
                                            handler.postDelayed(() -> {
                                                // 再次检查是否已经到底部
                                                if (contentView.getBottom() - (scrollContent.getHeight() + scrollContent.getScrollY()) > 10) {
                                                    // 使用平滑滚动
                                                    smoothScrollToBottom();
                                                }
                                            }, 200);
                                        }
                                    }
                                } else {
                                    // 如果找不到内容视图，直接平滑滚动
                                    smoothScrollToBottom();
                                }
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "滚动到底部出错: " + e.getMessage());
                        }
                    }, 100); // 延迟100ms等待布局完成
                }
            }
        });
    }
    
    /**
     * 显示开始分析提示视图，已有分析结果时改为显示内容视图
     */
    private void showStartPromptView() {
        // Reads viewModel without a null check, so it must run after onViewCreated has assigned
        // it.
        if (viewFlipper != null) {
            // 首先检查是否已有分析结果
            Map<String, LotteryAnalysis> results = viewModel.getAnalysisResults().getValue();
            if (results != null && results.containsKey(lotteryType)) {
                LotteryAnalysis analysis = results.get(lotteryType);
                
                // 如果有分析内容，显示内容视图
                if (analysis != null && analysis.getRawAnalysisResult() != null &&
                    !analysis.getRawAnalysisResult().isEmpty() &&
                    !analysis.getRawAnalysisResult().trim().isEmpty()) {
                    
                    // 检查分析结果是否只是标题而没有实际内容
                    String trimmedResult = analysis.getRawAnalysisResult().trim();
                    // A result counts as just a title when, after trimming, it equals the heading
                    // with or without "#", or starts with the heading and two newlines and is
                    // under 30 characters: the 8-character heading plus two newlines plus 2
                    // characters is 12, so it counts as a title.
                    boolean isOnlyTitle = trimmedResult.equals("AI智能分析结果") || 
                                          trimmedResult.equals("# AI智能分析结果") ||
                                          (trimmedResult.startsWith("AI智能分析结果\n\n") && trimmedResult.length() < 30);

                    if (isOnlyTitle) {
                        // 只有标题没有实际内容，显示开始提示界面
                        Log.d(TAG, "分析结果只有标题，显示开始提示界面");
                        // Switches to the prompt directly rather than calling this method again,
                        // which would loop.
                        viewFlipper.setDisplayedChild(VIEW_START_PROMPT);
                        return;
                    }

                    // 确保显示内容视图
                    showContentView();

                    Log.d(TAG, "显示内容视图，分析结果长度: " + trimmedResult.length());
                    
                    // 显示更新时间
                    String updateTime = "";
                    // The analysis object's own time wins; the ViewModel timestamp in milliseconds
                    // is formatted in the device locale only when that is missing and positive.
                    if (analysis.getUpdateTime() != null) {
                        updateTime = analysis.getUpdateTime();
                    } else if (viewModel.getAnalysisTimestamp(lotteryType) > 0) {
                        updateTime = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault())
                                .format(new java.util.Date(viewModel.getAnalysisTimestamp(lotteryType)));
                    }

                    if (!updateTime.isEmpty()) {
                        tvUpdateTime.setText("更新时间: " + updateTime);
                    } else {
                        // With no time available the label is hidden instead of showing an empty
                        // prefix.
                        tvUpdateTime.setVisibility(View.GONE);
                    }

                    // 更新内容显示
                    updateContentDisplay(analysis.getRawAnalysisResult());
                } else {
                    // 没有实际分析内容，显示开始提示
                    viewFlipper.setDisplayedChild(VIEW_START_PROMPT);
                }
            } else {
                // 没有分析结果，显示开始提示
                viewFlipper.setDisplayedChild(VIEW_START_PROMPT);
            }
        }
    }

    @Override
    public void onResume() {
        // Resuming restores the right view for the current state, then fetches the latest draw
        // again.
        super.onResume();

        // 重新启动内容更新检查器
        if (handler != null && contentUpdateChecker != null) {
            // Posts the checker only if ensureContentUpdateChecker has created it; onPause removes
            // it again.
            handler.post(contentUpdateChecker);
        }
        Log.d(TAG, "Fragment恢复前台，服务状态更新定时器已在运行");

        // 检查网络是否可用
        if (viewModel != null && viewModel.isTypeStreaming(lotteryType) && !isNetworkAvailable()) {
            // 如果网络不可用，显示提示并尝试重新连接
            Toast.makeText(requireContext(), "网络连接不稳定，正在尝试恢复连接...", Toast.LENGTH_SHORT).show();
            if (handler != null) {
                // Waits a second before checking the error, giving the ViewModel time to record a
                // connection error.
                handler.postDelayed(this::checkAndRecoverConnection, 1000);
            }
        }
        
        // 获取当前分析结果和状态
        Map<String, LotteryAnalysis> results = viewModel.getAnalysisResults().getValue();
        // viewModel is used without a null check from here on, unlike the check above.
        boolean isAnalysisInProgress = viewModel.isTypeStreaming(lotteryType) || viewModel.isTypeLoading(lotteryType);

        // 恢复正确的显示状态
        if (results != null && results.containsKey(lotteryType)) {
            LotteryAnalysis analysis = results.get(lotteryType);
            if (analysis != null && analysis.getRawAnalysisResult() != null &&
                !analysis.getRawAnalysisResult().isEmpty() &&
                !analysis.getRawAnalysisResult().trim().isEmpty()) {

                // 如果分析正在进行中，显示内容视图
                if (isAnalysisInProgress) {
                    // 确保显示内容视图
                    showContentView();

                    // 显示更新时间
                    String updateTime = "";
                    // Same update-time fallback as in showStartPromptView and resetState.
                    if (analysis.getUpdateTime() != null) {
                        updateTime = analysis.getUpdateTime();
                    } else if (viewModel.getAnalysisTimestamp(lotteryType) > 0) {
                        updateTime = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault())
                                .format(new java.util.Date(viewModel.getAnalysisTimestamp(lotteryType)));
                    }

                    if (!updateTime.isEmpty()) {
                        tvUpdateTime.setText("更新时间: " + updateTime);
                    } else {
                        tvUpdateTime.setVisibility(View.GONE);
                    }

                    // 更新内容显示
                    updateContentDisplay(analysis.getRawAnalysisResult());
                } else {
                    // 分析已完成，交给开始提示视图决定显示内容
                    showStartPromptView();
                }
            } else if (!isAnalysisInProgress) {
                // 没有分析内容且不在分析中，显示开始提示
                showStartPromptView();
            }
        } else if (!isAnalysisInProgress) {
            // 没有分析结果且不在分析中，显示开始提示
            showStartPromptView();
        }

        // 刷新开奖数据
        getLotteryData(lotteryType);
    }
    
    // 检查并恢复连接
    private void checkAndRecoverConnection() {
        // Also called from delayed tasks, so it must stop quietly when the fragment was removed
        // meanwhile.
        if (viewModel == null || !isAdded()) {
            return;
        }

        String error = viewModel.getTypeError(lotteryType);
        // Acts only on errors whose text matches these connection-related keywords; other errors
        // are left alone.
        if (error != null && 
            (error.contains("网络连接不稳定") || error.contains("连接") || 
             error.contains("超时") || error.contains("stream"))) {
            
            Log.d(TAG, "检测到网络连接错误，尝试恢复: " + error);

            // 检测网络是否恢复
            if (isNetworkAvailable()) {
                // 如果网络已恢复，尝试重启分析服务
                startAnalysisService();
                // Recovery here only starts the service again; it does not clear the error or
                // restart the analysis.
                Toast.makeText(requireContext(), "网络已恢复，正在重新连接...", Toast.LENGTH_SHORT).show();
            } else {
                // 如果网络仍不可用，继续等待
                if (handler != null) {
                    // While the network stays down and the error persists, the check repeats every
                    // 5 s until the fragment is removed or the handler is gone.
                    handler.postDelayed(this::checkAndRecoverConnection, 5000);
                }
            }
        }
    }
    
    // 网络可用性检查
    private boolean isNetworkAvailable() {
        // Only Wi-Fi, cellular and Ethernet transports count; an active network with only other
        // transports yields false.
        ConnectivityManager connectivityManager =
                (ConnectivityManager) requireContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkCapabilities capabilities =
                    connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
            return capabilities != null && (
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));
        }
        return false;
    }

    /**
     * 确保内容更新检查器已初始化
     */
    private void ensureContentUpdateChecker() {
        // Created once and reused until onDestroy sets it to null; the fields below keep their
        // values across runs of the same instance.
        if (contentUpdateChecker == null) {
            contentUpdateChecker = new Runnable() {
                // Text last rendered by this checker; an unchanged value skips rendering except on
                // the forced tenth tick.
                private String lastContent = "";
                private int updateCounter = 0;
                private int errorCounter = 0;

                @Override
                public void run() {
                    try {
                        // 先检查Fragment状态，避免后续操作
                        if (!isAdded() || isDetached()) {
                            return;
                        }

                        // 获取当前内容
                        String currentContent = viewModel.getTypeStreamingContent(lotteryType);

                        // 检查内容是否有变化
                        if (currentContent != null && !currentContent.isEmpty()) {
                            // 内容变化或检查次数达到上限时更新
                            updateCounter++;

                            // Re-renders when the text changes or, failing that, on every tenth
                            // tick: at a 100 ms repost, unchanged text is redrawn about once a
                            // second.
                            if (!currentContent.equals(lastContent) || updateCounter >= 10) {
                                // 只在可视时更新内容，避免不必要的处理
                                if (isVisible()) {
                                    try {
                                        updateContentDisplay(currentContent);
                                        // 重置错误计数器
                                        errorCounter = 0;
                                    } catch (Exception contentEx) {
                                        Log.e(TAG, "更新内容显示时出错: " + contentEx.getMessage(), contentEx);
                                        // 计数错误
                                        errorCounter++;
                                        // Past five consecutive failures the checker only logs a
                                        // warning; it goes on polling and rendering.
                                        if (errorCounter > 5) {
                                            Log.w(TAG, "连续出错超过5次，停止UI更新但继续接收内容");
                                        }
                                    }
                                }
                                // The value is recorded and the counter reset even when rendering
                                // was skipped because the fragment was hidden.
                                lastContent = currentContent;
                                updateCounter = 0;
                            }
                        }

                        // 检查是否仍在流式传输中
                        boolean shouldContinue = false;
                        try {
                            // A failure while reading the streaming state counts as not streaming,
                            // which leads to the final-update branch.
                            shouldContinue = viewModel != null && viewModel.isTypeStreaming(lotteryType);
                        } catch (Exception stateEx) {
                            Log.e(TAG, "检查流式状态出错: " + stateEx.getMessage(), stateEx);
                        }

                        // 检查是否有网络错误
                        String error = null;
                        if (viewModel != null) {
                            error = viewModel.getTypeError(lotteryType);
                        }

                        if (error != null &&
                            (error.contains("网络连接不稳定") || error.contains("连接") ||
                             error.contains("超时") || error.contains("stream"))) {
                            long currentTime = System.currentTimeMillis();
                            // 如果距离上次检测已经超过30秒，再次触发恢复
                            if (lastNetworkErrorTime == 0 || (currentTime - lastNetworkErrorTime) > 30000) {
                                lastNetworkErrorTime = currentTime;
                                checkAndRecoverConnection();
                            }
                        }

                        // Polls every 100 ms while streaming, twice the interval of the observer's
                        // poller.
                        if (shouldContinue && isAdded()) {
                            // 如果还在流式传输中，继续检查
                            if (handler != null) {
                                handler.postDelayed(this, 100);
                            }
                        } else {
                            // 流式传输结束，最终更新一次以确保内容完整
                            if (handler != null) {
                                // After streaming ends, one final render half a second later shows
                                // the complete text; the checker then stops reposting itself.
                                handler.postDelayed(() -> {
                                    try {
                                        // 再次检查fragment状态
                                        if (!isAdded() || isDetached() || viewModel == null) {
                                            return;
                                        }

                                        String finalContent = viewModel.getTypeStreamingContent(lotteryType);
                                        if (finalContent != null && !finalContent.isEmpty() && isVisible()) {
                                            try {
                                                updateContentDisplay(finalContent);
                                                // 确保最终内容被完全显示
                                                if (allowAutoScroll && handler != null) {
                                                    // 稍微延迟以确保布局完全更新
                                                    handler.postDelayed(() -> scrollToBottom(), 200);
                                                }
                                            } catch (Exception ex) {
                                                Log.e(TAG, "最终更新内容显示时出错: " + ex.getMessage(), ex);
                                            }
                                        }
                                    } catch (Exception ex) {
                                        Log.e(TAG, "最终更新处理出错: " + ex.getMessage(), ex);
                                    }
                                }, 500);
                            }
                        }
                    } catch (Exception outerEx) {
                        // 捕获任何未处理的异常，防止崩溃
                        Log.e(TAG, "内容更新检查器异常: " + outerEx.getMessage(), outerEx);

                        // 尝试继续运行
                        if (isAdded() && handler != null) {
                            // After an unexpected exception, the checker keeps polling at the same
                            // 100 ms interval.
                            handler.postDelayed(this, 100);
                        }
                    }
                }
            };
        }
    }

    /**
     * 启动分析服务
     */
    private void startAnalysisService() {
        // getContext rather than requireContext, so a call from a late posted task returns quietly
        // after detach.
        Context context = getContext();
        if (context == null || viewModel == null) {
            Log.e(TAG, "无法启动服务，context或viewModel为空");
            return;
        }
        
        try {
            // 先检查服务是否已经运行
            if (isServiceRunning(AnalysisForegroundService.class)) {
                Log.d(TAG, "前台服务已经在运行，不需要重新启动");
                return;
            }
            
            Log.d(TAG, "启动前台服务 - " + lotteryType);
            // The action and type extra tell the service what to start; the streamed content
            // itself stays in the ViewModel.
            Intent serviceIntent = new Intent(context, AnalysisForegroundService.class);
            serviceIntent.setAction("START_ANALYSIS");
            serviceIntent.putExtra("lottery_type", lotteryType);

            // 确保服务可以持续在后台运行
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Android 8.0及以上使用startForegroundService
                context.startForegroundService(serviceIntent);
                Log.d(TAG, "使用startForegroundService启动服务");
            } else {
                // 旧版本使用startService
                context.startService(serviceIntent);
                Log.d(TAG, "使用startService启动服务");
            }
            
            // 检查电池优化设置
            checkBatteryOptimization();
        } catch (Exception e) {
            Log.e(TAG, "启动前台服务失败: " + e.getMessage(), e);
            
            // 发生错误时，延迟后重试
            if (handler != null) {
                // One retry after 2 s with the context captured before the failure; a second
                // failure is only logged.
                handler.postDelayed(() -> {
                    try {
                        // 再次尝试启动服务
                        if (context != null && isAdded()) {
                            Intent retryIntent = new Intent(context, AnalysisForegroundService.class);
                            retryIntent.setAction("START_ANALYSIS");
                            retryIntent.putExtra("lottery_type", lotteryType);
                            
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                context.startForegroundService(retryIntent);
                            } else {
                                context.startService(retryIntent);
                            }
                            Log.d(TAG, "重试启动前台服务");
                        }
                    } catch (Exception retryEx) {
                        Log.e(TAG, "重试启动前台服务失败: " + retryEx.getMessage(), retryEx);
                    }
                }, 2000);
            }
        }
    }
    
    /**
     * 更新服务状态 - 确保即使后台也能更新
     */
    private void updateServiceStatus() {
        // Sends a status intent to the service; it is called only from the status updater while
        // this type streams.
        Context context = getContext();
        if (context == null || viewModel == null) {
            return;
        }
        
        try {
            // 通过启动服务的Intent传递状态更新
            Intent serviceIntent = new Intent(context, AnalysisForegroundService.class);
            // Status travels as a start request, so the service receives it in its start callback
            // with the length and streaming flag as extras.
            serviceIntent.setAction("UPDATE_STATUS");
            serviceIntent.putExtra("lottery_type", lotteryType);

            // 添加内容长度信息
            String content = viewModel.getTypeStreamingContent(lotteryType);
            if (content != null && !content.isEmpty()) {
                serviceIntent.putExtra("content_length", content.length());
                serviceIntent.putExtra("is_streaming", viewModel.isTypeStreaming(lotteryType));
            } else {
                // With no text yet, the length is sent as 0; the streaming flag is read the same
                // way in both branches.
                serviceIntent.putExtra("content_length", 0);
                serviceIntent.putExtra("is_streaming", viewModel.isTypeStreaming(lotteryType));
            }

            // On Android 8.0 and later the status update also goes through startForegroundService,
            // like the start request.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(serviceIntent);
            } else {
                context.startService(serviceIntent);
            }
            
            Log.d(TAG, "发送前台服务状态更新 - 后台支持");
        } catch (Exception e) {
            Log.e(TAG, "更新前台服务状态失败: " + e.getMessage(), e);
        }
    }
    
    /**
     * 启动服务状态更新定时器
     */
    private void startServiceStatusUpdater() {
        // 立即更新一次
        lastServiceStatusUpdateTime = 0;
        // Zeroing both makes the first run send a status at once, since a zero timestamp passes
        // the check.
        lastContentLength = 0;
        
        // Created only once; stopServiceStatusUpdater and onDestroy remove it by reference, and
        // each start posts the same instance.
        if (serviceStatusUpdater == null) {
            serviceStatusUpdater = new Runnable() {
                @Override
                public void run() {
                    try {
                        // 检查是否仍在流式传输中
                        if (viewModel != null && viewModel.isTypeStreaming(lotteryType)) {
                            String content = viewModel.getTypeStreamingContent(lotteryType);
                            int currentLength = content != null ? content.length() : 0;
                            
                            // 防止过于频繁的更新，特别是在内容长度没有变化时
                            long currentTime = System.currentTimeMillis();
                            // Sends when nothing was sent yet, when more than 10 s passed, or when
                            // the length moved by over 100: from 250 to 380 is a change of 130, so
                            // it sends.
                            if (lastServiceStatusUpdateTime == 0 || 
                                (currentTime - lastServiceStatusUpdateTime) > SERVICE_STATUS_UPDATE_INTERVAL ||
                                Math.abs(currentLength - lastContentLength) > 100) { // 超过100字的变化才更新
                                
                                // 更新服务状态
                                updateServiceStatus();
                                lastServiceStatusUpdateTime = currentTime;
                                lastContentLength = currentLength;
                                
                                Log.d(TAG, "后台更新服务状态 - 内容长度: " + currentLength);
                            }

                            // 确保即使Fragment在后台，也会继续检查状态，安全检查handler
                            if (handler != null) {
                                // Keeps rescheduling while this type streams, also while the
                                // fragment is paused, until stopped or the handler is nulled.
                                handler.postDelayed(this, SERVICE_STATUS_UPDATE_INTERVAL);
                            } else {
                                Log.d(TAG, "Handler为null，停止服务状态更新");
                            }
                        } else {
                            // When streaming stops, the runnable does not repost, so the loop ends
                            // by itself.
                            Log.d(TAG, "分析结束，停止服务状态更新");
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "服务状态更新异常: " + e.getMessage(), e);
                        // 即使出错也继续尝试更新
                        if (handler != null) {
                            // A failed run is retried after the same 10 s interval, not dropped.
                            handler.postDelayed(this, SERVICE_STATUS_UPDATE_INTERVAL);
                        }
                    }
                }
            };
        }
        
        // 启动服务状态更新定时器
        if (handler != null) {
            handler.post(serviceStatusUpdater);
        }
        Log.d(TAG, "启动前台服务状态更新定时器 - 支持后台运行");
    }
    
    /**
     * 停止服务状态更新定时器
     */
    private void stopServiceStatusUpdater() {
        // removeCallbacks drops queued runs only; a run already executing still reposts if the
        // type is streaming.
        if (serviceStatusUpdater != null && handler != null) {
            handler.removeCallbacks(serviceStatusUpdater);
            Log.d(TAG, "停止前台服务状态更新定时器");
        }
    }
    
    /**
     * 检查服务是否正在运行
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        try {
            Context context = getContext();
            if (context == null) {
                return false;
            }
            
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (manager != null) {
                // Lists every running service the call reports and matches on class name only.
                for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                    if (serviceClass.getName().equals(service.service.getClassName())) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "检查服务状态失败: " + e.getMessage(), e);
        }
        return false;
    }
    
    /**
     * 检查电池优化设置，仅记录日志
     */
    private void checkBatteryOptimization() {
        try {
            Context context = getContext();
            if (context == null) {
                return;
            }
            
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // Only logs when the app is not exempt from battery optimization; it never asks the
            // user.
            if (powerManager != null && !powerManager.isIgnoringBatteryOptimizations(context.getPackageName())) {
                Log.d(TAG, "应用未被忽略电池优化，可能影响后台运行");
            }
        } catch (Exception e) {
            Log.e(TAG, "检查电池优化设置失败: " + e.getMessage(), e);
        }
    }
    
    /**
     * 停止分析服务（仅在所有类型都不在分析时）
     */
    private void stopAnalysisService() {
        // 检查是否所有的类型都已完成流式传输
        boolean allTypesComplete = true;
        // Only these six codes are checked, so streaming or loading under any other code does not
        // keep the service alive.
        String[] allTypes = {"pl5", "qxc", "dlt", "fc3d", "kl8", "ssq"};

        for (String type : allTypes) {
            // The first type found streaming or loading stops the search; the service must keep
            // running for it.
            if (viewModel.isTypeStreaming(type) || viewModel.isTypeLoading(type)) {
                allTypesComplete = false;
                break;
            }
        }

        // 如果所有类型都已完成，通知服务任务完成
        if (allTypesComplete) {
            Context context = getContext();
            if (context != null) {
                try {
                    Log.d(TAG, "通知前台服务任务完成 - " + lotteryType);
                    Intent serviceIntent = new Intent(context, AnalysisForegroundService.class);
                    serviceIntent.setAction("STOP_ANALYSIS");
                    serviceIntent.putExtra("lottery_type", lotteryType);
                    // stopService only identifies the service by component, so the action and
                    // extras set above do not reach it; the service is stopped either way.
                    context.stopService(serviceIntent);
                } catch (Exception e) {
                    Log.e(TAG, "通知前台服务任务完成失败: " + e.getMessage());
                }
            }
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        // 只停止内容更新检查器，不要停止服务状态更新定时器
        if (handler != null && contentUpdateChecker != null) {
            // The service status updater is left running on purpose so the service keeps getting
            // updates while the fragment is in the background.
            handler.removeCallbacks(contentUpdateChecker);
        }
        Log.d(TAG, "Fragment进入后台，但保持服务状态更新定时器运行");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // 在Fragment销毁时，确保停止服务状态更新
        stopServiceStatusUpdater();

        if (handler != null) {
            // Clears every pending task, and nulling the handler makes all later postDelayed
            // guards skip, so no task runs after destruction.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        // Dropping the checker means a new instance would start with fresh counters if it were
        // created again.
        contentUpdateChecker = null;
    }
    
    /**
     * 刷新数据
     */
    public void refreshData() {
        // A refresh that arrives before viewModel is set, or after detach, is ignored.
        if (!isAdded() || viewModel == null) return;

        // 检查通知权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On Android 13 and later the notification permission is requested with request code
            // 100, and the refresh goes on without waiting for the answer.
            if (ContextCompat.checkSelfPermission(requireContext(),
                    android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(requireActivity(),
                        new String[]{android.Manifest.permission.POST_NOTIFICATIONS},
                        100);
            }
        }

        // Nothing is sent to the server without a login; the user only sees a short toast.
        if (!User.isLogin()) {
            Toast.makeText(requireContext(), "请先登录", Toast.LENGTH_SHORT).show();
            return;
        }

        // 先获取积分信息
        ApiClient.getInstance().getApiService()
            .getLotteryModelPointsRequired(lotteryType)
            .enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    if (response.isSuccessful() && response.body() != null) {
                        try {
                            // A missing or mistyped field throws inside this try, and the catch
                            // then goes straight to the access check, skipping the points gate.
                            int pointsRequired = response.body().get("points_required").getAsInt();
                            boolean isPointsEnabled = response.body().get("is_points_enabled").getAsBoolean();
                            int userPoints = response.body().get("user_points").getAsInt();
                            boolean isVip = response.body().get("is_vip").getAsBoolean();
                            boolean isStaff = response.body().get("is_staff").getAsBoolean();
                            boolean hasEnoughPoints = response.body().get("has_enough_points").getAsBoolean();
                            
                            // 如果积分功能启用，且用户不是VIP/员工，且模型需要积分
                            if (isPointsEnabled && !isVip && !isStaff && pointsRequired > 0) {
                                // 检查是否有足够积分
                                if (!hasEnoughPoints) {
                                    // When points are short, the flow stops here with a long toast
                                    // and no access check runs.
                                    Toast.makeText(requireContext(), 
                                        "积分不足，使用此模型需要 " + pointsRequired + " 积分，您当前有 " + userPoints + " 积分", 
                                        Toast.LENGTH_LONG).show();
                                    return;
                                }
                                
                                // 显示积分扣除确认
                                new AlertDialog.Builder(requireContext())
                                    .setTitle("积分扣除提示")
                                    .setMessage("使用此模型将扣除 " + pointsRequired + " 积分，是否继续？")
                                    .setPositiveButton("确定", (dialog, which) -> {
                                        // The access check runs only on confirmation; cancelling
                                        // closes the dialog and nothing else happens.
                                        checkAccessAndContinue();
                                    })
                                    .setNegativeButton("取消", null)
                                    .show();
                                // The return stops the code below from running the access check
                                // without the confirmation.
                                return;
                            }
                            
                            // 如果不需要积分或用户是VIP/员工，继续检查访问权限
                            checkAccessAndContinue();
                            
                        } catch (Exception e) {
                            Log.e(TAG, "解析积分信息失败", e);
                            // 解析失败时继续原有流程
                            checkAccessAndContinue();
                        }
                    } else {
                        // 获取积分信息失败时继续原有流程
                        checkAccessAndContinue();
                    }
                }

                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {
                    Log.e(TAG, "获取积分信息失败", t);
                    // 获取积分信息失败时继续原有流程
                    checkAccessAndContinue();
                }
            });
    }
    
    /**
     * 检查访问权限并继续刷新数据
     */
    private void checkAccessAndContinue() {
        // Server-side daily limit check; on a failed or unsuccessful response nothing happens
        // beyond a log line.
        ApiClient.getInstance().getApiService().checkUserAccessModel(lotteryType).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.isSuccessful() && response.body() != null) {
                    try {
                        // A missing field throws, and the catch below only logs, so no analysis
                        // starts.
                        boolean canAccess = response.body().get("can_access").getAsBoolean();
                        int dailyLimit = response.body().get("daily_limit").getAsInt();
                        int usedCount = response.body().get("used_count").getAsInt();
                        
                        // The service is started right after the analysis request, before the
                        // streaming observer also tries; it returns early if the service is
                        // already running.
                        if (canAccess) {
                            // 如果可以访问，则开始刷新数据
                            continueRefreshData();
                            // 启动后台分析服务
                            startAnalysisService();
                        } else {
                            // 不能访问时弹出提示
                            String message = String.format("今日分析次数已用完(%d/%d)，请明天再试", usedCount, dailyLimit);
                            // Used count and limit appear as, for example, "(3/3)".
                            Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "解析模型访问状态失败", e);
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Log.e(TAG, "检查模型访问状态失败", t);
            }
        });
    }

    /**
     * 继续刷新数据的实际操作
     */
    private void continueRefreshData() {
        // Clears the saved result, cached spans and error before showing the loading view, so
        // observers firing during the load do not show old text or an old error.
        allowAutoScroll = true;
        viewModel.clearSavedResult(lotteryType);
        viewModel.clearTypeSpannableContent(lotteryType);
        viewModel.clearTypeError(lotteryType);
        showLoadingView();
        // Started last, after the UI is in the loading state; the streaming observer then takes
        // over the display.
        viewModel.loadAndAnalyzeLotteryData(lotteryType);
    }

    // 获取彩票数据
    private void getLotteryData(String lotteryType) {
        // Asks for the single most recent draw of the type, shown through the first list element
        // below.
        ApiClient.getInstance().getApiService().getLotteryData(lotteryType, "recent", 1)
            .enqueue(new Callback<LotteryResponse>() {
                @Override
                public void onResponse(Call<LotteryResponse> call, Response<LotteryResponse> response) {
                    if (response.isSuccessful() && response.body() != null) {
                        List<LotteryDraw> draws = response.body().getData();
                        if (draws != null && !draws.isEmpty()) {
                            // Retrofit on Android delivers these callbacks on the main thread, so
                            // the views can be set directly.
                            tvLatestDrawNumber.setText("期号: " + draws.get(0).getDrawNum());
                            tvLatestDrawResult.setText("开奖结果: " + draws.get(0).getDrawResult());
                        }
                    }
                }

                // A failed fetch leaves whatever draw text was shown before.
                @Override
                public void onFailure(Call<LotteryResponse> call, Throwable t) {
                    // 获取数据失败时不做处理
                }
            });
    }

    /**
     * 状态恢复
     * 确保显示正确的UI状态，避免在已有分析结果时显示开始提示
     */
    public void resetState() {
        // Public entry point; it does nothing unless the fragment is visible, resumed and has its
        // views.
        if (!isVisible() || !isResumed() || viewFlipper == null) {
            return; // 如果Fragment不可见或未准备好，不进行操作
        }

        // 避免在分析期间重置状态
        if (viewModel == null || viewModel.isTypeStreaming(lotteryType) ||
            viewModel.isTypeLoading(lotteryType)) {
            // 如果正在分析中，不重置状态
            return;
        }

        // 获取当前分析结果
        Map<String, LotteryAnalysis> results = viewModel.getAnalysisResults().getValue();

        // 根据是否有分析结果和分析状态，决定显示哪个视图
        if (results != null && results.containsKey(lotteryType)) {
            LotteryAnalysis analysis = results.get(lotteryType);

            // 有分析结果且不是只有标题的情况，显示内容视图
            if (analysis != null && analysis.getRawAnalysisResult() != null &&
                !analysis.getRawAnalysisResult().isEmpty() &&
                !analysis.getRawAnalysisResult().trim().isEmpty()) {

                // 检查分析结果是否只是标题而没有实际内容
                String trimmedResult = analysis.getRawAnalysisResult().trim();
                // Same title-only rule as in showStartPromptView, so both paths agree on when to
                // show the prompt.
                boolean isOnlyTitle = trimmedResult.equals("AI智能分析结果") ||
                                      trimmedResult.equals("# AI智能分析结果") ||
                                      (trimmedResult.startsWith("AI智能分析结果\n\n") && trimmedResult.length() < 30);

                if (isOnlyTitle) {
                    // 只有标题没有实际内容，显示开始提示界面
                    Log.d(TAG, "resetState: 分析结果只有标题，显示开始提示界面");
                    // showStartPromptView re-applies the title check and shows the prompt.
                    showStartPromptView();
                    return;
                }

                // The content view is shown before the text is set so the render happens in a
                // visible view.
                showContentView();

                // 显示更新时间
                String updateTime = "";
                if (analysis.getUpdateTime() != null) {
                    updateTime = analysis.getUpdateTime();
                } else if (viewModel.getAnalysisTimestamp(lotteryType) > 0) {
                    updateTime = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault())
                            .format(new java.util.Date(viewModel.getAnalysisTimestamp(lotteryType)));
                }

                if (!updateTime.isEmpty()) {
                    tvUpdateTime.setText("更新时间: " + updateTime);
                } else {
                    tvUpdateTime.setVisibility(View.GONE);
                }

                // 更新内容显示
                updateContentDisplay(analysis.getRawAnalysisResult());
            } else {
                // 没有分析内容，显示开始提示
                showStartPromptView();
            }
        } else {
            // 没有分析结果，显示开始提示
            showStartPromptView();
        }

        // 刷新彩票最新数据
        getLotteryData(lotteryType);
    }

    // 捕获文本选择异常的安全链接移动方法
    private static class SafeLinkMovementMethod extends LinkMovementMethod {
        /**
         * Wraps link and selection handling so a touch on empty or inconsistent text cannot crash
         * the view.
         */
        @Override
        public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
            try {
                // 只有在有内容时才处理触摸事件，防止无选择崩溃
                if (buffer != null && buffer.length() > 0) {
                    // An empty buffer is never passed to the superclass; the touch is reported as
                    // not handled.
                    return super.onTouchEvent(widget, buffer, event);
                }
            } catch (Exception e) {
                Log.e("SafeLinkMovementMethod", "文本选择操作出错: " + e.getMessage(), e);
                // 出错时清除所有选择
                try {
                    // After a failure the selection is cleared so the next touch starts from a
                    // consistent state.
                    Selection.removeSelection(buffer);
                } catch (Exception e2) {
                    Log.e("SafeLinkMovementMethod", "清除选择时出错: " + e2.getMessage(), e2);
                }
            }
            // Reached both for empty text and after a caught failure, letting the view handle the
            // touch itself.
            return false;
        }

        @Override
        public boolean canSelectArbitrarily() {
            // Returning true lets the user select any range of the rendered text, not only link
            // text.
            return true;
        }
    }
}
