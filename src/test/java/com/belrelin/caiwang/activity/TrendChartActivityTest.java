/*
 * Checks that TrendChartActivity lists per-number counts for a type's areas and hides the back
 * area when a type has none. Expected values are computed from the same backend draw history the
 * screen loads. Loading is asynchronous, so each test waits for adapter counts before reading
 * rows.
 */
package com.belrelin.caiwang.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrelin.caiwang.R;
import com.belrelin.caiwang.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import stubs.BackendStub;
import stubs.Lottery;

@RunWith(RobolectricTestRunner.class)
public class TrendChartActivityTest {

    private BackendStub backend;

    @Before
    public void setUp() throws Exception {
        // The test reads this backend's draws to work out the counts the screen should show.
        backend = TestSupport.backend();
    }

    private static TrendChartActivity open(String type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TrendChartActivity.class)
                .putExtra("lottery_type", type);
        return Robolectric.buildActivity(TrendChartActivity.class, intent).setup().get();
    }

    private static String text(RecyclerView rv, int position, int id) {
        return ((TextView) rv.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    /** The editor's trend tool (dlt): front and back areas list counts computed from the last 100 draws. */
    @Test
    public void listsFrequenciesOfBothAreas() throws Exception {
        TrendChartActivity activity = open("dlt");
        RecyclerView front = activity.findViewById(R.id.rvFrontArea);
        RecyclerView back = activity.findViewById(R.id.rvBackArea);
        // dlt must list 35 front and 12 back numbers. The second wait covers the gap between the
        // count changing and row 0 being laid out.
        TestSupport.waitUntil(() -> front.getAdapter().getItemCount() == 35 && back.getAdapter().getItemCount() == 12);
        TestSupport.waitUntil(() -> front.findViewHolderForAdapterPosition(0) != null);

        // The expected count is every 1 among the front numbers of the first 100 draws in the
        // backend's list.
        List<Lottery.Draw> last100 = backend.lottery.draws("dlt").subList(0, 100);
        int count = 0;
        for (Lottery.Draw d : last100) {
            for (int n : d.front()) {
                count += n == 1 ? 1 : 0;
            }
        }
        assertEquals("01", text(front, 0, R.id.tvNumber));
        assertEquals("出现" + count + "次", text(front, 0, R.id.tvCount));
        // With 100 draws, the percentage equals the count: 17 hits give 17.00%. Locale.ROOT keeps
        // the decimal point a dot.
        assertEquals(String.format(java.util.Locale.ROOT, "频率%.2f%%", count * 1.0), text(front, 0, R.id.tvFrequency));
        assertEquals(View.VISIBLE, back.getVisibility());
    }

    /** A type without a back area (pl5) hides that list. */
    @Test
    public void typeWithoutBackAreaHidesIt() throws Exception {
        TrendChartActivity activity = open("pl5");
        RecyclerView front = activity.findViewById(R.id.rvFrontArea);
        // pl5 has ten front rows, and neither the back list nor its title is shown.
        TestSupport.waitUntil(() -> front.getAdapter().getItemCount() == 10);
        assertEquals(View.GONE, activity.findViewById(R.id.rvBackArea).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.tvBackTitle).getVisibility());
    }
}
