/*
 * Shows one article with its likes, views and a paged comment list. The reader can like, comment
 * and reply, and the author can also edit or delete the article. onCreate first shows the article
 * passed in the intent, if any, then counts a view. Whatever that call returns, it reloads the
 * article from the server, so the page ends with the server's copy, this view included. The
 * article field is the one copy that showArticle, toggleLike, the editor and the author controls
 * read: reloads and editor results replace it and redraw, and a like updates two of its fields.
 * Comments come from a CommentViewModel's paging stream, and both the comment box and each row's
 * reply dialog post through postComment.
 */
package com.belrelin.caiwang.activity.article;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.belrelin.caiwang.R;
import com.belrelin.caiwang.User;
import com.belrelin.caiwang.activity.ImageViewActivity;
import com.belrelin.caiwang.activity.UserProfileActivity;
import com.belrelin.caiwang.activity.editor.EditorActivity;
import com.belrelin.caiwang.adapter.CommentPagingAdapter;
import com.belrelin.caiwang.api.ApiClient;
import com.belrelin.caiwang.api.LotteryApiService;
import com.belrelin.caiwang.model.Article;
import com.belrelin.caiwang.model.Comment;
import com.belrelin.caiwang.model.UserInfo;
import com.belrelin.caiwang.request.CommentRequest;
import com.belrelin.caiwang.util.DateUtils;
import com.belrelin.caiwang.utils.ImageUtils;
import com.belrelin.caiwang.viewmodel.CommentViewModel;

import de.hdodenhof.circleimageview.CircleImageView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 文章详情：正文、点赞、浏览量、评论列表与回复；作者可编辑或删除文章。
 * 打开方：首页文章列表、图表页、发布文章后的编辑页（extras: "article"、"articleId"、
 * "is_back_top_activity"、"user_info"）。
 */
public class ArticleActivity extends AppCompatActivity implements CommentPagingAdapter.OnReplyClickListener {

    /**
     * 回复发送成功后，把服务器返回的新回复交给评论行展示
     */
    public interface ChildCommentReplyListener {
        /**
         * Called with the Comment parsed from the server's answer; sendComment passes a listener
         * that ignores it and reloads the list instead.
         */
        void onAddReplySuccess(Comment subComment);
    }

    /**
     * One Gson instance parses every extra and answer and serializes the article for the editor.
     */
    private final Gson gson = new Gson();
    private LotteryApiService apiService;
    /**
     * Null until an article arrives from the intent, the server or the editor; toggleLike does
     * nothing while it is null.
     */
    private Article article;
    /**
     * Set in onCreate and used for every request, so requests can go out before article exists.
     */
    private int articleId;
    private boolean isBackTopActivity;

    private NestedScrollView scrollView;
    private TextView tvTitle;
    private CircleImageView ivAuthorAvatar;
    private TextView tvAuthorName;
    private TextView tvTime;
    private TextView tvViews;
    private TextView tvContent;
    private TextView tvLocked;
    private LinearLayout llImages;
    private Button btnEdit;
    private Button btnDelete;
    private ImageView ivLike;
    private TextView tvLikeCount;
    private RecyclerView rvComments;
    private EditText etComment;

