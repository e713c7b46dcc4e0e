/*
 * Lets the user pick numbers for one of seven lottery types and produces simulated draws by
 * shuffling. TYPE_CODES, TYPE_NAMES and TYPE_AREAS are parallel arrays indexed by the rules pager
 * page. selectType rebuilds the number grid from TYPE_AREAS and gives the draw list a fresh
 * adapter whenever a page is selected. onNumberClick undoes a selection that pushes an area past
 * its quota. simulateDraw checks the picks, shuffles each area's pool and prepends a LotteryDraw
 * whose result string follows LotteryDrawAdapter's format.
 */
package com.belrelin.caiwang.activity;

import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.belrelin.caiwang.R;
import com.belrelin.caiwang.adapter.LotteryDrawAdapter;
import com.belrelin.caiwang.adapter.LotteryRulesPagerAdapter;
import com.belrelin.caiwang.adapter.NumberAdapter;
import com.belrelin.caiwang.model.LotteryDraw;
import com.belrelin.caiwang.model.LotteryNumber;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * 模拟开奖：按彩种选号，模拟一次开奖，下方显示该彩种的规则
 * 彩种顺序与LotteryRulesPagerAdapter的页一致
 */
public class LotterySimulationActivity extends AppCompatActivity {

    /**
     * Header rows span all 10 columns, so a 0-9 digit position fills exactly one row and 01-35
     * fills three and a half.
     */
    private static final int SPAN_COUNT = 10;

    // 彩种：代码、名称、各位/区的[个数, 最小号, 最大号]；数字型彩票每位选1个0-9
    private static final String[] TYPE_CODES = {"pl3", "pl5", "qxc", "dlt", "fc3d", "ssq", "kl8"};
    /**
     * Index order must match TYPE_CODES, TYPE_AREAS and the pages of LotteryRulesPagerAdapter.
     */
    private static final String[] TYPE_NAMES = {"排列3", "排列5", "七星彩", "大乐透", "福彩3D", "双色球", "快乐8"};
    /**
     * Each area is {count, min, max}: {5, 1, 35} means pick 5 of 01-35. For kl8 the 10 is only the
     * pick limit; the draw takes KL8_DRAW_COUNT.
     */
    private static final int[][][] TYPE_AREAS = {
            digits(3), digits(5), digits(7),
            {{5, 1, 35}, {2, 1, 12}},
            digits(3),
            {{6, 1, 33}, {1, 1, 16}},
            {{10, 1, 80}},
    };
    // 快乐8开出20个号码，选1-10个
    private static final int KL8_DRAW_COUNT = 20;

    /**
     * digits(3) yields {{1,0,9},{1,0,9},{1,0,9}}, one digit per position.
     */
    private static int[][] digits(int positions) {
        int[][] areas = new int[positions][];
        for (int i = 0; i < positions; i++) {
            areas[i] = new int[]{1, 0, 9};
        }
        return areas;
    }

