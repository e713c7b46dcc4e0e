/*
 * Supplies exactly two pages for use in a pager, each a WebView that loads a fixed lottery results
 * page. Each bind turns on JavaScript, DOM storage and wide-viewport layout, and adjusts the user
 * agent to read as a mobile Android browser. It also keeps link navigation inside the same
 * WebView.
 */
package com.belrelin.caiwang.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.belrelin.caiwang.R;

public class WebViewPagerAdapter extends RecyclerView.Adapter<WebViewPagerAdapter.WebViewHolder> {

    private static final String URL_1 = "https://m.lottery.gov.cn/kjzb/";
    private static final String URL_2 = "https://www.cwl.gov.cn/ygkj/kjzb/";

    private final FragmentActivity activity;

    public WebViewPagerAdapter(FragmentActivity activity) {
        this.activity = activity;
    }

    @NonNull
    @Override
    public WebViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_webview, parent, false);
        return new WebViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull WebViewHolder holder, int position) {
        // Position 0 loads URL_1; any other position, which here can only be 1, loads URL_2.
        String url = position == 0 ? URL_1 : URL_2;
        
        WebSettings webSettings = holder.webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);

        // 设置更真实的移动端 User Agent
        String userAgent = webSettings.getUserAgentString();
        // A user agent lacking Android gets " Android Mobile" appended. One with Android but not
        // Mobile gets " Mobile", and one with both is left as it is.
        if (!userAgent.contains("Android")) {
            userAgent += " Android Mobile";
        } else if (!userAgent.contains("Mobile")) {
            userAgent += " Mobile";
        }
        webSettings.setUserAgentString(userAgent);

        holder.webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });

        holder.webView.loadUrl(url);
    }

    @Override
    public int getItemCount() {
        // Must match the two cases handled in onBindViewHolder.
        return 2;
    }

    static class WebViewHolder extends RecyclerView.ViewHolder {
        WebView webView;

        public WebViewHolder(@NonNull View itemView) {
            super(itemView);
            webView = itemView.findViewById(R.id.webView);
        }
    }
}
