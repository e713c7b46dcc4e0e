/*
 * Shows chart articles in a RecyclerView, with date divider rows between days. setData and addData
 * turn Article lists into one flat itemList of ChartListItem. addArticlesWithDateDividers puts a
 * DateDividerItem before the first article of each new day, using the day string it keeps in
 * lastDate. getItemViewType gives each item's type, so onCreateViewHolder picks the divider or
 * article layout and onBindViewHolder casts to the matching class. An article row shows the first
 * image from its HTML content, its content as plain text, or a logo chosen by a keyword in the
 * title. Clicks report the article together with its index among articles only.
 */
package com.belrelin.caiwang.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.belrelin.caiwang.R;
import com.belrelin.caiwang.model.Article;
import com.belrelin.caiwang.model.ChartListItem;
import com.belrelin.caiwang.util.DateUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LotteryChartAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    
    private final Context context;
    /**
     * Holds both divider and article items, so positions here are adapter positions that include
     * dividers.
     */
    private final List<ChartListItem> itemList;
    private OnItemClickListener onItemClickListener;
    // Date of the last divider added; kept across addData calls and reset by setData.
    private String lastDate;
    
    // 图片标签的正则表达式
    private static final Pattern IMG_PATTERN = Pattern.compile("<img[^>]+src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>");
    // 日期格式化
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy年MM月dd日", Locale.CHINA);
    
    public LotteryChartAdapter(Context context) {
        this.context = context;
        this.itemList = new ArrayList<>();
    }
    
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // 类型 1 为日期分隔符
        if (viewType == ChartListItem.TYPE_DATE_DIVIDER) {
            View view = LayoutInflater.from(context)
                    .inflate(R.layout.item_date_divider, parent, false);
            return new DateDividerViewHolder(view);
        } else {
            View view = LayoutInflater.from(context)
                    .inflate(R.layout.item_lottery_chart, parent, false);
            return new ArticleViewHolder(view);
        }
    }
    
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ChartListItem item = itemList.get(position);
        
        if (holder instanceof DateDividerViewHolder) {
            ChartListItem.DateDividerItem dateItem = (ChartListItem.DateDividerItem) item;
            bindDateDividerViewHolder((DateDividerViewHolder) holder, dateItem);
        } else if (holder instanceof ArticleViewHolder) {
            ChartListItem.ArticleItem articleItem = (ChartListItem.ArticleItem) item;
            bindArticleViewHolder((ArticleViewHolder) holder, articleItem, position);
        }
    }
    
    private void bindDateDividerViewHolder(DateDividerViewHolder holder, ChartListItem.DateDividerItem item) {
        holder.tvDateDivider.setText(item.getDate());
    }
    
    private void bindArticleViewHolder(ArticleViewHolder holder, ChartListItem.ArticleItem item, int position) {
        Article article = item.getArticle();
        
        // 设置标题
        holder.tvTitle.setText(article.getTitle());
        
        // 设置发布日期
        holder.tvDate.setText(DateUtils.formatFullDateTime(article.getCreated_at()));
        
        // 解析内容，查找图片
        String content = article.getContent();
        // Without content the image view shows the type logo that the title names, or is hidden.
        if (content != null && !content.isEmpty()) {
            Matcher matcher = IMG_PATTERN.matcher(content);
            
            // Only the first image in the content is shown.
            if (matcher.find()) {
                String imageUrl = matcher.group(1);
                Glide.with(context).load(imageUrl).into(holder.ivLotteryTable);
                holder.ivLotteryTable.setVisibility(View.VISIBLE);
            } else {
                holder.ivLotteryTable.setVisibility(View.GONE);
            }
            
            // 如果内容包含除图片外的文本，则显示到TextView
            String textContent = Html.fromHtml(content, Html.FROM_HTML_MODE_COMPACT).toString().trim();
            if (!textContent.isEmpty()) {
                holder.tvExtraContent.setText(textContent);
                holder.tvExtraContent.setVisibility(View.VISIBLE);
            } else {
                holder.tvExtraContent.setVisibility(View.GONE);
            }
        } else {
            // 如果没有内容，根据标题显示对应彩种图标
            holder.tvExtraContent.setVisibility(View.GONE);
            
            // 根据标题中的关键字设置不同的图片
            Glide.with(context).clear(holder.ivLotteryTable);
            holder.ivLotteryTable.setVisibility(View.VISIBLE);
            String title = article.getTitle();
            // Keywords are checked in this order and the first match wins. A title with none of
            // them hides the image.
            if (title.contains("排列5")) {
                holder.ivLotteryTable.setImageResource(R.drawable.ic_logo_pl5);
            } else if (title.contains("大乐透")) {
                holder.ivLotteryTable.setImageResource(R.drawable.ic_logo_dlt);
            } else if (title.contains("七星彩")) {
                holder.ivLotteryTable.setImageResource(R.drawable.ic_logo_7xc);
            } else if (title.contains("双色球")) {
                holder.ivLotteryTable.setImageResource(R.drawable.ic_logo_ssq);
            } else if(title.contains("福彩3D")) {
                holder.ivLotteryTable.setImageResource(R.drawable.ic_logo_3d);
            } else if(title.contains("快乐8")) {
                holder.ivLotteryTable.setImageResource(R.drawable.ic_logo_kl8);
            } else {
                holder.ivLotteryTable.setVisibility(View.GONE);
            }
        }
        
        // 设置点击事件
        holder.itemView.setOnClickListener(v -> {
            if (onItemClickListener != null) {
                // The position is captured at bind time. addData only appends, so earlier
                // positions do not shift before a click.
                onItemClickListener.onItemClick(article, getArticlePosition(position));
            }
        });
    }
    
    /**
     * 获取文章在原始数据中的位置
     */
    private int getArticlePosition(int currentPosition) {
        // Counts the article items before currentPosition, skipping dividers. For the list
        // divider, article, article, divider, article, position 4 gives 2. That matches the
        // article's index in getArticles.
        int articlePosition = 0;
        for (int i = 0; i < currentPosition; i++) {
            // 类型 0 为文章
            if (itemList.get(i).getType() == ChartListItem.TYPE_ARTICLE) {
                articlePosition++;
            }
        }
        return articlePosition;
    }
    
    @Override
    public int getItemViewType(int position) {
        return itemList.get(position).getType();
    }
    
    @Override
    public int getItemCount() {
        return itemList.size();
    }
    
    /**
     * Clearing lastDate makes the first article of the new data get a divider again. The whole
     * list is then redrawn.
     */
    public void setData(List<Article> newData) {
        itemList.clear();
        lastDate = null;
        if (newData != null && !newData.isEmpty()) {
            addArticlesWithDateDividers(newData);
        }
        notifyDataSetChanged();
    }
    
    public void addData(List<Article> newData) {
        if (newData != null && !newData.isEmpty()) {
            // New items are only appended from the old size on, so just the inserted range is
            // announced and existing rows keep their positions.
            int startPosition = itemList.size();
            addArticlesWithDateDividers(newData);
            notifyItemRangeInserted(startPosition, itemList.size() - startPosition);
        }
    }
    
    /**
     * 添加文章并在日期变化时插入日期分隔符
     */
    private void addArticlesWithDateDividers(List<Article> articles) {
        // A new page that starts on the last shown date gets no second divider for it.
        for (Article article : articles) {
            // 解析文章日期
            Date articleDate = DateUtils.parseServerDate(article.getCreated_at());
            // An article whose date cannot be parsed gets no divider and leaves lastDate as it
            // was, so the next parsed article is compared with the last divider date.
            if (articleDate != null) {
                String currentDate = DATE_FORMAT.format(articleDate);
                
                // 如果日期变化，添加日期分隔符
                if (!currentDate.equals(lastDate)) {
                    itemList.add(new ChartListItem.DateDividerItem(currentDate));
                    lastDate = currentDate;
                }
            }
            
            // 添加文章项
            itemList.add(new ChartListItem.ArticleItem(article));
        }
    }
    
    public List<Article> getArticles() {
        // Builds a new list of the articles in display order without dividers. Its indexes match
        // the positions passed to the click listener.
        List<Article> articles = new ArrayList<>();
        for (ChartListItem item : itemList) {
            if (item.getType() == ChartListItem.TYPE_ARTICLE) {
                articles.add(((ChartListItem.ArticleItem) item).getArticle());
            }
        }
        return articles;
    }
    
    public interface OnItemClickListener {
        void onItemClick(Article article, int position);
    }
    
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }
    
    // 日期分隔符ViewHolder
    static class DateDividerViewHolder extends RecyclerView.ViewHolder {
        TextView tvDateDivider;
        
        public DateDividerViewHolder(@NonNull View itemView) {
            super(itemView);
            tvDateDivider = itemView.findViewById(R.id.tv_date_divider);
        }
    }
    
    // 文章ViewHolder
    static class ArticleViewHolder extends RecyclerView.ViewHolder {
        ImageView ivLotteryTable;
        TextView tvTitle;
        TextView tvExtraContent;
        TextView tvDate;
        
        public ArticleViewHolder(@NonNull View itemView) {
            super(itemView);
            ivLotteryTable = itemView.findViewById(R.id.iv_lottery_table);
            tvTitle = itemView.findViewById(R.id.tv_title);
            tvExtraContent = itemView.findViewById(R.id.tv_extra_content);
            tvDate = itemView.findViewById(R.id.tv_date);
        }
    }
}
