/*
 * Tests the chart tab hosted by MainActivity: seeded "cpmb" articles from BackendStub are listed
 * newest first, with a date divider before each day, so the adapter's item count is articles plus
 * distinct days. Reselecting the tab reloads from the first page, and scrolling to the last item
 * loads the next page of ten. Expected orders and counts come from the backend's own list, and the
 * test ends by opening a row and checking the started intent.
 */
package com.belrelin.caiwang.fragment;

import static com.belrelin.caiwang.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.belrelin.caiwang.MainActivity;
import com.belrelin.caiwang.R;
import com.belrelin.caiwang.TestSupport;
import com.belrelin.caiwang.activity.article.ArticleActivity;
import com.belrelin.caiwang.adapter.LotteryChartAdapter;
import com.belrelin.caiwang.model.Article;
import com.belrelin.caiwang.model.ChartListItem;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.LocalDateTime;
import java.util.List;

import stubs.Articles;
import stubs.BackendStub;

/**
 * The chart tab (job 13), MainActivity's navigation_chart. Native graphics give the rows their real
 * heights, so the list is longer than the screen and scrolls.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChartFragmentTest {

    /** "cpmb" articles newest first under a divider per day; choosing the tab reloads; scrolling to the end loads the next page; a row opens the article. */
    @Test
    public void listsChartArticlesWithDateDividersRefreshesAndLoadsMore() throws Exception {
        BackendStub backend = TestSupport.backend();
        // The assertions below expect this list in the same newest-first order the adapter shows.
        List<Articles.Article> charts = backend.articles.list(a -> a.lotteryType.equals("cpmb"));
        MainActivity host = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The tab listener is set in a posted task, so setSelectedItemId further down would
        // otherwise have no effect.
        shadowOf(Looper.getMainLooper()).idle(); // the tab listener is set in a posted task
        // The fragment tagged "chart" already has its view before the tab is chosen; requireView
        // throws if it does not.
        RecyclerView rv = host.getSupportFragmentManager().findFragmentByTag("chart").requireView().findViewById(R.id.recyclerView);
        LotteryChartAdapter adapter = (LotteryChartAdapter) rv.getAdapter();
        // The first page holds ten articles.
        waitUntil(() -> adapter.getArticles().size() == 10);

        // Expected rows: e.g. ten articles spread over three days give 13 items, with a divider at
        // position 0.
        long days = charts.subList(0, 10).stream().map(a -> a.createdAt.toLocalDate()).distinct().count();
        assertEquals(10 + days, adapter.getItemCount());
        assertEquals(ChartListItem.TYPE_DATE_DIVIDER, adapter.getItemViewType(0));
        for (int i = 0; i < 10; i++) {
            assertEquals(charts.get(i).id, adapter.getArticles().get(i).getId());
        }

        Articles.Article fresh = backend.articles.add(charts.get(0).authorId, "今日走势图", "<p>新图表</p>", "cpmb", LocalDateTime.now());
        // Page 2 then starts on the day that page 1 ends with: that day keeps its one divider.
        backend.articles.add(charts.get(0).authorId, "同日走势图", "<p>同日</p>", "cpmb", charts.get(8).createdAt.minusNanos(1));
        ((BottomNavigationView) host.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.navigation_chart);
        waitUntil(() -> adapter.getArticles().get(0).getId() == fresh.id);

        // Scrolling to the last item loads page 2; the second scroll loads until all seeded
        // articles plus the two added ones are listed.
        rv.scrollToPosition(adapter.getItemCount() - 1);
        waitUntil(() -> adapter.getArticles().size() == 20);
        rv.scrollToPosition(adapter.getItemCount() - 1);
        waitUntil(() -> adapter.getArticles().size() == charts.size() + 2);
        List<Articles.Article> all = backend.articles.list(a -> a.lotteryType.equals("cpmb"));
        // The count equals articles plus distinct days only if the day that spans pages 1 and 2
        // keeps a single divider.
        assertEquals(all.size() + all.stream().map(a -> a.createdAt.toLocalDate()).distinct().count(), adapter.getItemCount());

        // Position 0 is today's divider, so position 1 is fresh.
        rv.scrollToPosition(1);
        shadowOf(Looper.getMainLooper()).idle();
        rv.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(ArticleActivity.class.getName(), intent.getComponent().getClassName());
        // Both the id and the flag are passed as strings, and the whole article is passed as JSON.
        assertEquals(String.valueOf(fresh.id), intent.getStringExtra("articleId"));
        assertEquals(fresh.title, new Gson().fromJson(intent.getStringExtra("article"), Article.class).getTitle());
        assertEquals("false", intent.getStringExtra("is_back_top_activity"));
    }
}
