/*
 * Builds lottery entries for the type in the "lottery_type" extra, defaulting to pl5. The
 * generator supplies the selectable numbers, the grid width and the display name. getPickCount
 * fixes how many numbers one entry holds, and that count drives both the ball adapter's selection
 * cap and the add check. Manual picks from NumberBallAdapter and random picks from randomPick both
 * go through addPick into picks, which SelectedNumbersAdapter shows; deleting removes an entry by
 * position.
 */
package com.belrelin.caiwang.activity;

import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrelin.caiwang.R;
import com.belrelin.caiwang.adapter.NumberBallAdapter;
import com.belrelin.caiwang.adapter.SelectedNumbersAdapter;
import com.belrelin.caiwang.model.LotteryNumberGenerator;
import com.belrelin.caiwang.model.SelectedNumbers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * 机选号码：按彩种显示可选号码，手选或随机选出一注，已选的注数可删除
 */
public class QuickPickActivity extends AppCompatActivity {

    private LotteryNumberGenerator generator;
    private String lotteryType;
    private int pickCount;
    private final List<String> numbers = new ArrayList<>();
    private final List<SelectedNumbers> picks = new ArrayList<>();
    private final Random random = new Random();

    private NumberBallAdapter numberBallAdapter;
    private SelectedNumbersAdapter selectedNumbersAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quick_pick);

        lotteryType = getIntent().getStringExtra("lottery_type");
        if (lotteryType == null) {
            lotteryType = "pl5";
        }
        generator = LotteryNumberGenerator.getGenerator(lotteryType);
        pickCount = getPickCount(lotteryType);

        ImageView ivBack = findViewById(R.id.ivBack);
        ivBack.setOnClickListener(v -> finish());
        TextView tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText(getString(R.string.quick_pick_title, generator.getLotteryTypeName()));
        TextView tvHint = findViewById(R.id.tvHint);
        tvHint.setText(getString(R.string.quick_pick_hint, pickCount));

        // 可选号码
        boolean twoDigits = generator.generateNumbers().size() > 10;
        // Lists longer than ten numbers are zero-padded, so 7 becomes "07"; shorter lists show
        // bare digits.
        for (int n : generator.generateNumbers()) {
            numbers.add(twoDigits ? String.format("%02d", n) : String.valueOf(n));
        }
        RecyclerView rvNumbers = findViewById(R.id.rvNumbers);
        rvNumbers.setLayoutManager(new GridLayoutManager(this, generator.getColumnsPerRow()));
        numberBallAdapter = new NumberBallAdapter(this, numbers);
        numberBallAdapter.setMaxSelect(pickCount);
        rvNumbers.setAdapter(numberBallAdapter);

        // 已选的注
        RecyclerView rvSelected = findViewById(R.id.rvSelectedNumbers);
        rvSelected.setLayoutManager(new LinearLayoutManager(this));
        selectedNumbersAdapter = new SelectedNumbersAdapter(picks);
        selectedNumbersAdapter.setOnDeleteClickListener(position -> {
            picks.remove(position);
            // A full refresh is used so the rows after the removed one are rebound at their new
            // positions.
            selectedNumbersAdapter.notifyDataSetChanged();
        });
        rvSelected.setAdapter(selectedNumbersAdapter);

        Button btnRandom = findViewById(R.id.btnRandom);
        btnRandom.setOnClickListener(v -> addPick(randomPick()));

        Button btnAdd = findViewById(R.id.btnAdd);
        btnAdd.setOnClickListener(v -> {
            List<String> selected = numberBallAdapter.getSelectedNumbers();
            // The same hint string doubles as the error message, so it states the required count.
            if (selected.size() != pickCount) {
                Toast.makeText(this, getString(R.string.quick_pick_hint, pickCount), Toast.LENGTH_SHORT).show();
                return;
            }
            // The entry stores a copy rather than the list the adapter returned, and the adapter's
            // selection is then reset.
            addPick(new ArrayList<>(selected));
            numberBallAdapter.setSelectedNumbers(null);
        });
    }

    // 每注的号码个数
    private static int getPickCount(String lotteryType) {
        // After lowercasing, either the code or the Chinese name matches, so "FC3D" and "福彩3D"
        // both give 3; everything else, pl3 and dlt included, gets 5.
        switch (lotteryType.toLowerCase()) {
            case "ssq":
            case "双色球":
                return 6;
            case "qxc":
            case "七星彩":
                return 7;
            case "fc3d":
            case "福彩3d":
                return 3;
            case "kl8":
            case "快乐8":
                return 10;
            default:
                return 5;
        }
    }

    // 随机一注：0-9的数字型彩票按位可重复，其余不重复并排序
    private List<String> randomPick() {
        List<String> pick = new ArrayList<>();
        // Lists of ten or fewer are treated as digit types and drawn with repetition in position
        // order, e.g. "3", "3", "8", "1", "0".
        if (numbers.size() <= 10) {
            for (int i = 0; i < pickCount; i++) {
                pick.add(numbers.get(random.nextInt(numbers.size())));
            }
            return pick;
        }
        // Otherwise the first pickCount of a shuffled copy are taken, so pickCount must not exceed
        // the list size or subList throws; the string sort follows numeric order thanks to the
        // padding.
        List<String> pool = new ArrayList<>(numbers);
        Collections.shuffle(pool, random);
        pick.addAll(pool.subList(0, pickCount));
        Collections.sort(pick);
        return pick;
    }

    private void addPick(List<String> pick) {
        // Each entry is tagged with the generator's display name for its row.
        picks.add(new SelectedNumbers(pick, generator.getLotteryTypeName()));
        selectedNumbersAdapter.notifyItemInserted(picks.size() - 1);
    }
}
