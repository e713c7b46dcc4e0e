/*
 * Supplies seven fixed pages of lottery rule text to a RecyclerView, one page per lottery type.
 * Each page inflates the same layout, which holds a single TextView. On bind, the page position
 * picks one of the seven string arrays declared at the end of the class, and that array's entries
 * are joined with blank lines between them. The item count and the position switch must agree, so
 * adding or reordering a lottery means changing both, along with its array.
 */
package com.belrelin.caiwang.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belrelin.caiwang.R;

public class LotteryRulesPagerAdapter extends RecyclerView.Adapter<LotteryRulesPagerAdapter.RuleViewHolder> {

    /**
     * Used only to get a LayoutInflater for new pages.
     */
    private final Context context;

    public LotteryRulesPagerAdapter(Context context) {
        this.context = context;
    }

    @NonNull
    @Override
    public RuleViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the item view itself; passing the
        // parent still lets the layout's root layout parameters apply.
        View view = LayoutInflater.from(context).inflate(R.layout.item_lottery_rules, parent, false);
        return new RuleViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RuleViewHolder holder, int position) {
        // A fresh builder on every bind means a recycled holder never keeps text from the page it
        // showed before.
        StringBuilder rulesBuilder = new StringBuilder();
        // Positions map in order to PL3, PL5, QXC, DLT, FC3D, SSQ and KL8; pl3Rules and fc3dRules
        // hold identical text, so pages 0 and 4 read the same.
        switch (position) {
            case 0:
                // 排列3 (PL3)
                for (String rule : pl3Rules) rulesBuilder.append(rule).append("\n\n");
                // Every rule, including the last, is followed by two newlines. For example, the
                // three pl5Rules entries become three paragraphs separated by blank lines, with a
                // trailing blank line at the end.
                holder.tvRules.setText(rulesBuilder.toString());
                break;
            case 1:
                // 排列5 (PL5)
                for (String rule : pl5Rules) rulesBuilder.append(rule).append("\n\n");
                holder.tvRules.setText(rulesBuilder.toString());
                break;
            case 2:
                // 七星彩 (QXC)
                for (String rule : qxcRules) rulesBuilder.append(rule).append("\n\n");
                holder.tvRules.setText(rulesBuilder.toString());
                break;
            case 3:
                // 大乐透 (DLT)
                for (String rule : dltRules) rulesBuilder.append(rule).append("\n\n");
                holder.tvRules.setText(rulesBuilder.toString());
                break;
            case 4:
                // 福彩3D (FC3D)
                for (String rule : fc3dRules) rulesBuilder.append(rule).append("\n\n");
                holder.tvRules.setText(rulesBuilder.toString());
                break;
            case 5:
                // 双色球 (SSQ)
                for (String rule : ssqRules) rulesBuilder.append(rule).append("\n\n");
                holder.tvRules.setText(rulesBuilder.toString());
                break;
            case 6:
                // 快乐8 (KL8)
                for (String rule : kl8Rules) rulesBuilder.append(rule).append("\n\n");
                holder.tvRules.setText(rulesBuilder.toString());
                break;
        }
    }

    @Override
    public int getItemCount() {
        // This must equal the number of switch cases (0 to 6); a position with no case would bind
        // without setting any text.
        return 7; // 7个彩种
    }

    static class RuleViewHolder extends RecyclerView.ViewHolder {
        TextView tvRules;

        public RuleViewHolder(@NonNull View itemView) {
            super(itemView);
            // The TextView lookup is done once per inflated view, so binds reuse it rather than
            // searching the layout again.
            tvRules = itemView.findViewById(R.id.tvRules);
        }
    }

    // 排列3 (PL3)
    private final String[] pl3Rules = {
            "投注方式：从000到999的数字中选择一个3位数进行投注",
            "玩法类型：",
            "直选：选择一个具体的3位数号码（如：123）。开奖号码必须完全一致且顺序相同才能中奖（即开奖号码是123）。",
            "组选：不考虑顺序，只关注数字组合。",
            "组选6：投注的3个数字各不相同（如：123）。只要开奖号码的3个数字与你选的3个数字完全相同（无论顺序如何），即可中奖。",
            "组选3：投注的3个数字中有且只有两个数字相同（如：112）。只要开奖号码是包含两个相同数字，且这三个数字与你选的数字完全一致（无论顺序如何），即可中奖。"
    };

    // 排列5 (PL5)
    private final String[] pl5Rules = {
            "投注方式：从00000到99999的数字中选择一个5位数进行投注",
            "玩法类型：",
            "直选：唯一的投注方式。选择一个具体的5位数号码（如：12345）。开奖号码必须完全一致且顺序相同才能中奖（即开奖号码是12345）。"
    };

    // 七星彩 (QXC)
    private final String[] qxcRules = {
            "投注方式：从0000000到9999999的数字中选择一个7位数进行投注",
            "玩法类型：",
            "直选：唯一的投注方式。选择一个具体的7位数号码。开奖号码必须完全一致且顺序相同才能中奖。"
    };

    // 大乐透 (DLT)
    private final String[] dltRules = {
            "投注方式：前区从01-35中选5个号码，后区从01-12中选2个号码",
            "玩法类型：",
            "常规投注：前区选5个号码，后区选2个号码",
            "复式投注：前区或后区多选号码",
            "胆拖投注：前区选择1-4个胆码，再选择若干个拖码，总数不少于6个"
    };

    // 福彩3D (FC3D)
    private final String[] fc3dRules = {
            "投注方式：从000到999的数字中选择一个3位数进行投注",
            "玩法类型：",
            "直选：选择一个具体的3位数号码（如：123）。开奖号码必须完全一致且顺序相同才能中奖（即开奖号码是123）。",
            "组选：不考虑顺序，只关注数字组合。",
            "组选6：投注的3个数字各不相同（如：123）。只要开奖号码的3个数字与你选的3个数字完全相同（无论顺序如何），即可中奖。",
            "组选3：投注的3个数字中有且只有两个数字相同（如：112）。只要开奖号码是包含两个相同数字，且这三个数字与你选的数字完全一致（无论顺序如何），即可中奖。"
    };

    // 双色球 (SSQ)
    private final String[] ssqRules = {
            "投注方式：从前区01-33中选6个红球，后区01-16中选1个蓝球",
            "玩法类型：",
            "常规投注：前区选6个红球，后区选1个蓝球",
            "复式投注：前区选择7-20个红球，后区选择1-16个蓝球",
            "胆拖投注：前区选择1-5个胆码，再选择若干个拖码，总数不少于7个"
    };

    // 快乐8 (KL8)
    private final String[] kl8Rules = {
            "投注方式：从01-80中选择1-10个号码",
            "玩法类型：",
            "选一：选1个号码，猜中1个",
            "选二：选2个号码，猜中2个",
            "选三：选3个号码，猜中3个",
            "选四：选4个号码，猜中4个",
            "选五：选5个号码，猜中5个",
            "选六：选6个号码，猜中6个",
            "选七：选7个号码，猜中7个",
            "选八：选8个号码，猜中8个",
            "选九：选9个号码，猜中9个",
            "选十：选10个号码，猜中10个"
    };
}
