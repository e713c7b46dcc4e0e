package com.belrelin.caiwang.fragment;

import static com.belrelin.caiwang.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.belrelin.caiwang.R;
import com.belrelin.caiwang.TestSupport;
import com.belrelin.caiwang.activity.article.ArticleActivity;
import com.belrelin.caiwang.adapter.LotteryChartAdapter;
import com.belrelin.caiwang.model.Article;
import com.belrelin.caiwang.model.ChartListItem;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDateTime;
import java.util.List;

import stubs.Articles;
import stubs.BackendStub;

/**
 * The chart tab (job 13). MainActivity is not in the build on this branch, so ChartFragment is hosted
 * in a plain activity; MainActivity calls refresh() when the tab is chosen, as this test does.
 */
@RunWith(RobolectricTestRunner.class)
public class ChartFragmentTest {

    /** "cpmb" articles newest first under a divider per day; scrolling to the end loads the next page. */
    @Test
    public void listsChartArticlesWithDateDividersLoadsMoreAndRefreshes() throws Exception {
        BackendStub backend = TestSupport.backend();
        List<Articles.Article> charts = backend.articles.list(a -> a.lotteryType.equals("cpmb"));
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        ChartFragment fragment = new ChartFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        RecyclerView rv = fragment.requireView().findViewById(R.id.recyclerView);
        LotteryChartAdapter adapter = (LotteryChartAdapter) rv.getAdapter();
        waitUntil(() -> adapter.getArticles().size() == 10);

        long days = charts.subList(0, 10).stream().map(a -> a.createdAt.toLocalDate()).distinct().count();
        assertEquals(10 + days, adapter.getItemCount());
        assertEquals(ChartListItem.TYPE_DATE_DIVIDER, adapter.getItemViewType(0));
        for (int i = 0; i < 10; i++) {
            assertEquals(charts.get(i).id, adapter.getArticles().get(i).getId());
        }

        rv.scrollToPosition(adapter.getItemCount() - 1);
        waitUntil(() -> adapter.getArticles().size() == 20);
        rv.scrollToPosition(adapter.getItemCount() - 1);
        waitUntil(() -> adapter.getArticles().size() == charts.size());

        rv.scrollToPosition(1);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        rv.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(ArticleActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(String.valueOf(charts.get(0).id), intent.getStringExtra("articleId"));
        assertEquals(charts.get(0).title, new Gson().fromJson(intent.getStringExtra("article"), Article.class).getTitle());
        assertEquals("false", intent.getStringExtra("is_back_top_activity"));

        Articles.Article fresh = backend.articles.add(charts.get(0).authorId, "今日走势图", "<p>新图表</p>", "cpmb", LocalDateTime.now());
        fragment.refresh();
        waitUntil(() -> adapter.getArticles().get(0).getId() == fresh.id && adapter.getArticles().size() == 10);
    }
}
