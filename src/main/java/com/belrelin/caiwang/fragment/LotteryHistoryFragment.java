/*
 * Shows a paged list of past lottery draws for one lottery type, loaded from the app's API and
 * narrowed by a date choice and a number search. onViewCreated wires up the list, pull-to-refresh,
 * the date spinner and the search icon inside the number field, then loads page 1. Each of these
 * inputs resets the paging fields and calls loadLotteryHistory, which builds the request from the
 * shared filter fields (searchDate, isDatePicked, searchNumber) and the page fields. Scrolling to
 * the end calls loadMoreItems, which advances currentPage. The Retrofit callback appends rows to
 * lotteryDraws, the list handed to the adapter, then updates isLoading and isLastPage.
 */
package com.belrelin.caiwang.fragment;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.belrelin.caiwang.R;
import com.belrelin.caiwang.adapter.LotteryHistoryAdapter;
import com.belrelin.caiwang.api.ApiClient;
import com.belrelin.caiwang.model.LotteryDraw;
import com.belrelin.caiwang.model.LotteryResponse;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Expects its lottery type from newInstance; with no usable argument it shows pl5, and while its
 * view exists the host activity's bottom navigation is hidden.
 */
public class LotteryHistoryFragment extends Fragment {
    
    private static final String TAG = "LotteryHistoryFragment";
    
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LotteryHistoryAdapter adapter;
    private ProgressBar progressBar, loadMoreProgressBar;
    private TextView tvEmptyView;
    private ImageView ivBack;
    
    // 搜索相关控件
    private CardView cardFilter;
    private Spinner spinnerSearchDate;
    private EditText etSearchNumber;
    
    /**
     * Rows shown so far across all loaded pages; emptied whenever a load starts at page 1, and
     * appended to by each later page.
     */
    private List<LotteryDraw> lotteryDraws = new ArrayList<>();
    /**
     * Replaced in onCreate by the lottery_type argument when that argument is non-empty.
     */
    private String currentLotteryType = "pl5";  // 默认类型
    
    // 搜索参数
    private String searchDate = null;       // 搜索日期（API格式: yyyy-MM-dd）
    /**
     * Trimmed text from the number field, or null when the field was blank; sent as the number
     * filter on every request until a date change or refresh clears it.
     */
    private String searchNumber = null;     // 搜索号码
    
    // 分页参数
    private int currentPage = 1;
    /**
     * Also the threshold in the scroll listener: when fewer than this many rows are loaded, the
     * first page was already short and no load-more is tried.
     */
    private int pageSize = 10;  // 每页10条
    /**
     * Taken from the response's pagination block; it keeps its previous value when a response has
     * none.
     */
    private int totalPages = 1;
    /**
     * True while a request is pending; the scroll listener and loadMoreItems both check it, so
     * scrolling does not start another page request while one is outstanding.
     */
    private boolean isLoading = false;
    private boolean isLastPage = false;
    
    // 日期格式化
    private SimpleDateFormat apiDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    private SimpleDateFormat displayDateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
    private SimpleDateFormat searchDateFormat = new SimpleDateFormat("yyyy年MM月dd日", Locale.getDefault());
    
    // 彩种名称与代码映射
    private final Map<String, String> lotteryTypeMap = new HashMap<String, String>() {{
        put("排列5", "pl5");
        put("双色球", "ssq");
        put("大乐透", "dlt");
        put("福彩3D", "fc3d");
        put("七星彩", "qxc");
        put("快乐8", "kl8");
    }};
    
    // 日期选择选项
    private final List<String> dateOptions = new ArrayList<String>() {{
        // Positions 0 to 5 are fixed presets. A date picked in the dialog is appended at position
        // 6 and later replaced in place, so the list never grows beyond seven entries.
        add("全部日期");
        add("最近一周");
        add("最近一个月");
        add("最近三个月");
        add("最近一年");
        add("自定义日期");
    }};
    
    // 标志：Spinner是否已初始化
    private boolean isSpinnerInitialized = false;
    // Whether searchDate is a date picked in the date picker (one day) rather than a preset's start.
    private boolean isDatePicked = false;
    