    private int typeIndex;
    private final List<LotteryNumber> numbers = new ArrayList<>();
    private NumberAdapter numberAdapter;
    private List<LotteryDraw> draws = new ArrayList<>();
    private LotteryDrawAdapter drawAdapter;
    private RecyclerView rvDraws;
    private final Random random = new Random();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lottery_simulation);

        ImageView ivBack = findViewById(R.id.ivBack);
        ivBack.setOnClickListener(v -> finish());

        RecyclerView rvNumbers = findViewById(R.id.rvNumbers);
        GridLayoutManager layoutManager = new GridLayoutManager(this, SPAN_COUNT);
        // 位/区标题占一整行
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return numbers.get(position).isSpecial() ? SPAN_COUNT : 1;
            }
        });
        rvNumbers.setLayoutManager(layoutManager);
        numberAdapter = new NumberAdapter(numbers);
        numberAdapter.setOnItemClickListener(this::onNumberClick);
        rvNumbers.setAdapter(numberAdapter);

        rvDraws = findViewById(R.id.rvDraws);
        rvDraws.setLayoutManager(new LinearLayoutManager(this));

        // 规则页即彩种选择，翻页时切换彩种
        ViewPager2 vpRules = findViewById(R.id.vpRules);
        vpRules.setAdapter(new LotteryRulesPagerAdapter(this));
        TabLayout tabTypes = findViewById(R.id.tabTypes);
        new TabLayoutMediator(tabTypes, vpRules, (tab, position) -> tab.setText(TYPE_NAMES[position])).attach();
        vpRules.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                // Both swiping and tapping a tab (through the mediator) land here, so every type
                // change goes through selectType.
                selectType(position);
            }
        });

        Button btnDraw = findViewById(R.id.btnDraw);
        btnDraw.setOnClickListener(v -> simulateDraw());

        // Must run after numberAdapter and rvDraws exist, because selectType uses both.
        selectType(0);
    }

    private void selectType(int index) {
        typeIndex = index;
        numbers.clear();
        int[][] areas = TYPE_AREAS[index];
        // Digit types are recognised by a first-area maximum of 9 or less; they get position
        // titles, while the others get front/back area titles with the area's count.
        boolean digitType = areas[0][2] <= 9;
        for (int a = 0; a < areas.length; a++) {
            String title = digitType ? getString(R.string.simulation_position, a + 1)
                    : getString(a == 0 ? R.string.simulation_front_area : R.string.simulation_back_area, areas[a][0]);
            // Headers carry the 1-based area number shared by that area's numbers; onNumberClick
            // subtracts 1 to index TYPE_AREAS.
            numbers.add(new LotteryNumber(title, true, a + 1));
            for (int n = areas[a][1]; n <= areas[a][2]; n++) {
                numbers.add(new LotteryNumber(format(n, digitType), false, a + 1));
            }
        }
        // The whole list was replaced, so a full refresh is needed.
        numberAdapter.notifyDataSetChanged();

        // A new list and adapter drop the previous type's history, so draw numbering restarts at
        // 1.
        draws = new ArrayList<>();
        drawAdapter = new LotteryDrawAdapter(this, draws, TYPE_CODES[index]);
        rvDraws.setAdapter(drawAdapter);
    }

    private static String format(int n, boolean digitType) {
        // Non-digit numbers are zero-padded (5 becomes "05"), which also makes the later string
        // sorts follow numeric order.
        return digitType ? String.valueOf(n) : String.format(Locale.ROOT, "%02d", n);
    }

    // 每位/区最多选规定个数
    private void onNumberClick(LotteryNumber number) {
        // The limit is the area's count, e.g. 10 for kl8 and 1 for each digit position.
        int max = TYPE_AREAS[typeIndex][number.getPosition() - 1][0];
        // The check uses >, so reaching the exact count is allowed. In the dlt front area, a sixth
        // pick gives a size of 6 > 5 and is switched back off.
        if (number.isSelected() && selected(number.getPosition()).size() > max) {
            number.toggleSelected();
            numberAdapter.notifyItemChanged(numbers.indexOf(number));
            Toast.makeText(this, getString(R.string.simulation_too_many, max), Toast.LENGTH_SHORT).show();
        }
    }

    private List<String> selected(int position) {
        List<String> out = new ArrayList<>();
        for (LotteryNumber n : numbers) {
            // Header items are skipped so they never count as picks.
            if (!n.isSpecial() && n.isSelected() && n.getPosition() == position) {
                out.add(n.getNumber());
            }
        }
        return out;
    }

    private void simulateDraw() {
        int[][] areas = TYPE_AREAS[typeIndex];
        String code = TYPE_CODES[typeIndex];
        boolean kl8 = "kl8".equals(code);
        // 检查选号是否完整（快乐8至少选1个）
        for (int a = 0; a < areas.length; a++) {
            int count = selected(a + 1).size();
            // kl8 needs at least one pick (onNumberClick caps it at 10); every other area needs
            // exactly its count.
            if (kl8 ? count == 0 : count != areas[a][0]) {
                Toast.makeText(this, R.string.simulation_pick_first, Toast.LENGTH_SHORT).show();
                return;
            }
        }
        boolean digitType = areas[0][2] <= 9;
        List<List<String>> drawn = new ArrayList<>();
        for (int a = 0; a < areas.length; a++) {
            List<String> pool = new ArrayList<>();
            for (int n = areas[a][1]; n <= areas[a][2]; n++) {
                pool.add(format(n, digitType));
            }
            Collections.shuffle(pool, random);
            // kl8 draws 20 of 80 whatever the pick count; other areas draw their count, e.g. 1 of
            // 0-9 for a digit position.
            List<String> area = new ArrayList<>(pool.subList(0, kl8 ? KL8_DRAW_COUNT : areas[a][0]));
            // Padding keeps string order numeric ("05" before "12"); single digits sort correctly
            // too.
            Collections.sort(area);
            drawn.add(area);
        }

        LotteryDraw draw = new LotteryDraw();
        draw.setType(code);
        // Number and total both derive from draws.size() + 1, so the third draw is numbered 3 and
        // its total reads 6; the total accumulates 2 per draw.
        draw.setDrawNum(getString(R.string.simulation_draw_num, draws.size() + 1));
        draw.setDrawTime(new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new Date()));
        // 模拟的投注金额：每次2元
        draw.setTotal(String.valueOf((draws.size() + 1) * 2));
        draw.setDrawResult(drawResult(code, drawn));
        // Newest first: inserting at 0 plus scrolling to 0 keeps the latest draw visible.
        draws.add(0, draw);
        drawAdapter.notifyItemInserted(0);
        rvDraws.scrollToPosition(0);
    }

    // 开奖结果的写法与LotteryDrawAdapter的解析一致：双色球"|"分隔蓝球，大乐透"+"分隔后区
    private static String drawResult(String code, List<List<String>> drawn) {
        if ("ssq".equals(code)) {
            // Example: "03,08,14,21,27,33|07", with the single back number after the bar.
            return String.join(",", drawn.get(0)) + "|" + drawn.get(1).get(0);
        }
        if ("dlt".equals(code)) {
            // Example: "02 09 15 23 31 + 04 11".
            return String.join(" ", drawn.get(0)) + " + " + String.join(" ", drawn.get(1));
        }
        // All other types join every area with spaces, e.g. pl3 gives "3 0 7".
        List<String> all = new ArrayList<>();
        for (List<String> area : drawn) {
            all.addAll(area);
        }
        return String.join(" ", all);
    }
}