    private CommentPagingAdapter commentAdapter;
    /**
     * Registered in onCreate, before the activity starts, as the activity result API requires; the
     * edit button launches it.
     */
    private ActivityResultLauncher<Intent> editLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_article);
        apiService = ApiClient.getInstance().getApiService();

        Intent intent = getIntent();
        String articleJson = intent.getStringExtra("article");
        if (articleJson != null) {
            article = gson.fromJson(articleJson, Article.class);
        }
        // 发布后的编辑页只传 "article"，此时从文章中取 id
        String articleIdExtra = intent.getStringExtra("articleId");
        // The extra is a decimal string and is parsed here. Without it the id is taken from the
        // article extra, so one of the two must be present.
        articleId = articleIdExtra != null ? Integer.parseInt(articleIdExtra) : article.getId();
        // Only the exact string "true" enables it; a missing extra or any other text leaves it
        // false.
        isBackTopActivity = "true".equals(intent.getStringExtra("is_back_top_activity"));
        // 发布文章后服务器返回的最新用户信息
        String userInfoJson = intent.getStringExtra("user_info");
        if (userInfoJson != null) {
            // Replaces the app-wide user info that other screens read.
            User.setUserInfo(gson.fromJson(userInfoJson, UserInfo.class));
        }

        // initViews must run before setupComments, which attaches its adapter to the RecyclerView
        // that initViews looks up; both rely on articleId being set above.
        initViews();
        setupComments();

        // The editor returns the saved article as JSON, which replaces the current copy and
        // redraws the page. A cancelled edit, or a result without the extra, leaves the page as it
        // was.
        editLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == RESULT_OK && result.getData() != null
                    && result.getData().getStringExtra("article") != null) {
                article = gson.fromJson(result.getData().getStringExtra("article"), Article.class);
                showArticle();
            }
        });

        // Shows the intent's copy at once, so the page is not blank while the server copy loads.
        if (article != null) {
            showArticle();
        }
        incrementViews();
    }

    private void initViews() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        // The toolbar arrow goes through the back dispatcher, so it runs the same callback as the
        // system back gesture.
        toolbar.setNavigationOnClickListener(v -> getOnBackPressedDispatcher().onBackPressed());
        scrollView = findViewById(R.id.scroll_view);
        tvTitle = findViewById(R.id.tv_article_title);
        ivAuthorAvatar = findViewById(R.id.iv_author_avatar);
        tvAuthorName = findViewById(R.id.tv_author_name);
        tvTime = findViewById(R.id.tv_article_time);
        tvViews = findViewById(R.id.tv_article_views);
        tvContent = findViewById(R.id.tv_article_content);
        tvLocked = findViewById(R.id.tv_article_locked);
        llImages = findViewById(R.id.ll_article_images);
        btnEdit = findViewById(R.id.btn_edit_article);
        btnDelete = findViewById(R.id.btn_delete_article);
        ivLike = findViewById(R.id.iv_article_like);
        tvLikeCount = findViewById(R.id.tv_article_like_count);
        rvComments = findViewById(R.id.rv_comments);
        etComment = findViewById(R.id.et_comment);
        Button btnSend = findViewById(R.id.btn_send_comment);

        ivLike.setOnClickListener(v -> toggleLike());
        btnSend.setOnClickListener(v -> sendComment());
        // The editor receives the current copy as JSON, and its result comes back through
        // editLauncher.
        btnEdit.setOnClickListener(v -> {
            Intent intent = new Intent(this, EditorActivity.class);
            intent.putExtra("article", gson.toJson(article));
            editLauncher.launch(intent);
        });
        // Deletion runs only after the user confirms; cancel just closes the dialog.
        btnDelete.setOnClickListener(v -> new AlertDialog.Builder(this)
                .setMessage("确定删除这篇文章吗？")
                .setPositiveButton("删除", (dialog, which) -> deleteArticle())
                .setNegativeButton("取消", null)
                .show());

        // is_back_top_activity 为 "true" 时，返回回到应用首页（启动页）
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // When the intent asked for it, back starts the app's launch activity with
                // CLEAR_TOP so the user lands on the home screen; if there is no launch intent,
                // that step is skipped. Either way this page finishes.
                if (isBackTopActivity) {
                    Intent home = getPackageManager().getLaunchIntentForPackage(getPackageName());
                    if (home != null) {
                        home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(home);
                    }
                }
                finish();
            }
        });
    }

    /**
     * Redraws every part of the page from article. It runs again after each reload and edit, so
     * each branch sets views instead of adding to them.
     */
    private void showArticle() {
        tvTitle.setText(article.getTitle());
        tvAuthorName.setText(article.getAuthor().getNickname());
        if (article.getAuthor().getAvatar() != null) {
            Glide.with(this).load(article.getAuthor().getAvatar()).into(ivAuthorAvatar);
        } else {
            ivAuthorAvatar.setImageResource(R.drawable.avatar);
        }
        // The listener reads article when tapped, so after a reload it opens whichever author the
        // current copy names.
        ivAuthorAvatar.setOnClickListener(v -> UserProfileActivity.start(this, article.getAuthor().getId()));
        tvTime.setText(DateUtils.formatFullDateTime(article.getCreated_at()));
        tvViews.setText(getString(R.string.article_views, article.getViews()));
        showLike(article.getLikes_count(), article.is_liked());

        // 服务器判定不可见（需积分）时不显示正文，只提示所需积分
        llImages.removeAllViews();
        // Only the exact string "false" hides the content; null or any other value shows it. The
        // removeAllViews above runs first, so a redraw never doubles the images and a locked
        // article shows none.
        if ("false".equals(article.getContent_visible())) {
            tvContent.setVisibility(View.GONE);
            tvLocked.setVisibility(View.VISIBLE);
            String notice = getString(R.string.article_points_required, article.getPoints_required());
            // Example: with 20 points required and points_sufficient "false", the notice is the
            // required-points text followed by the insufficient suffix, on one line.
            if ("false".equals(article.getPoints_sufficient())) {
                notice += getString(R.string.article_points_insufficient);
            }
            tvLocked.setText(notice);
        } else {
            tvLocked.setVisibility(View.GONE);
            tvContent.setVisibility(View.VISIBLE);
            // A null body is shown as empty; FROM_HTML_MODE_COMPACT turns the HTML into styled
            // text.
            tvContent.setText(Html.fromHtml(article.getContent() == null ? "" : article.getContent(), Html.FROM_HTML_MODE_COMPACT));
            if (article.getImages() != null) {
                for (Article.Images image : article.getImages()) {
                    ImageView imageView = ImageUtils.loadUrlImage(this, 100, image.getImage());
                    // Each image opens the full-screen viewer with its own URL; the lambda
                    // captures that image, not the loop's last one.
                    imageView.setOnClickListener(v -> ImageViewActivity.start(this, image.getImage()));
                    llImages.addView(imageView);
                }
            }
        }

        // 只有作者可以编辑和删除
        int authorControls = article.is_author() ? View.VISIBLE : View.GONE;
        // Follows the article's is_author flag, so the controls appear only when the copy being
        // shown says the reader wrote it.
        btnEdit.setVisibility(authorControls);
        btnDelete.setVisibility(authorControls);
    }

    /**
     * Draws the like icon and count from the given values; it never changes article itself.
     */
    private void showLike(int likesCount, boolean liked) {
        ivLike.setImageResource(liked ? R.drawable.ic_ok_like : R.drawable.ic_no_like);
        tvLikeCount.setText(String.valueOf(likesCount));
    }

    /**
     * 取服务器上的最新文章（当前用户的点赞、作者身份、可见性）
     */
    private void loadArticle() {
        // On success the whole article is replaced from the body's data member and redrawn.
        apiService.getArticle(articleId).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // An answer that comes after the page is left is dropped: Glide refuses a
                // destroyed activity.
                if (isDestroyed()) return;
                if (response.isSuccessful() && response.body() != null && response.body().has("data")) {
                    article = gson.fromJson(response.body().get("data"), Article.class);
                    showArticle();
                } else if (article == null) {
                    Toast.makeText(ArticleActivity.this, "文章不存在或已删除", Toast.LENGTH_SHORT).show();
                    finish();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // A network failure keeps any copy already shown and does not close the page.
                Toast.makeText(ArticleActivity.this, "网络异常，请检查网络连接", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 计入一次浏览后再取文章，显示的浏览量包含本次
     */
    private void incrementViews() {
        apiService.articleIncrementViews(articleId).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // Both outcomes reload, so the page refreshes even when the count fails.
                loadArticle();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                loadArticle();
            }
        });
    }

    private void toggleLike() {
        if (article == null) {
            return;
        }
        // The server decides the new state: the page takes likes_count and is_liked from the
        // answer instead of flipping them locally.
        apiService.articleToggleLike(articleId).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.isSuccessful() && response.body() != null) {
                    JsonObject data = response.body().getAsJsonObject("data");
                    article.setLikes_count(data.get("likes_count").getAsInt());
                    article.set_liked(data.get("is_liked").getAsBoolean());
                    showLike(article.getLikes_count(), article.is_liked());
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Toast.makeText(ArticleActivity.this, "网络异常，请检查网络连接", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void deleteArticle() {
        apiService.deleteArticle(articleId).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // The page closes only after a successful delete; on failure it stays open so the
                // author can try again.
                if (response.isSuccessful()) {
                    Toast.makeText(ArticleActivity.this, "删除成功", Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    Toast.makeText(ArticleActivity.this, "删除失败", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Toast.makeText(ArticleActivity.this, "网络异常，请检查网络连接", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void setupComments() {
        commentAdapter = new CommentPagingAdapter();
        commentAdapter.setOnReplyClickListener(this);
        rvComments.setLayoutManager(new LinearLayoutManager(this));
        rvComments.setAdapter(commentAdapter);
        // With nested scrolling off, the list scrolls as part of the enclosing NestedScrollView
        // instead of on its own.
        rvComments.setNestedScrollingEnabled(false);

        // The factory runs only when this activity has no CommentViewModel yet, so after a
        // configuration change the existing one, with its loaded pages, is reused.
        CommentViewModel commentViewModel = new ViewModelProvider(this, new ViewModelProvider.Factory() {
            @NonNull
            @Override
            @SuppressWarnings("unchecked")
            public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
                return (T) new CommentViewModel(apiService, articleId, 0, 0);
            }
        }).get(CommentViewModel.class);
        // Each new PagingData goes to the adapter tied to this lifecycle, which stops collecting
        // when the activity is destroyed.
        commentViewModel.getCommentLiveData().observe(this,
                pagingData -> commentAdapter.submitData(getLifecycle(), pagingData));
    }

    /**
     * 发表一级评论，成功后刷新评论列表
     */
    private void sendComment() {
        // Trimmed first, so text of spaces alone counts as empty and no request is sent.
        String content = etComment.getText().toString().trim();
        if (content.isEmpty()) {
            Toast.makeText(this, "评论内容不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        // A null parent makes a top-level comment. On success the returned comment is ignored: the
        // box is cleared and the paged list refreshes from the server.
        postComment(content, null, newComment -> {
            etComment.setText("");
            commentAdapter.refresh();
        });
    }

    @Override
    public void onReplyClick(Comment comment, ChildCommentReplyListener commentReplyListener) {
        // A bare EditText is the dialog's whole content; its hint names the author being answered.
        EditText input = new EditText(this);
        input.setHint(getString(R.string.comment_reply_hint, comment.getAuthor().getNickname()));
        new AlertDialog.Builder(this)
                .setView(input)
                .setPositiveButton("发送", (dialog, which) -> {
                    String content = input.getText().toString().trim();
                    // The dialog has already closed by this point, so an empty reply shows the
                    // toast and is dropped.
                    if (content.isEmpty()) {
                        Toast.makeText(this, "回复内容不能为空", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The parent is the tapped comment's id, and the row's listener receives the
                    // created reply so it can show it.
                    postComment(content, comment.getId(), commentReplyListener);
                })
                .setNegativeButton("取消", null)
                .show();
    }

    @Override
    public void onHideComments(Comment comment, int position) {
        // 收起回复时该行已滚出屏幕顶部：滚回到该行
        View row = rvComments.getLayoutManager() == null ? null : rvComments.getLayoutManager().findViewByPosition(position);
        // row is null when the list has no layout manager or the row is not laid out; nothing
        // scrolls then.
        if (row != null) {
            // rvComments.getTop() is the list's offset in its parent and row.getTop() the row's
            // offset in the list, so their sum is where the row starts. Example: a list at 800 and
            // a row at 450 scroll to 1250.
            scrollView.smoothScrollTo(0, rvComments.getTop() + row.getTop());
        }
    }

    /**
     * Sends one comment for this article: a null parentId makes it top-level, otherwise it is a
     * reply. On success the body's data member is parsed into a Comment and passed to onSuccess;
     * failures only show a toast.
     */
    private void postComment(String content, Integer parentId, ChildCommentReplyListener onSuccess) {
        apiService.createComment(new CommentRequest(articleId, content, parentId)).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.isSuccessful() && response.body() != null) {
                    Toast.makeText(ArticleActivity.this, "评论成功", Toast.LENGTH_SHORT).show();
                    onSuccess.onAddReplySuccess(gson.fromJson(response.body().get("data"), Comment.class));
                } else {
                    Toast.makeText(ArticleActivity.this, "评论失败", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Toast.makeText(ArticleActivity.this, "网络异常，请检查网络连接", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