    /**
     * 创建历史开奖记录Fragment的实例
     */
    public static LotteryHistoryFragment newInstance(String lotteryType) {
        // Stores the type under lottery_type, the key that onCreate reads back.
        LotteryHistoryFragment fragment = new LotteryHistoryFragment();
        Bundle args = new Bundle();
        args.putString("lottery_type", lotteryType);
        fragment.setArguments(args);
        return fragment;
    }
    
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing, null or empty argument keeps the pl5 default.
        if (getArguments() != null) {
            String lotteryType = getArguments().getString("lottery_type");
            if (lotteryType != null && !lotteryType.isEmpty()) {
                currentLotteryType = lotteryType;
            }
        }
    }
    
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_lottery_history, container, false);
    }
    
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        // 初始化视图
        recyclerView = view.findViewById(R.id.recyclerViewHistory);
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        progressBar = view.findViewById(R.id.progressBar);
        loadMoreProgressBar = view.findViewById(R.id.loadMoreProgressBar);
        tvEmptyView = view.findViewById(R.id.tvEmptyView);
        cardFilter = view.findViewById(R.id.cardFilter);
        spinnerSearchDate = view.findViewById(R.id.spinnerSearchDate);
        etSearchNumber = view.findViewById(R.id.etSearchNumber);
        ivBack = view.findViewById(R.id.ivBack);
        
        // 设置RecyclerView
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        
        // 创建适配器
        adapter = new LotteryHistoryAdapter(lotteryDraws);
        recyclerView.setAdapter(adapter);
        
        // 设置滚动监听器，实现加载更多
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                
                // Example: 10 rows loaded, 6 visible, first visible at 4; then 6 + 4 = 10 >= 10,
                // so the end of the list is on screen and the next page is requested.
                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
                
                if (!isLoading && !isLastPage) {
                    // firstVisibleItemPosition is -1 (no position) on an empty list, which the
                    // second test excludes. The pageSize test keeps a short first page from
                    // triggering load-more.
                    if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount 
                            && firstVisibleItemPosition >= 0 
                            && totalItemCount >= pageSize) {
                        // 加载更多数据
                        loadMoreItems();
                    }
                }
            }
        });
        
        // 设置下拉刷新监听器
        swipeRefreshLayout.setOnRefreshListener(() -> {
            // 刷新重置所有参数，回到第一页
            currentPage = 1;
            // Pull-to-refresh drops both filters and resets both inputs, so the reload shows the
            // unfiltered first page.
            isLastPage = false;
            searchDate = null;
            searchNumber = null;
            spinnerSearchDate.setSelection(0);  // 重置为全部日期
            etSearchNumber.setText("");         // 清空搜索号码
            loadLotteryHistory(currentLotteryType);
        });
        
        // 设置日期筛选下拉框
        setupDateSpinner();
        
        // 设置搜索图标点击监听器
        etSearchNumber.setOnTouchListener((v, event) -> {
            // The search icon is the right compound drawable (index 2). A tap counts as a search
            // only when it is released over that icon's area.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (etSearchNumber.getCompoundDrawables()[2] != null) { // 检查是否有右侧图标
                    int drawableWidth = etSearchNumber.getCompoundDrawables()[2].getBounds().width();
                    // Example: field width 600, end padding 24, icon width 48 gives drawableStart
                    // 528, so a release at x = 530 runs the search and x = 300 does not.
                    int drawableStart = etSearchNumber.getWidth() - etSearchNumber.getPaddingEnd() - drawableWidth;
                    if (event.getX() >= drawableStart) {
                        // 点击了搜索图标
                        currentPage = 1;
                        isLastPage = false;
                        searchNumber = etSearchNumber.getText().toString().trim();
                        if (searchNumber.isEmpty()) {
                            searchNumber = null;
                        }
                        loadLotteryHistory(currentLotteryType);
                        // Consumes the up event for an icon tap, so the EditText does not handle
                        // it as an ordinary tap; every other touch returns false and keeps its
                        // normal handling.
                        return true;
                    }
                }
            }
            return false;
        });
        
        // 设置返回按钮点击事件
        ivBack.setOnClickListener(v -> {
            // Leaves this screen through the back stack; onDestroyView then makes the bottom
            // navigation visible again.
            getParentFragmentManager().popBackStack();
        });
        
        // 提示号码输入规则
        updateSearchNumberHint(currentLotteryType);
        
        // 加载历史开奖数据
        loadLotteryHistory(currentLotteryType);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // 隐藏底部导航栏
        if (getActivity() != null) {
            // Runs on every resume, so coming back to this screen hides the bar again. A host
            // without a bottom_navigation view is left as it is.
            View bottomNav = getActivity().findViewById(R.id.bottom_navigation);
            if (bottomNav != null) {
                bottomNav.setVisibility(View.GONE);
            }
        }
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // 恢复底部导航栏
        if (getActivity() != null) {
            // Undoes the hiding done in onResume, so the bar is visible again once this screen's
            // view is gone.
            View bottomNav = getActivity().findViewById(R.id.bottom_navigation);
            if (bottomNav != null) {
                bottomNav.setVisibility(View.VISIBLE);
            }
        }
    }
    
    /**
     * 设置日期下拉框
     */
    private void setupDateSpinner() {
        // The adapter is given dateOptions itself, so a date added or replaced in
        // showDatePickerDialog appears after notifyDataSetChanged.
        ArrayAdapter<String> dateAdapter = new ArrayAdapter<>(
                requireContext(),
                android.R.layout.simple_spinner_item,
                dateOptions
        );
        dateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerSearchDate.setAdapter(dateAdapter);
        
        spinnerSearchDate.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // 跳过首次初始化事件
                if (!isSpinnerInitialized) {
                    // The first callback reports the initial position 0 rather than a user choice.
                    // Skipping it prevents a second load on top of the one started in
                    // onViewCreated.
                    isSpinnerInitialized = true;
                    return;
                }
                
                String selectedOption = dateOptions.get(position);
                
                if (selectedOption.equals("全部日期")) {
                    searchDate = null;
                } else if (selectedOption.equals("最近一周")) {
                    // Each preset sets searchDate to a start day counted back from now, formatted
                    // as yyyy-MM-dd.
                    Calendar calendar = Calendar.getInstance();
                    calendar.add(Calendar.DAY_OF_MONTH, -7);
                    searchDate = apiDateFormat.format(calendar.getTime());
                } else if (selectedOption.equals("最近一个月")) {
                    Calendar calendar = Calendar.getInstance();
                    // Calendar clamps the day when the target month is shorter; going back one
                    // month from the 31st lands on that month's last day, for example the 30th.
                    calendar.add(Calendar.MONTH, -1);
                    searchDate = apiDateFormat.format(calendar.getTime());
                } else if (selectedOption.equals("最近三个月")) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.add(Calendar.MONTH, -3);
                    searchDate = apiDateFormat.format(calendar.getTime());
                } else if (selectedOption.equals("最近一年")) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.add(Calendar.YEAR, -1);
                    searchDate = apiDateFormat.format(calendar.getTime());
                    Log.d(TAG, searchDate);
                } else if (selectedOption.equals("自定义日期")) {
                    // 显示日期选择器
                    showDatePickerDialog();
                    // Returns before isDatePicked is set and before any load. The load runs in
                    // onDateSet once a day is chosen; cancelling the dialog leaves the filters
                    // unchanged.
                    return;
                } else {
                    // 自定义日期，已格式化为yyyy-MM-dd
                    searchDate = selectedOption;
                }
                // Only the entry after "自定义日期" holds a date picked in the date picker.
                isDatePicked = position > 5;
                
                // 只有非自定义日期选择才自动触发搜索
                if (!selectedOption.equals("自定义日期")) {
                    // 执行日期筛选
                    currentPage = 1;
                    isLastPage = false;
                    searchNumber = null;  // 清空号码搜索
                    etSearchNumber.setText("");
                    loadLotteryHistory(currentLotteryType);
                }
            }
            
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // 不处理
            }
        });
    }
    
    /**
     * 显示日期选择器对话框
     */
    private void showDatePickerDialog() {
        // The dialog opens on today's date; the listener then sets this same Calendar to the
        // chosen day.
        final Calendar calendar = Calendar.getInstance();
        
        DatePickerDialog datePickerDialog = new DatePickerDialog(
                requireContext(),
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        // DatePicker的月份从0开始，与Calendar一致
                        calendar.set(Calendar.YEAR, year);
                        calendar.set(Calendar.MONTH, month);
                        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        
                        // 格式化日期（yyyy-MM-dd）用于API请求
                        searchDate = apiDateFormat.format(calendar.getTime());
                        // Read by loadLotteryHistory to decide whether an end date is sent.
                        isDatePicked = true;
                        
                        // 格式化日期用于显示
                        String formattedDate = apiDateFormat.format(calendar.getTime());
                        
                        // 更新下拉框的自定义日期选项
                        if (dateOptions.size() > 6) {
                            // 如果已经有自定义日期，则更新它
                            dateOptions.set(5, "自定义日期");
                            // Index 6 holds the most recently picked date, and index 5 is written
                            // back to its preset label.
                            dateOptions.set(6, formattedDate);
                        } else {
                            // 如果还没有自定义日期，则添加
                            dateOptions.add(formattedDate);
                        }
                        
                        // 刷新下拉框
                        ((ArrayAdapter<?>) spinnerSearchDate.getAdapter()).notifyDataSetChanged();
                        // Selects the last entry, the picked date, so the spinner shows it.
                        spinnerSearchDate.setSelection(dateOptions.size() - 1);
                        
                        // 执行日期筛选
                        currentPage = 1;
                        isLastPage = false;
                        searchNumber = null;  // 清空号码搜索
                        etSearchNumber.setText("");
                        loadLotteryHistory(currentLotteryType);
                    }
                },
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)
        );
        
        datePickerDialog.show();
    }
    
    /**
     * 加载历史开奖记录
     */
    private void loadLotteryHistory(String lotteryType) {
        // 首次加载时显示大进度条
        if (currentPage == 1) {
            // A first-page load empties the list before the request, so rows from the previous
            // filter are not shown under the new one.
            showLoading();
            lotteryDraws.clear();
            adapter.notifyDataSetChanged();
        } else {
            // 加载更多时显示小进度条
            loadMoreProgressBar.setVisibility(View.VISIBLE);
        }
        
        // Set before the request is queued and cleared in both callbacks, so the scroll listener
        // waits until this request ends.
        isLoading = true;
        
        // 起始日期使用搜索日期，为空时不限日期
        String startDate;
        // A picked date is sent as both start and end (that single day); a preset such as "最近一周"
        // sends no end date, so it runs up to today. An empty date becomes null: no date filter.
        String endDate = startDate = (searchDate != null && !searchDate.isEmpty()) ? searchDate : null;
        // Only a picked day keeps the end date.
        if (!isDatePicked) endDate = null;
        
        // 获取历史开奖数据（支持分页和筛选）
        ApiClient.getInstance().getApiService()
                .getLotteryDataPaginated(lotteryType, currentPage, pageSize, startDate, endDate, searchNumber, null)
                .enqueue(new Callback<LotteryResponse>() {
                    @Override
                    public void onResponse(Call<LotteryResponse> call, Response<LotteryResponse> response) {
                        // Clears the large bar, the load-more bar and the refresh spinner,
                        // whichever started this request.
                        hideLoading();
                        isLoading = false;
                        
                        if (response.isSuccessful() && response.body() != null) {
                            List<LotteryDraw> newData = response.body().getData();
                            
                            if (newData != null && !newData.isEmpty()) {
                                // 首页加载时需要清空数据
                                if (currentPage == 1) {
                                    // Clearing again here matters when two page-1 requests
                                    // overlap: the later response replaces the earlier one's rows
                                    // instead of being added after them.
                                    lotteryDraws.clear();
                                }
                                
                                // 添加新数据
                                lotteryDraws.addAll(newData);
                                
                                // 更新适配器
                                adapter.notifyDataSetChanged();
                                
                                // 检查是否有分页信息
                                if (response.body().getPagination() != null) {
                                    // Example: totalPages 3 while on page 3 gives isLastPage true,
                                    // and the scroll listener stops asking for more.
                                    totalPages = response.body().getPagination().getTotalPages();
                                    isLastPage = (currentPage >= totalPages);
                                }
                                
                                // 显示列表或空视图
                                recyclerView.setVisibility(View.VISIBLE);
                                tvEmptyView.setVisibility(View.GONE);
                            } else {
                                // 没有数据
                                if (currentPage == 1) {
                                    // An empty first page switches to the empty view. An empty
                                    // later page only marks the end and keeps currentPage where it
                                    // is.
                                    showEmptyView("暂无开奖记录");
                                } else {
                                    // 加载更多时没有返回数据，表示已经到底
                                    isLastPage = true;
                                }
                            }
                        } else {
                            // An HTTP error or a missing body undoes the page advance made by
                            // loadMoreItems, so the same page is asked for again. On page 1 the
                            // counter stays at 1.
                            if (currentPage > 1) currentPage--;
                            showError("获取数据失败，请稍后重试");
                        }
                    }
                    
                    @Override
                    public void onFailure(Call<LotteryResponse> call, Throwable t) {
                        hideLoading();
                        isLoading = false;
                        // A network failure steps the page back in the same way, and the exception
                        // message is shown to the user.
                        if (currentPage > 1) currentPage--;
                        showError("网络错误: " + t.getMessage());
                    }
                });
    }
    
    /**
     * 加载更多数据
     */
    private void loadMoreItems() {
        // Repeats the scroll listener's guard, so a call during a pending request or after the
        // last page does nothing.
        if (!isLoading && !isLastPage) {
            // currentPage is advanced before the request and stepped back if it fails, so the next
            // scroll asks for the same page again.
            currentPage++;
            loadLotteryHistory(currentLotteryType);
        }
    }
    
    /**
     * 显示加载中状态
     */
    private void showLoading() {
        // While the pull-to-refresh spinner is already showing, the centre bar stays hidden so
        // that only one indicator appears.
        if (swipeRefreshLayout.isRefreshing()) {
            progressBar.setVisibility(View.GONE);
        } else {
            progressBar.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * 隐藏加载中状态
     */
    private void hideLoading() {
        // Hides all three indicators, whichever one started the request.
        progressBar.setVisibility(View.GONE);
        loadMoreProgressBar.setVisibility(View.GONE);
        swipeRefreshLayout.setRefreshing(false);
    }
    
    /**
     * 显示空视图
     */
    private void showEmptyView(String message) {
        recyclerView.setVisibility(View.GONE);
        // Swaps the list for the message view. A later successful load with rows turns the list
        // back on.
        tvEmptyView.setVisibility(View.VISIBLE);
        tvEmptyView.setText(message);
    }
    
    /**
     * 显示错误
     */
    private void showError(String error) {
        // Shown for both HTTP and network failures.
        Snackbar.make(recyclerView, error, Snackbar.LENGTH_LONG).show();
        
        // 如果没有数据，显示空视图
        if (lotteryDraws.isEmpty()) {
            // Rows that are already loaded stay on screen when a later page fails; only an empty
            // list switches to the empty view.
            showEmptyView("获取数据失败，请下拉刷新重试");
        }
    }
    
    /**
     * 更新搜索框提示文本，根据不同彩种提示不同的号码输入规则
     */
    private void updateSearchNumberHint(String lotteryType) {
        // Only the hint text changes: pl5, fc3d and qxc get the in-order hint, and every other
        // type gets the any-order one.
        if (lotteryType.equals("pl5") || lotteryType.equals("fc3d") || lotteryType.equals("qxc")) {
            // 这些游戏按顺序匹配
            etSearchNumber.setHint("输入号码(按顺序匹配,可用空格分隔)");
        } else {
            // 大乐透、双色球等不限顺序
            etSearchNumber.setHint("输入号码(不限顺序,用空格分隔)");
        }
    }
}
