/*
 * Drives LotterySimulationActivity under Robolectric by tapping grid cells and the draw button,
 * then reading adapter counts, the latest toast and the drawn row's ball views. Clicks that post
 * work to the main looper are followed by idle(), so adapter updates land before assertions read
 * them. In the second test, moving the rules pager is what switches the lottery type.
 */
package com.belrelin.caiwang.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.belrelin.caiwang.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LotterySimulationActivityTest {

    /**
     * Runs every task queued on the main looper, so notifications, layouts and toasts posted by a
     * click are applied before the next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * findViewHolderForAdapterPosition returns null for a row that is not laid out, so only
     * on-screen positions can be tapped.
     */
    private static void tap(RecyclerView rv, int position) {
        rv.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    private static String rulesText(ViewPager2 pager) {
        // ViewPager2 keeps its pages in an inner RecyclerView at child 0, and the visible page is
        // the holder at getCurrentItem().
        RecyclerView inner = (RecyclerView) pager.getChildAt(0);
        return ((TextView) inner.findViewHolderForAdapterPosition(pager.getCurrentItem())
                .itemView.findViewById(R.id.tvRules)).getText().toString();
    }

    /** Home's simulation card (no extras): pick a digit per position, draw, see the draw and the rules. */
    @Test
    public void picksDrawAndShowsTheRules() {
        LotterySimulationActivity activity = Robolectric.buildActivity(LotterySimulationActivity.class).setup().get();
        idle();
        RecyclerView numbers = activity.findViewById(R.id.rvNumbers);
        RecyclerView draws = activity.findViewById(R.id.rvDraws);
        ViewPager2 rules = activity.findViewById(R.id.vpRules);
        // 排列3: a header and ten digits per position
        assertEquals(33, numbers.getAdapter().getItemCount());
        assertTrue(rulesText(rules).contains("000到999"));

        // Drawing before any pick is refused at once: the toast is read without idling, and no
        // draw row is added.
        activity.findViewById(R.id.btnDraw).performClick();
        assertEquals("请先选好号码", ShadowToast.getTextOfLatestToast());
        assertEquals(0, draws.getAdapter().getItemCount());

        // Each position is a header followed by digits 0-9, so position one spans 0-10, two spans
        // 11-21 and three spans 22-32; 2, 14 and 26 are therefore digits 1, 2 and 3.
        tap(numbers, 2);   // 1st position: 1
        tap(numbers, 3);   // a second digit in the same position is refused
        assertEquals("最多只能选1个", ShadowToast.getTextOfLatestToast());
        tap(numbers, 14);  // 2nd position: 2
        tap(numbers, 26);  // 3rd position: 3
        activity.findViewById(R.id.btnDraw).performClick();
        idle();
        assertEquals(1, draws.getAdapter().getItemCount());
        ViewGroup balls = draws.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.layoutBalls);
        assertEquals(3, balls.getChildCount());
    }

    /** Switching the type (双色球) resets the grid to its areas, draws with a blue ball and shows its rules. */
    @Test
    public void anotherTypeHasItsOwnAreasDrawAndRules() {
        LotterySimulationActivity activity = Robolectric.buildActivity(LotterySimulationActivity.class).setup().get();
        idle();
        ViewPager2 rules = activity.findViewById(R.id.vpRules);
        // Page 5 of the rules pager also changes the grid and the draw type below.
        rules.setCurrentItem(5, false);
        idle();
        assertTrue(rulesText(rules).contains("红球"));
        RecyclerView numbers = activity.findViewById(R.id.rvNumbers);
        // Red header at 0, reds 01-33 at 1-33, blue header at 34 and blues from 35, so 35 is blue
        // 01.
        assertEquals(1 + 33 + 1 + 16, numbers.getAdapter().getItemCount());
        for (int i = 1; i <= 6; i++) {
            tap(numbers, i);
        }
        tap(numbers, 35);  // blue 01
        activity.findViewById(R.id.btnDraw).performClick();
        idle();
        RecyclerView draws = activity.findViewById(R.id.rvDraws);
        ViewGroup balls = draws.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.layoutBalls);
        // six red, the separator, one blue
        assertEquals(8, balls.getChildCount());
        // Reds occupy indexes 0-5, so index 6 is the separator text and the blue ball sits at
        // index 7.
        assertEquals(" | ", ((TextView) balls.getChildAt(6)).getText().toString());
    }
}
