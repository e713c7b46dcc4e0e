/*
 * Hosts the app's four bottom-navigation tabs as fragments that share one container and are
 * switched by hiding and showing them, not by replacing them. onCreate first hands this activity
 * to User and reloads the saved tokens, so that later requests and login checks see them. It then
 * registers the navigation view in UiControlManagement, reuses any fragments restored by tag after
 * recreation, adds the missing ones hidden, and shows the home tab. Selecting a tab calls
 * showFragment and records currentFragment, which onResume reads. Back presses first pop the
 * fragment back stack; otherwise the activity finishes only on a second press within two seconds.
 */
package com.belrelin.caiwang;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;
import com.belrelin.caiwang.fragment.ChartFragment;
import com.belrelin.caiwang.fragment.HallFragment;
import com.belrelin.caiwang.fragment.HomeFragment;
import com.belrelin.caiwang.fragment.MyFragment;

/**
 * 主活动
 * 应用的主界面，包含底部导航栏和各个Fragment
 */
public class MainActivity extends AppCompatActivity {

    // 底部导航栏
    private BottomNavigationView navView;
    // 各个Fragment实例
    private HomeFragment homeFragment;
    private ChartFragment chartFragment;
    private HallFragment hallFragment;
    private MyFragment myFragment;
    // 当前显示的Fragment
    private Fragment currentFragment;
    // 双击返回退出应用
    private boolean doubleBackToExitPressedOnce = false;
    /**
     * Window in milliseconds: the first back press sets the exit flag and a delayed task clears it
     * 2000 ms later, so the second press must come before then.
     */
    private final static int DOUBLE_BACK_PRESS_INTERVAL = 2000;
    // Handler for delayed tasks
    private Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Edge-to-edge lets content draw under the system bars; the insets listener below pads the
        // root view so nothing ends up hidden beneath them.
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_main);

        // 初始化返回键拦截
        setupBackPressHandler();

        // 设置上下文，用于加载token
        User.setContext(this);
        // 尝试从SharedPreferences加载token
        User.loadTokens();

        // Pads the root view by the current system-bar insets each time they are applied.
        // Returning the insets unconsumed lets child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        // 初始化导航视图
        navView = findViewById(R.id.bottom_navigation);
        // Stores the view in the static registry under the key "bottom_navigation_view", so other
        // code can fetch it by that string.
        UiControlManagement.setUiControl("bottom_navigation_view", navView);

        // 初始化各个Fragment实例
        // 重建时复用已恢复的Fragment
        homeFragment = (HomeFragment) getSupportFragmentManager().findFragmentByTag("home");
        // After recreation the FragmentManager restores the fragments with their tags. Looking
        // each one up by tag first means a new instance is created only when none was restored,
        // which avoids a second copy in the container.
        if (homeFragment == null) homeFragment = new HomeFragment();
        chartFragment = (ChartFragment) getSupportFragmentManager().findFragmentByTag("chart");
        if (chartFragment == null) chartFragment = new ChartFragment();
        hallFragment = (HallFragment) getSupportFragmentManager().findFragmentByTag("hall");
        if (hallFragment == null) hallFragment = new HallFragment();
        myFragment = (MyFragment) getSupportFragmentManager().findFragmentByTag("my");
        if (myFragment == null) myFragment = new MyFragment();

        // 添加所有Fragment但保持隐藏状态
        FragmentManager fragmentManager = getSupportFragmentManager();
        // A single transaction adds whichever fragments are missing; restored fragments are
        // already attached.
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        // 添加所有Fragment
        if (!homeFragment.isAdded()) transaction.add(R.id.nav_host_fragment, homeFragment, "home").hide(homeFragment);
        if (!chartFragment.isAdded()) transaction.add(R.id.nav_host_fragment, chartFragment, "chart").hide(chartFragment);
        if (!hallFragment.isAdded()) transaction.add(R.id.nav_host_fragment, hallFragment, "hall").hide(hallFragment);
        if (!myFragment.isAdded()) transaction.add(R.id.nav_host_fragment, myFragment, "my").hide(myFragment);

        // 显示首页Fragment
        transaction.commit();
        // showFragment commits a second transaction that hides all four and shows home. Pending
        // transactions run in commit order, so the adds above take effect before it.
        showFragment(homeFragment);
        // Kept in step with every showFragment call so onResume knows which tab is visible.
        currentFragment = homeFragment;

        // 设置底部导航选择监听
        navView.post(() -> {
            // The listener is attached through navView.post, so it is registered in a later
            // main-thread message after onCreate has queued the fragment transactions.
            navView.setOnItemSelectedListener(new NavigationBarView.OnItemSelectedListener() {
                @Override
                public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                    // Maps each of the four menu ids to its fragment and returns true so the item
                    // shows as selected; any other id returns false and leaves the selection
                    // unchanged.
                    int itemId = item.getItemId();
                    if (itemId == R.id.navigation_home) {
                        showFragment(homeFragment);
                        currentFragment = homeFragment;
                        return true;
                    }
                    else if (itemId == R.id.navigation_chart) {
                        // The chart tab calls refresh on every selection, so its data is reloaded
                        // each time it becomes visible.
                        showFragment(chartFragment);
                        currentFragment = chartFragment;
                        // 刷新页面
                        chartFragment.refresh();
                        return true;
                    }
                    else if (itemId == R.id.navigation_hall) {
                        showFragment(hallFragment);
                        currentFragment = hallFragment;
                        return true;
                    }
                    else if (itemId == R.id.navigation_my) {
                        // The my tab re-checks login status each time it is selected, in addition
                        // to the check in onResume.
                        showFragment(myFragment);
                        currentFragment = myFragment;
                        // 检查登录状态
                        myFragment.checkLoginStatus();
                        return true;
                    }
                    return false;
                }
            });
        });
    }

    /**
     * 检查我的页面登录状态
     */
    private void checkMyFragmentLoginStatus() {
        try {
            // 通过反射调用MyFragment的checkLoginStatus方法
            java.lang.reflect.Method method = MyFragment.class.getDeclaredMethod("checkLoginStatus");
            method.setAccessible(true);
            method.invoke(myFragment);
        } catch (Exception e) {
            // 调用失败时仅记录日志
            Log.e("MainActivity", "Failed to call checkLoginStatus: " + e.getMessage());
        }
    }

    /**
     * 隐藏所有Fragment的视图
     */
    private void clearFragmentViews() {
        if (homeFragment.getView() != null) {
            homeFragment.getView().setVisibility(View.GONE);
        }
        if (chartFragment.getView() != null) {
            chartFragment.getView().setVisibility(View.GONE);
        }
        if (hallFragment.getView() != null) {
            hallFragment.getView().setVisibility(View.GONE);
        }
        if (myFragment.getView() != null) {
            myFragment.getView().setVisibility(View.GONE);
        }
    }

    /**
     * 显示指定的Fragment，隐藏其他Fragment
     * 
     * @param fragment 要显示的Fragment
     */
    private void showFragment(Fragment fragment) {
        // Hides all four fragments and shows the target in one transaction, so after it runs
        // exactly the requested tab is visible. The argument is expected to be one of the four
        // fields.
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        
        // 隐藏所有Fragment
        transaction.hide(homeFragment);
        transaction.hide(chartFragment);
        transaction.hide(hallFragment);
        transaction.hide(myFragment);
        
        // 显示指定的Fragment
        transaction.show(fragment);
        // commit() schedules the transaction on the main thread instead of running it immediately.
        transaction.commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 当应用从后台回到前台时，检查当前Fragment是否需要更新状态
        if (currentFragment != null) {
            // On return to the foreground, only the my tab is re-checked, and only when it is the
            // current tab.
            if (currentFragment instanceof MyFragment) {
                // 如果当前在MyFragment页面，检查登录状态
                myFragment.checkLoginStatus();
            }
        }
    }

    /**
     * 设置返回键处理器
     */
    private void setupBackPressHandler() {
        // Created enabled and registered with this activity as lifecycle owner, so it intercepts
        // back presses only while the activity is at least started.
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                FragmentManager fragmentManager = getSupportFragmentManager();
                // 如果有子Fragment在堆栈中，先处理子Fragment的返回
                if (fragmentManager.getBackStackEntryCount() > 0) {
                    // 让系统处理返回堆栈中的Fragment
                    fragmentManager.popBackStack();
                    // A back-stack entry is popped instead of counting toward the exit sequence.
                    return;
                }
                
                // 处理双击返回退出应用
                if (doubleBackToExitPressedOnce) {
                    // A second press while the flag is still set ends the activity.
                    finish(); // 退出应用
                    return;
                }
                
                // 第一次按返回键
                doubleBackToExitPressedOnce = true;
                // First press: set the flag, prompt to press again, and schedule the reset. For
                // example, presses at 0 ms and 1500 ms exit, while presses at 0 ms and 2500 ms
                // only show the prompt again.
                Toast.makeText(MainActivity.this, "再按一次返回键退出", Toast.LENGTH_SHORT).show();
                
                // 设置双击返回检测时间间隔
                handler.postDelayed(() -> doubleBackToExitPressedOnce = false, DOUBLE_BACK_PRESS_INTERVAL);
            }
        };
        
        // 添加回调
        getOnBackPressedDispatcher().addCallback(this, callback);
    }
}
