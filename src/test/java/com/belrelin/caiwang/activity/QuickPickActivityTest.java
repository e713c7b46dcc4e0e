/*
 * Opens QuickPickActivity with or without a lottery_type extra and checks both ways of filling its
 * list: random picks and hand picks from the ball grid. Rows are read back through their tvNumbers
 * text. The delete test checks that each row's button acts on the row's current position after the
 * list has shifted.
 */
package com.belrelin.caiwang.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrelin.caiwang.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class QuickPickActivityTest {

    /**
     * A null type sends no extra at all, as the home card does. Idling after setup finishes the
     * first bind before a test looks up holders.
     */
    private static QuickPickActivity open(String lotteryType) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QuickPickActivity.class);
        if (lotteryType != null) {
            intent.putExtra("lottery_type", lotteryType);
        }
        QuickPickActivity activity = Robolectric.buildActivity(QuickPickActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static String row(RecyclerView rv, int position) {
        return ((TextView) rv.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.tvNumbers))
                .getText().toString();
    }

    /** The home card starts it with no extras (pl5): random picks fill the list, delete removes that row. */
    @Test
    public void randomPicksFillTheListAndDeleteRemovesOne() {
        QuickPickActivity activity = open(null);
        assertTrue(((TextView) activity.findViewById(R.id.tvTitle)).getText().toString().contains("排列5"));
        for (int i = 0; i < 3; i++) {
            // All three clicks run before one idle, which flushes the list updates they queued
            // together.
            activity.findViewById(R.id.btnRandom).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView rv = activity.findViewById(R.id.rvSelectedNumbers);
        assertEquals(3, rv.getAdapter().getItemCount());
        String first = row(rv, 0);
        String third = row(rv, 2);
        // A pl5 pick is five single digits separated by single spaces. The row text doubles as the
        // failure message.
        assertTrue(first, first.matches("\\d( \\d){4}"));

        // Deleting the middle row of three leaves the first and third rows, which are now at
        // positions 0 and 1.
        rv.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.btnDelete).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, rv.getAdapter().getItemCount());
        assertEquals(first, row(rv, 0));
        assertEquals(third, row(rv, 1));
        // after the rebind, the new second row deletes itself, not a stale position
        rv.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.btnDelete).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, rv.getAdapter().getItemCount());
        assertEquals(first, row(rv, 0));
    }

    /** A hand pick is added only with exactly the type's count (ssq: 6 of 01-33); a 7th ball is refused. */
    @Test
    public void handPickNeedsTheTypesCount() {
        QuickPickActivity activity = open("ssq");
        RecyclerView balls = activity.findViewById(R.id.rvNumbers);
        RecyclerView picks = activity.findViewById(R.id.rvSelectedNumbers);
        // The ssq hand grid holds only the 33 red numbers, with positions 0-32 showing 01-33.
        assertEquals(33, balls.getAdapter().getItemCount());
        for (int i = 0; i < 5; i++) {
            balls.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.tvNumberBall).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // With five balls picked, add is refused and the list stays empty.
        activity.findViewById(R.id.btnAdd).performClick();
        assertEquals(0, picks.getAdapter().getItemCount());
        assertEquals("每注选6个号码", ShadowToast.getTextOfLatestToast());

        // Positions 5 and 6 are balls 06 and 07. The seventh is refused, so 01-06 stay selected
        // and add turns them into one zero-padded row.
        for (int i = 5; i < 7; i++) {
            balls.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.tvNumberBall).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("最多只能选6个", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.btnAdd).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, picks.getAdapter().getItemCount());
        assertEquals("01 02 03 04 05 06", row(picks, 0));
    }
}
