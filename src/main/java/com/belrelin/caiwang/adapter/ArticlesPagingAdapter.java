/*
 * Feeds article rows to a RecyclerView from one of two sources. The first is a plain list passed
 * to the constructor or to updateData. The second is paged data submitted to the underlying
 * PagingDataAdapter. While articleList is non-null it drives counting, binding and lookups, so
 * paged items are used only while it is null. Rows are inflated from item_article and filled by
 * ArticlesViewHolder.bind, and row clicks go to the listener set through setOnItemClickListener.
 */
package com.belrelin.caiwang.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.paging.PagingDataAdapter;
import androidx.recyclerview.widget.DiffUtil;

import com.belrelin.caiwang.R;
import com.belrelin.caiwang.model.Article;

import java.util.List;

public class ArticlesPagingAdapter extends PagingDataAdapter<Article, ArticlesViewHolder> {


    /**
     * Two rows are the same article when their ids match. Contents are then compared with equals,
     * so an article that keeps its id but changes is rebound in place rather than moved.
     */
    private static final DiffUtil.ItemCallback<Article> DIFF_CALLBACK = new DiffUtil.ItemCallback<Article>() {
        @Override
        public boolean areItemsTheSame(@NonNull Article oldItem, @NonNull Article newItem) {
            return oldItem.getId() == newItem.getId();
        }

        @Override
        public boolean areContentsTheSame(@NonNull Article oldItem, @NonNull Article newItem) {
            return oldItem.equals(newItem);
        }
    };

    private Context context;
    private List<Article> articleList;
    private OnItemClickListener listener;

    /**
     * Paging-only mode: articleList stays null until updateData is called.
     */
    public ArticlesPagingAdapter() {
        super(DIFF_CALLBACK);
    }

    /**
     * List mode: the field holds the caller's list itself, so addData and clearData also change
     * that list.
     */
    public ArticlesPagingAdapter(Context context, List<Article> articleList) {
        super(DIFF_CALLBACK);
        this.context = context;
        this.articleList = articleList;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public ArticlesViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Log.d("ArticlesViewHolder", "bind: ");
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_article, parent, false);
        return new ArticlesViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ArticlesViewHolder holder, int position) {
        Article article;

        // When a list is present it wins over paged items, and position must be below its size.
        if (articleList != null) {
            article = articleList.get(position);
        } else {
            article = getItem(position);
        }

        // In paging mode getItem can return null for a placeholder. Such a row is not bound and
        // gets no new click listener.
        if (article != null) {
            holder.bind(article);

            // The lambda captures this row's article. The listener is read at click time, so one
            // set after binding still applies.
            holder.itemView.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onItemClick(article);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // The count must come from the same source onBindViewHolder reads, or RecyclerView would
        // ask for positions that source lacks.
        if (articleList != null) {
            return articleList.size();
        }
        return super.getItemCount();
    }

    /**
     * Returns null instead of throwing for an out-of-range position. With a list of 3 items,
     * position 3 fails both range checks and gives null.
     */
    public Article getArticleItemAt(int position) {
        if (articleList != null && position >= 0 && position < articleList.size()) {
            return articleList.get(position);
        } else if (position >= 0 && position < getItemCount()) {
            return getItem(position);
        }
        return null;
    }


    /**
     * 更新列表数据
     */
    public void updateData(List<Article> newArticles) {
        this.articleList = newArticles;
        notifyDataSetChanged();
    }

    /**
     * 添加更多数据
     */
    public void addData(List<Article> newArticles) {
        // Nothing happens when either list is null, so this never appends in paging mode.
        // Appending 5 articles to 10 reports an insertion of 5 rows starting at position 10.
        if (articleList != null && newArticles != null) {
            int oldSize = articleList.size();
            articleList.addAll(newArticles);
            notifyItemRangeInserted(oldSize, newArticles.size());
        }
    }

    /**
     * 清空数据
     */
    public void clearData() {
        if (articleList != null) {
            articleList.clear();
            notifyDataSetChanged();
        }
    }

    public interface OnItemClickListener {
        void onItemClick(Article article);
    }


}
