/*
 * Drives MainActivity's home tab under Robolectric against a backend stub, checking the banners,
 * each category's draw cards, the article feeds, pull to refresh, sticky scrolling, the draw
 * history screen and the entry cards. setUp seeds extra pl5 articles once, clears login tokens,
 * resets the static lottery category and type, and builds a fresh activity whose "home" fragment
 * each test then drives. Expected values are read straight from the stub, and
 * TestSupport.waitUntil polls the views until they agree rather than asserting at once. The
 * helpers at the end walk view trees, find the shown feed, fake touches and call
 * SwipeRefreshLayout's listener directly.
 */
package com.belrelin.caiwang.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager2.widget.ViewPager2;

import com.belrelin.caiwang.LockableNestedScrollView;
import com.belrelin.caiwang.MainActivity;
import com.belrelin.caiwang.R;
import com.belrelin.caiwang.TestSupport;
import com.belrelin.caiwang.User;
import com.belrelin.caiwang.activity.DrawingRulesEditActivity;
import com.belrelin.caiwang.activity.LiveDrawActivity;
import com.belrelin.caiwang.activity.LotterySimulationActivity;
import com.belrelin.caiwang.activity.QuickPickActivity;
import com.belrelin.caiwang.activity.article.ArticleActivity;
import com.belrelin.caiwang.activity.auth.AuthActivity;
import com.belrelin.caiwang.activity.editor.EditorActivity;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import stubs.Articles;
import stubs.BackendStub;
import stubs.Banners;
import stubs.Lottery;
import stubs.Users;

