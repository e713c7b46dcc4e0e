package com.belrelin.caiwang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

/** The program's start, its four tabs and the double back to leave. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String[] TAGS = {"home", "chart", "hall", "my"};
    private static final int[] TABS = {R.id.navigation_home, R.id.navigation_chart, R.id.navigation_hall, R.id.navigation_my};

    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.backend();
        User.setContext(RuntimeEnvironment.getApplication());
        User.clearTokens();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle(); // the tab listener is set in a posted task
    }

    /** It starts on the home tab; each tab then shows its own screen and hides the others. */
    @Test
    public void startsOnHomeAndEachTabShowsItsScreen() {
        assertShown("home");
        BottomNavigationView nav = activity.findViewById(R.id.bottom_navigation);
        for (int i = TABS.length - 1; i >= 0; i--) {
            nav.setSelectedItemId(TABS[i]);
            shadowOf(Looper.getMainLooper()).idle();
            assertShown(TAGS[i]);
        }
    }

    /** Recreated (after a rotation, say), it keeps the four restored screens and adds none. */
    @Test
    public void recreatedItKeepsOneScreenPerTab() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        long screens = activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> Arrays.asList(TAGS).contains(f.getTag())).count();
        assertEquals(TAGS.length, screens);
        assertShown("home");
    }

    /** A first back only warns; a second within 2 s finishes, one after 2 s warns again. */
    @Test
    public void backTwiceWithinTwoSecondsFinishes() {
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals("再按一次返回键退出", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2001));
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(activity.isFinishing());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }

    private void assertShown(String tag) {
        for (String t : TAGS) {
            Fragment f = activity.getSupportFragmentManager().findFragmentByTag(t);
            assertEquals(t, t.equals(tag), !f.isHidden() && f.requireView().isShown());
        }
    }
}