/** The home tab (jobs 6 to 10), MainActivity's first tab. */
@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

    /**
     * The stub the tests read for expected banners, articles, users and draws, and change to alter
     * what the app receives next, including failNext to make one request fail.
     */
    private BackendStub backend;
    /**
     * Rebuilt in setUp for every test; restoredHomeKeepsItsCardsAndFeed replaces both with a
     * restored instance.
     */
    private MainActivity activity;
    private HomeFragment home;

    @Before
    public void setUp() throws Exception {
        backend = TestSupport.backend();
        // The guard keeps the extra author and articles from being added a second time when the
        // backend already holds them.
        if (backend.users.find("homefeed") == null) {
            // Older pl5 articles by one more author, so the pl5 feed has a second page.
            Users.Account author = backend.users.create("homefeed", "homefeed123", "首页作者", "homefeed@example.com");
            // Each article is a day older than the one before, from 30 days back (i = 0) to 37
            // days back (i = 7), so their order by date is fixed.
            for (int i = 0; i < 8; i++) {
                backend.articles.add(author.id, "排列5旧文" + i, "<p>旧文</p>", "pl5", LocalDateTime.now().minusDays(30 + i));
            }
        }
        User.setContext(RuntimeEnvironment.getApplication());
        // Clearing tokens makes every test start logged out, which the registration intent in
        // activityBannersOpenRegistrationOrTheirLink depends on.
        User.clearTokens();
        // The category and type are process-wide statics; a new process starts on 体彩/pl5.
        BaseFragment.setLottery_category("体彩");
        BaseFragment.setLottery_type("pl5");
        // setup() takes the activity through create, start and resume, so the home fragment is
        // attached and has a view when it is looked up by its "home" tag.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        home = (HomeFragment) activity.getSupportFragmentManager().findFragmentByTag("home");
    }

    /** Both banner lists show; tapping an ad records the click and opens its link; ads advance. */
    @Test
    public void bannersShowAndAnAdTapIsRecorded() throws Exception {
        // At least two ads are needed, since after a five-second idle the same card is expected to
        // open the second ad's link.
        List<Banners.Banner> ads = backend.banners.active("ad");
        Banners.Banner activityBanner = backend.banners.active("activity").get(0);
        TextView title = home.requireView().findViewById(R.id.activity_title);
        ViewGroup adDots = home.requireView().findViewById(R.id.ad_indicator_container);
        // The activity title and one indicator dot per ad together show that both banner lists
        // have been bound.
        TestSupport.waitUntil(() -> activityBanner.title.equals(title.getText().toString()) && adDots.getChildCount() == ads.size());
        assertEquals(activityBanner.activityType, text(home.requireView(), R.id.activity_tag));
        assertEquals(activityBanner.description, text(home.requireView(), R.id.activity_desc));

        View adCard = home.requireView().findViewById(R.id.ad_banner_card);
        // The count before the tap; the stub's count must rise by exactly one.
        int clicks = ads.get(0).clicks;
        adCard.performClick();
        assertView(ads.get(0).url, nextStarted());
        // The click is recorded through the backend, so the count is polled rather than read at
        // once.
        TestSupport.waitUntil(() -> ads.get(0).clicks == clicks + 1);

        // Five seconds of main looper time lets the ad carousel move on, so the same card now
        // opens ads.get(1).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        adCard.performClick();
        assertView(ads.get(1).url, nextStarted());
    }

    /** Logged out, the "注册" activity opens registration; another activity opens its link. */
    @Test
    public void activityBannersOpenRegistrationOrTheirLink() throws Exception {
        // The first active activity banner has to be the registration one for the first tap to
        // open AuthActivity.
        List<Banners.Banner> list = backend.banners.active("activity");
        TextView title = home.requireView().findViewById(R.id.activity_title);
        TestSupport.waitUntil(() -> list.get(0).title.equals(title.getText().toString()));
        View card = home.requireView().findViewById(R.id.activity_banner_card);

        card.performClick();
        Intent register = nextStarted();
        assertEquals(AuthActivity.class.getName(), register.getComponent().getClassName());
        // The extra must be present and true; the false default makes a missing extra fail.
        assertTrue(register.getBooleanExtra("show_register", false));

        // Five seconds later the carousel shows the second activity banner, whose tap opens its
        // own link as a view intent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(list.get(1).title, title.getText().toString());
        card.performClick();
        assertView(list.get(1).url, nextStarted());
    }

    /** Each category tab shows the newest draw of its three types, with a ball per number. */
    @Test
    public void bothCategoriesShowTheirThreeDrawCards() throws Exception {
        // Pairs of type code and shown name for the category selected in setUp.
        assertCards("pl5", "排列5", "qxc", "七星彩", "dlt", "大乐透");
        ((TabLayout) home.requireView().findViewById(R.id.categoryTabLayout)).getTabAt(1).select();
        // After tab 1 is selected, the cards helper waits until the three cards shown are that
        // category's.
        assertCards("fc3d", "福彩3d", "ssq", "双色球", "kl8", "快乐8");
    }

    /** Pulling down reloads the banners and the feeds. */
    @Test
    public void pullToRefreshReloadsBannersAndFeeds() throws Exception {
        ViewGroup adDots = home.requireView().findViewById(R.id.ad_indicator_container);
        RecyclerView feed = shownFeed();
        // Two dots, one per active ad, and a non-empty feed mark the first load as done before the
        // stub is changed.
        TestSupport.waitUntil(() -> adDots.getChildCount() == 2 && feed.getAdapter().getItemCount() > 0);
        Banners.Banner second = backend.banners.active("ad").get(1);
        // Dated now, so after the reload it is expected as the feed's first title.
        Articles.Article fresh = backend.articles.add(backend.users.find("homefeed").id, "排列5新文",
                "<p>新文</p>", "pl5", LocalDateTime.now());
        // With one active ad left, the reloaded indicator is expected to hold no dots at all, not
        // one.
        second.active = false;
        try {
            pull(home.requireView().findViewById(R.id.swipe_refresh_layout));
            TestSupport.waitUntil(() -> adDots.getChildCount() == 0 && fresh.title.equals(feedTitles(feed).get(0)));
        } finally {
            // Restored in finally so the stub is left as found even when the wait times out.
            second.active = true;
        }
    }

    /** Each feed lists its type's articles, loads the next page, and a row opens the article. */
    @Test
    public void feedsListTheirTypeAndOpenAnArticle() throws Exception {
        List<Articles.Article> pl5 = articles("pl5");
        // More than ten are required; the wait below passes only when the feed holds every one of
        // them, so any paging has to have run.
        assertTrue(pl5.size() > 10);
        RecyclerView feed = shownFeed();
        TestSupport.waitUntil(() -> feed.getAdapter().getItemCount() == pl5.size());
        assertEquals(titles(pl5), feedTitles(feed));

        // Position 1 rather than 0, so a row other than the first is shown to pass its own
        // article.
        View second = feed.getLayoutManager().findViewByPosition(1);
        second.performClick();
        Intent open = nextStarted();
        assertEquals(ArticleActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(String.valueOf(pl5.get(1).id), open.getStringExtra("articleId"));
        // The article travels both as an id string and as JSON, and both must carry the same id.
        assertEquals(pl5.get(1).id, JsonParser.parseString(open.getStringExtra("article")).getAsJsonObject().get("id").getAsInt());

        ((TabLayout) home.requireView().findViewById(R.id.categoryTabLayout)).getTabAt(1).select();
        // Two levels above the 双色球 card is the view whose lotteryTabLayout picks which game's feed
        // is shown.
        View welfare = (View) card("双色球").getParent().getParent();
        ((TabLayout) welfare.findViewById(R.id.lotteryTabLayout)).getTabAt(1).select();
        List<Articles.Article> ssq = articles("ssq");
        // shownFeedNow can be null while pages swap, so the wait checks it before reading titles.
        TestSupport.waitUntil(() -> shownFeedNow() != null && feedTitles(shownFeedNow()).equals(titles(ssq)));
    }

    /** Back on a category, the outer view drives the feed of the game last chosen there. */
    @Test
    public void aCategoryComesBackWithTheFeedChosenThere() throws Exception {
        TabLayout categories = home.requireView().findViewById(R.id.categoryTabLayout);
        categories.getTabAt(1).select();
        View welfare = (View) card("双色球").getParent().getParent();
        ((TabLayout) welfare.findViewById(R.id.lotteryTabLayout)).getTabAt(1).select();
        List<Articles.Article> ssq = articles("ssq");
        TestSupport.waitUntil(() -> shownFeedNow() != null && feedTitles(shownFeedNow()).equals(titles(ssq)));
        // Kept to compare by identity after the category is left and re-entered.
        RecyclerView ssqFeed = shownFeedNow();

        categories.getTabAt(0).select();
        // Leaving category 1 and coming back must not reset the game chosen there.
        categories.getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
        // The outer view keeps the list it hands drags to in a private childRecyclerView field,
        // read here by reflection.
        Field child = LockableNestedScrollView.class.getDeclaredField("childRecyclerView");
        child.setAccessible(true);
        // The same instance, not just equal rows: the outer view must be wired to the ssq feed,
        // not to pl5's.
        assertSame(ssqFeed, child.get(home.requireView().findViewById(R.id.home_nested_scroll_view)));
    }

    /** Restored after its process was ended, the home tab keeps its category's cards and feed. */
    @Test
    public void restoredHomeKeepsItsCardsAndFeed() throws Exception {
        Bundle saved = new Bundle();
        // A separate activity saves its state into the bundle and is destroyed, and a new one is
        // then set up from that bundle, as after the process ends.
        Robolectric.buildActivity(MainActivity.class).setup().saveInstanceState(saved).pause().stop().destroy();
        activity = Robolectric.buildActivity(MainActivity.class).setup(saved).get();
        // Looked up again, since the restored activity holds its own fragment instance.
        home = (HomeFragment) activity.getSupportFragmentManager().findFragmentByTag("home");
        assertCards("pl5", "排列5", "qxc", "七星彩", "dlt", "大乐透");
        List<Articles.Article> pl5 = articles("pl5");
        RecyclerView feed = shownFeed();
        TestSupport.waitUntil(() -> feed.getAdapter().getItemCount() == pl5.size());
        assertEquals(titles(pl5), feedTitles(feed));
    }

    /** A feed refresh that fails hides the loading indicator. */
    @Test
    public void aFailedRefreshHidesTheLoadingIndicator() throws Exception {
        RecyclerView feed = shownFeed();
        TestSupport.waitUntil(() -> feed.getAdapter().getItemCount() > 0);
        // A pattern matched against request paths; the wait below expects the stub to set the
        // field back to null once a matching request has failed.
        backend.failNext = Pattern.compile("api/articles/");
        pull(home.requireView().findViewById(R.id.swipe_refresh_layout));
        // Done when the failure has been used and every HomeArticleFragment that has a view shows
        // its customRefreshIndicator as GONE.
        TestSupport.waitUntil(() -> backend.failNext == null
                && fragments(HomeArticleFragment.class, f -> f.getView() != null
                        && f.requireView().findViewById(R.id.customRefreshIndicator).getVisibility() != View.GONE).isEmpty());
    }

    /** Locked at the top, a drag on the outer view scrolls the feed; the feed's top button unlocks it. */
    @Test
    public void stickyScrollHandsTheDragToTheFeed() throws Exception {
        RecyclerView feed = shownFeed();
        TestSupport.waitUntil(() -> feed.getAdapter().getItemCount() > 3);
        LockableNestedScrollView outer = home.requireView().findViewById(R.id.home_nested_scroll_view);
        // Scrolling by the full height of the outer child reaches its bottom, where the outer view
        // is expected to lock.
        outer.scrollTo(0, outer.getChildAt(0).getHeight());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(outer.isScrollingEnabled());

        int before = feed.computeVerticalScrollOffset();
        View header = home.requireView().findViewById(R.id.articlesTotalNumber);
        int[] at = new int[2];
        int[] origin = new int[2];
        header.getLocationOnScreen(at);
        outer.getLocationOnScreen(origin);
        // The centre of the articlesTotalNumber header measured from the outer view's top, so the
        // drag starts on the header in the outer view's own coordinates.
        float y = at[1] - origin[1] + header.getHeight() / 2f;
        // Dragging up 150 pixels on the locked outer view must scroll the feed instead.
        drag(outer, y, y - 150);
        assertTrue(feed.computeVerticalScrollOffset() > before);

        // The page whose view is shown is the one whose top button is pressed.
        HomeArticleFragment page = (HomeArticleFragment) fragments(HomeArticleFragment.class, f -> f.getView().isShown()).get(0);
        page.requireView().findViewById(R.id.fabScrollToTop).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(outer.isScrollingEnabled());
        int outerY = outer.getScrollY();
        drag(outer, 100, 250);
        // Once unlocked, a drag down from 100 to 250 moves the outer view back toward its top.
        assertTrue(outer.getScrollY() < outerY);
    }

    /** A card's history link opens its type's draws (paged, searched, filtered); back returns home. */
    @Test
    public void historyPagesFiltersAndSearches() throws Exception {
        // Row order is expected to follow this list, with row 0 as draws.get(0).
        List<Lottery.Draw> draws = backend.lottery.draws("pl5");
        // The card's tv_history link puts LotteryHistoryFragment into nav_host_fragment in place
        // of the home tab.
        find(card("排列5"), v -> v.getId() == R.id.tv_history).get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment history = activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        assertTrue(history instanceof LotteryHistoryFragment);
        View view = history.requireView();
        RecyclerView rows = view.findViewById(R.id.recyclerViewHistory);
        // The first page holds ten rows.
        TestSupport.waitUntil(() -> rows.getAdapter().getItemCount() == 10);
        assertEquals("第" + draws.get(0).drawNum() + "期", rowDrawNum(rows, 0));
        // The next paged request will fail; scrolling to row 9 is what asks for it.
        backend.failNext = Pattern.compile("lottery-api/api/data/paginated/");
        rows.scrollToPosition(9);
        View more = view.findViewById(R.id.loadMoreProgressBar);
        // Done when the failure has been used and the load-more spinner is hidden again.
        TestSupport.waitUntil(() -> backend.failNext == null && !more.isShown());
        // The list leaves its end first, so the later scroll to row 9 counts as reaching the end
        // again.
        rows.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();
        rows.scrollToPosition(9); // back at the end, the failed page is asked for again
        // Twenty rows mean the second page of ten has been added after the first, with
        // draws.get(10) at row 10.
        TestSupport.waitUntil(() -> rows.getAdapter().getItemCount() == 20);
        assertEquals("第" + draws.get(10).drawNum() + "期", rowDrawNum(rows, 10));

        EditText number = view.findViewById(R.id.etSearchNumber);
        Lottery.Draw wanted = draws.get(3);
        // The search box takes the numbers without spaces, e.g. a result of "1 2 3" is typed as
        // "123".
        number.setText(wanted.drawResult().replace(" ", ""));
        tapSearch(number);
        TestSupport.waitUntil(() -> rows.getAdapter().getItemCount() > 0 && rows.isShown());
        List<String> found = new ArrayList<>();
        // The matching draw need not come first, so every row is collected before checking.
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            found.add(rowDrawNum(rows, i));
        }
        assertTrue(found.contains("第" + wanted.drawNum() + "期"));

        // A number matching no draw is expected to show the empty view with 暂无开奖记录.
        number.setText("1234567");
        tapSearch(number);
        TextView empty = view.findViewById(R.id.tvEmptyView);
        TestSupport.waitUntil(empty::isShown);
        assertEquals("暂无开奖记录", empty.getText().toString());

        ((Spinner) view.findViewById(R.id.spinnerSearchDate)).setSelection(1);
        // Date filter option 1 is expected to give eight rows, the last being draws.get(7).
        TestSupport.waitUntil(() -> rows.isShown() && rows.getAdapter().getItemCount() == 8);
        assertEquals("第" + draws.get(7).drawNum() + "期", rowDrawNum(rows, 7));

        View navigation = activity.findViewById(R.id.bottom_navigation);
        // The bottom navigation is hidden while history shows; back must bring it and the home tab
        // back.
        assertFalse(navigation.isShown());
        view.findViewById(R.id.ivBack).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.requireView().isShown());
        assertTrue(navigation.isShown());
    }

    /** Each entry card opens its screen; drawing rules asks for the type first. */
    @Test
    public void entryCardsOpenTheirScreens() throws Exception {
        View root = home.requireView();
        // Each of these entry cards starts its activity at once, with no dialog in between.
        root.findViewById(R.id.post_article_entry).performClick();
        assertEquals(EditorActivity.class.getName(), nextStarted().getComponent().getClassName());
        root.findViewById(R.id.live_draw_entry).performClick();
        assertEquals(LiveDrawActivity.class.getName(), nextStarted().getComponent().getClassName());
        root.findViewById(R.id.cardQuickPick).performClick();
        assertEquals(QuickPickActivity.class.getName(), nextStarted().getComponent().getClassName());
        root.findViewById(R.id.lottery_simulation_entry).performClick();
        assertEquals(LotterySimulationActivity.class.getName(), nextStarted().getComponent().getClassName());

        root.findViewById(R.id.drawing_rules_entry).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Drawing rules only shows a dialog; nothing starts until a type is chosen.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // btnSsq passes the name 双色球, not the code ssq, as lottery_type, and closes the dialog.
        dialog.findViewById(R.id.btnSsq).performClick();
        Intent rules = nextStarted();
        assertEquals(DrawingRulesEditActivity.class.getName(), rules.getComponent().getClassName());
        assertEquals("双色球", rules.getStringExtra("lottery_type"));
        assertFalse(dialog.isShowing());
    }

    /** The live draw screen shows its two pages. */
    @Test
    public void liveDrawShowsItsTwoPages() {
        LiveDrawActivity live = Robolectric.buildActivity(LiveDrawActivity.class).setup().get();
        ViewPager2 pager = live.findViewById(R.id.liveDrawViewPager);
        assertEquals(2, pager.getAdapter().getItemCount());
        List<String> urls = new ArrayList<>();
        for (int page = 0; page < 2; page++) {
            // Without smooth scrolling and with an idle after it, the page's WebView is attached
            // and shown before it is searched for.
            pager.setCurrentItem(page, false);
            shadowOf(Looper.getMainLooper()).idle();
            WebView web = (WebView) find(pager, v -> v instanceof WebView && v.isShown()).get(0);
            // The shadow records the last URL loaded into the shown WebView.
            urls.add(shadowOf(web).getLastLoadedUrl());
        }
        // Compared as a list, so the page order matters as well as the two URLs.
        assertEquals(List.of("https://m.lottery.gov.cn/kjzb/", "https://www.cwl.gov.cn/ygkj/kjzb/"), urls);
    }

    // ---- helpers ----

    private void assertCards(String... typeAndName) throws InterruptedException {
        // i steps through (code, name) pairs; in the first call index 2 is qxc and index 3 its
        // name 七星彩.
        for (int i = 0; i < typeAndName.length; i += 2) {
            Lottery.Draw newest = backend.lottery.draws(typeAndName[i]).get(0);
            View card = card(typeAndName[i + 1]);
            // The issue text is the draw number followed by 期.
            assertEquals(newest.drawNum() + "期", text(card, R.id.tv_issue_number));
            // Only the start is checked, so the date may be followed by more text.
            assertTrue(text(card, R.id.tv_date).startsWith(newest.date().toString()));
            List<String> balls = new ArrayList<>();
            // Every TextView under ll_numbers_container is one ball, in layout order.
            for (View ball : find(card.findViewById(R.id.ll_numbers_container), v -> v instanceof TextView)) {
                balls.add(((TextView) ball).getText().toString());
            }
            // The result splits on each single space or comma, one piece per ball; e.g. "1,2 3"
            // gives 1, 2 and 3.
            assertEquals(List.of(newest.drawResult().split("[ ,]")), balls);
        }
    }

    /** The shown draw card of a game, once the three cards of its category are in. */
    private View card(String name) throws InterruptedException {
        List<View> cards = new ArrayList<>();
        TestSupport.waitUntil(() -> {
            cards.clear();
            // A tv_game_type label counts only if shown, its fourth ancestor is
            // ll_lottery_results_and_articles, and that container holds exactly three children, so
            // all three cards of the category are in.
            cards.addAll(find(home.requireView(), v -> v.getId() == R.id.tv_game_type && v.isShown()
                    && ((View) v.getParent().getParent().getParent().getParent()).getId() == R.id.ll_lottery_results_and_articles
                    && ((ViewGroup) v.getParent().getParent().getParent().getParent()).getChildCount() == 3
                    && name.equals(((TextView) v).getText().toString())));
            // Each poll clears the list and searches again, so matches from an earlier pass never
            // linger.
            return !cards.isEmpty();
        });
        // The card is the label's third ancestor, one level below the results container.
        return (View) cards.get(0).getParent().getParent().getParent();
    }

    private RecyclerView shownFeed() throws InterruptedException {
        TestSupport.waitUntil(() -> shownFeedNow() != null);
        // Looked up again because the lambda in the wait cannot hand its result out.
        return shownFeedNow();
    }

    /** The feed on screen, or null. */
    private RecyclerView shownFeedNow() {
        // The view is checked for null first, since a page not yet created or already destroyed
        // has none.
        List<Fragment> shown = fragments(HomeArticleFragment.class, f -> f.getView() != null && f.getView().isShown());
        return shown.isEmpty() ? null : shown.get(0).requireView().findViewById(R.id.homeArticlesRecyclerView);
    }

    private List<Fragment> fragments(Class<?> type, Predicate<Fragment> filter) {
        List<Fragment> out = new ArrayList<>();
        // Only the activity manager's own fragments are visited, not those in any fragment's child
        // manager.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && filter.test(f)) {
                out.add(f);
            }
        }
        return out;
    }

    private List<Articles.Article> articles(String type) {
        // Feed tests compare the feed against this list in the order the stub returns it.
        return backend.articles.list(a -> a.lotteryType.equals(type));
    }

    private static List<String> titles(List<Articles.Article> list) {
        List<String> out = new ArrayList<>();
        list.forEach(a -> out.add(a.title));
        return out;
    }

    /** The titles of all the feed's rows, binding each in turn. */
    private static List<String> feedTitles(RecyclerView feed) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < feed.getAdapter().getItemCount(); i++) {
            // RecyclerView binds only rows near its visible window, so each position is scrolled
            // to and the looper idled before its row is read; a row still without a view yields
            // null.
            feed.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idle();
            View row = feed.getLayoutManager().findViewByPosition(i);
            out.add(row == null ? null : text(row, R.id.title));
        }
        // Scrolled back to the top so later taps and position lookups start from row 0.
        feed.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();
        return out;
    }

    private static String rowDrawNum(RecyclerView rows, int position) {
        // Scrolled to and idled first so the row at that position is bound before it is read.
        rows.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return text(rows.getLayoutManager().findViewByPosition(position), R.id.tvDrawNum);
    }

    /** A tap on the search box's search icon (its end drawable). */
    private static void tapSearch(EditText box) {
        long now = SystemClock.uptimeMillis();
        // One pixel inside the right edge at half height lands on the end drawable; only an up
        // event is sent, with no down before it.
        MotionEvent up = MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, box.getWidth() - 1, box.getHeight() / 2f, 0);
        box.dispatchTouchEvent(up);
        // Returned to the pool it came from through obtain.
        up.recycle();
    }

    /**
     * A pull to refresh: the layout calls its listener when its release animation ends, and that
     * animation doesn't run under Robolectric (nothing draws), so the listener it holds is called.
     */
    private static void pull(SwipeRefreshLayout layout) throws Exception {
        // The private field's name is read by reflection, so the pull depends on
        // SwipeRefreshLayout keeping it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    private static void drag(View view, float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, fromY, 0));
        for (int i = 1; i <= 5; i++) {
            // Five evenly spaced moves 10 ms apart between down and up at 300 ms; e.g. from 300 to
            // 150 the moves land at 270, 240, 210, 180 and 150.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10L, MotionEvent.ACTION_MOVE, x, fromY + (toY - fromY) * i / 5, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, x, toY, 0));
        // Runs whatever the gesture posted before the caller checks scroll state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent nextStarted() {
        // The activity is checked first, then the application for starts made through its context;
        // each call takes the intent it returns off the queue.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        if (intent == null) {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        return intent;
    }

    private static void assertView(String url, Intent intent) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // Compared as parsed Uris, so the intent data must equal the banner link.
        assertEquals(Uri.parse(url), intent.getData());
    }

    private static String text(View root, int id) {
        // Fails with a ClassCastException if the id names a view that is not a TextView.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> List<T> find(View root, Predicate<View> filter) {
        // Depth first with the parent before its children, so matches come in layout order and the
        // root itself may match; the cast is unchecked, so T must fit every view the filter
        // accepts.
        List<T> out = new ArrayList<>();
        if (filter.test(root)) {
            out.add((T) root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                out.addAll(find(((ViewGroup) root).getChildAt(i), filter));
            }
        }
        return out;
    }
}
