/*
 * Shows a searchable, paged list of the user's uploaded images or videos in a dialog, and lets the
 * user pick one to insert or upload a new file. The type string given at construction selects the
 * view model, the pick callback, the button label and the upload endpoint. Typing in the search
 * box passes the query to the view model and refreshes the adapter, whose load-state listener
 * drives the refresh and append indicators. The host calls handleFileUpload with a chosen Uri, and
 * a successful upload reloads the list with the current search text.
 */
package com.belrelin.caiwang.activity.editor;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.util.Size;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.paging.CombinedLoadStates;
import androidx.paging.LoadState;
import androidx.paging.PagingData;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.JsonObject;
import com.belrelin.caiwang.R;
import com.belrelin.caiwang.adapter.MediaAdapter;
import com.belrelin.caiwang.api.ApiClient;
import com.belrelin.caiwang.api.LotteryApiService;
import com.belrelin.caiwang.model.Media;
import com.belrelin.caiwang.viewmodel.ImagesViewModel;
import com.belrelin.caiwang.viewmodel.VideosViewModel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import kotlin.Unit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MediaPickerDialog extends Dialog {

    /**
     * Last visible adapter position above which the scroll-to-top button appears: position 9 shows
     * it, position 8 hides it.
     */
    private static final int FAB_VISIBILITY_THRESHOLD = 8;
    private static final int ROTATION_DURATION_MS = 1000;
    private static final int ROTATION_REPEAT_COUNT = 3;
    private static final int PAGE_SIZE = 20;
    private static final int DIVIDER_RESOURCE = R.drawable.divider;

    private MediaAdapter adapter;
    private ImagesViewModel imagesViewModel;
    private VideosViewModel videosViewModel;
    /**
     * Compared against "image" throughout; most branches treat any other value as video, but item
     * clicks only act on exactly "image" or "video".
     */
    private String mediaType;
    private LinearLayoutManager layoutManager;
    private EditText etSearch;
    private ImageButton btnSearch;
    private FloatingActionButton fabScrollToTop;
    private LottieAnimationView lottieAnimationView;
    private LottieAnimationView followingLoadsAnimation;
    /**
     * Set while a refresh is loading so that the next idle refresh state scrolls back to the top
     * once; an idle state with no load before it leaves the scroll position alone.
     */
    private boolean refreshInProgress;

    RecyclerView rvMedia;

    // 添加一个接口用于回调文件选择
    public interface FileSelectCallback {
        void onInsertImage(Media media);
        void onInsertVideo(Media media);
        void onUploadButtonClick(String mediaType);
    }

    /**
     * Must be set before any item or upload click, because both handlers call it without a null
     * check.
     */
    private FileSelectCallback fileSelectCallback;

    // 添加 setter 方法供 EditorActivity 设置回调
    public void setFileSelectCallback(FileSelectCallback callback) {
        this.fileSelectCallback = callback;
    }

    AppCompatActivity activity;

    public MediaPickerDialog(@NonNull Context context, String type) {
        super(context);
        this.mediaType = type;
        // The cast throws ClassCastException unless the context is an AppCompatActivity, which
        // then serves as view-model store, lifecycle owner, drawable source and UI-thread runner.
        activity = (AppCompatActivity)context;
        init();
    }


    private void init() {
        // The layout has to be set before the findViewById calls below, or they return null.
        setContentView(R.layout.dialog_media_picker);
        rvMedia = findViewById(R.id.rvMedia);
        etSearch = findViewById(R.id.etSearch);
        fabScrollToTop = findViewById(R.id.fabScrollToTop);
        lottieAnimationView = findViewById(R.id.customRefreshIndicator);
        followingLoadsAnimation = findViewById(R.id.mediaLoadingIndicator);
        btnSearch = findViewById(R.id.btnSearch);
        // 关闭按钮
        ImageButton btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(v -> {
            dismiss();
        });
        adapter = new MediaAdapter(mediaType);
        // Dismisses after every click, even when the type matches neither case and no callback
        // runs.
        adapter.setOnItemClickListener(media -> {
            if (mediaType.equals("image")) {
                fileSelectCallback.onInsertImage(media);
            } else if (mediaType.equals("video")) {
                fileSelectCallback.onInsertVideo(media);
            }
            dismiss();
        });
        layoutManager = new LinearLayoutManager(getContext());
        rvMedia.setLayoutManager(layoutManager);
        rvMedia.setAdapter(adapter);
        addItemDecoration();
        setupBtnUpload();
        setupSearchView();
        setupScrollListener();
        setupFabClickListener();
        // Runs last because the observer submits into the adapter built above and the load-state
        // listener toggles views found above.
        setupViewModel();
    }


    private void addItemDecoration() {
        DividerItemDecoration divider = new DividerItemDecoration(rvMedia.getContext(), DividerItemDecoration.VERTICAL);
        // requireNonNull turns a missing divider drawable into an immediate NullPointerException
        // rather than passing null to the decoration.
        divider.setDrawable(Objects.requireNonNull(ContextCompat.getDrawable(activity, DIVIDER_RESOURCE)));
        rvMedia.addItemDecoration(divider);
    }

    /**
     * Hands the query to the view model for the current type, then asks the adapter to reload from
     * the start, which also sets refreshInProgress and scrolls to the top when loading ends.
     */
    private void loadData(String searchContent) {
        if (mediaType.equals("image")) {
            imagesViewModel.refresh(searchContent);
        } else {
            videosViewModel.refresh(searchContent);
        }
        adapter.refresh();
    }

    private void loadMoreData() {
        String input = etSearch.getText().toString();
        loadData(input);
    }

    private void setupViewModel() {
        if (mediaType.equals("image")) {
            // The provider is scoped to the activity, so the factory only runs when the activity
            // holds no instance of that class yet, and later dialogs reuse the same view model.
            imagesViewModel = new ViewModelProvider(activity, new MediaViewModelFactory())
                    .get(ImagesViewModel.class);
            imagesViewModel.getMediaLiveData().observe(activity, this::submitPagingData);
            adapter.addLoadStateListener(this::handleLoadState);
        } else {
            videosViewModel = new ViewModelProvider(activity, new MediaViewModelFactory())
                    .get(VideosViewModel.class);
            videosViewModel.getMediaLiveData().observe(activity, this::submitPagingData);
            adapter.addLoadStateListener(this::handleLoadState);
        }
    }

    private void submitPagingData(PagingData<Media> pagingData) {
        // Uses the activity's lifecycle as the scope for collecting the submitted page stream.
        adapter.submitData(activity.getLifecycle(), pagingData);
    }

    /**
     * Returns Unit.INSTANCE because the adapter takes a Kotlin function type as its load-state
     * listener. The refresh state drives the full-list indicator and the scroll to the top; the
     * append state drives the bottom indicator shown while further pages load.
     */
    private Unit handleLoadState(CombinedLoadStates loadStates) {
        if (loadStates.getRefresh() instanceof LoadState.NotLoading) {
            lottieAnimationView.setVisibility(View.GONE);
            // Example: Loading sets the flag, the following NotLoading scrolls to position 0 and
            // clears it, and a second NotLoading does nothing.
            if (refreshInProgress) {
                rvMedia.smoothScrollToPosition(0);
            }
            refreshInProgress = false;
        } else if (loadStates.getRefresh() instanceof LoadState.Loading) {
            lottieAnimationView.setVisibility(View.VISIBLE);
            refreshInProgress = true;
        } else if (loadStates.getRefresh() instanceof LoadState.Error) {
            // An error hides the indicator but leaves the flag set, so the next successful idle
            // state still scrolls to the top.
            lottieAnimationView.setVisibility(View.GONE);
        }

        if (loadStates.getRefresh() instanceof LoadState.NotLoading &&
                loadStates.getAppend().getEndOfPaginationReached()) {
        } else if (loadStates.getRefresh() instanceof LoadState.Loading) {
        }

        if (loadStates.getAppend() instanceof LoadState.Loading) {
            followingLoadsAnimation.setVisibility(View.VISIBLE);
        } else if (loadStates.getAppend() instanceof LoadState.NotLoading) {
            followingLoadsAnimation.setVisibility(View.GONE);
        } else if (loadStates.getAppend() instanceof LoadState.Error) {
            followingLoadsAnimation.setVisibility(View.GONE);
        }

        return Unit.INSTANCE;
    }

    private void setupScrollListener() {
        rvMedia.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                updateFabVisibility();
            }
        });
    }

    private void updateFabVisibility() {
        int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
        if (lastVisibleItem > FAB_VISIBILITY_THRESHOLD) {
            fabScrollToTop.show();
        } else {
            fabScrollToTop.hide();
        }
    }

    /**
     * Hiding the button first avoids it flickering during the scroll; the refresh also passes
     * through handleLoadState, which scrolls to the top again once the reload finishes.
     */
    private void handleScrollToTop() {
        fabScrollToTop.hide();
        adapter.refresh();
        rvMedia.smoothScrollToPosition(0);
    }

    private void setupFabClickListener() {
        fabScrollToTop.setOnClickListener(v -> handleScrollToTop());
    }

    private void setupBtnUpload(){
        Button btnUpload = findViewById(R.id.btnUpload);
        // The labels read "upload image" and "upload video". The dialog only forwards the click
        // and leaves choosing a file to the host.
        if (mediaType.equals("image")) {
            btnUpload.setText("上传图片");
        } else {
            btnUpload.setText("上传视频");
        }
        btnUpload.setOnClickListener(v -> {
            fileSelectCallback.onUploadButtonClick(mediaType);
        });
    }

    private void setupSearchView() {
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs on every edit, so each keystroke restarts paging with the full current
                // text; clearing the box reloads with an empty query.
                loadData(s.toString());
            }
        });
    }

    /**
     * Builds a multipart file part that reports progress while it streams, adds the current date
     * as a text part and, for videos, a JPEG thumbnail part when one can be made, then sends the
     * request asynchronously. The progress views are hidden on response, on failure, and when
     * building the request throws IOException.
     */
    public void handleFileUpload(Uri uri) {
        // 在Dialog中也显示上传进度
        ProgressBar progressBar = findViewById(R.id.uploadProgressBar);
        TextView progressText = findViewById(R.id.uploadProgressText);
        progressBar.setVisibility(View.VISIBLE);
        progressText.setVisibility(View.VISIBLE);
        
        try {
            // 使用 ProgressRequestBody 来跟踪上传进度
            ProgressRequestBody requestFile = new ProgressRequestBody(activity, uri,
                    mediaType.equals("image") ? "image/*" : "video/*",
                    (bytesWritten, contentLength) -> {
                        // Multiplying in long avoids int overflow on large files, e.g. 512 of 2048
                        // bytes gives 51200 / 2048 = 25 percent. The listener runs on the thread
                        // writing the body, so view updates are posted to the UI thread.
                        int progress = (int) ((bytesWritten * 100) / contentLength);
                        // 更新进度条和进度文本
                        activity.runOnUiThread(() -> {
                            progressBar.setProgress(progress);
                            progressText.setText(progress + "%");
                        });
                    });

            // The form field name is the type string itself, and the file name comes from the
            // content provider or the Uri path.
            MultipartBody.Part filePart = MultipartBody.Part.createFormData(
                    mediaType,
                    getFileName(activity, uri),
                    requestFile
            );

            // Formatted as year-month-day with the default locale and sent as a plain-text part.
            String currentDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
            RequestBody datePart = RequestBody.create(currentDate, MediaType.parse("text/plain"));

            Call<JsonObject> call;
            if (mediaType.equals("image")) {
                call = ApiClient.getInstance().getApiService().uploadUserImage(datePart, filePart);
            } else {
                // The thumbnail is compressed to JPEG, Base64-encoded, decoded back to the same
                // bytes and written to a temporary file in the cache directory, which becomes the
                // thumbnail part.
                Bitmap bitmap = getVideoThumbnailFromUri(getContext(), uri);
                File outputFile = null;
                if (bitmap != null) {
                    String base64 = bitmapToBase64(bitmap);

                    // Convert base64 back to File for upload
                    File outputDir = getContext().getCacheDir();
                    outputFile = File.createTempFile("thumb_", ".jpg", outputDir);
                    FileOutputStream fos = new FileOutputStream(outputFile);
                    byte[] imageBytes = Base64.decode(base64, Base64.DEFAULT);
                    fos.write(imageBytes);
                    fos.close();
                }

                // A null thumbnail leaves outputFile null, so the video is sent through the
                // two-part overload without a thumbnail.
                if (outputFile != null) {
                    // Create RequestBody for thumbnail
                    RequestBody thumbnailBody = RequestBody.create(
                        outputFile,
                        MediaType.parse("image/jpeg")
                    );
                    MultipartBody.Part thumbnailPart = MultipartBody.Part.createFormData(
                        "thumbnail", 
                        outputFile.getName(), 
                        thumbnailBody
                    );

                    call = ApiClient.getInstance().getApiService().uploadUserVideos(
                        datePart, 
                        filePart, 
                        thumbnailPart
                    );
                } else {
                    // 无法生成缩略图时只上传视频
                    call = ApiClient.getInstance().getApiService().uploadUserVideos(
                        datePart,
                        filePart
                    );
                }
            }

            // Retrofit delivers these callbacks on the main thread on Android, so the views are
            // touched directly.
            call.enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    progressBar.setVisibility(View.GONE);
                    progressText.setVisibility(View.GONE);
                    
                    // Only a 2xx response reloads the list; any other status just hides the
                    // progress views.
                    if (response.isSuccessful()) {
                        loadData(etSearch.getText().toString());
                    }
                }

                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {
                    progressBar.setVisibility(View.GONE);
                    progressText.setVisibility(View.GONE);
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
            progressBar.setVisibility(View.GONE);
            progressText.setVisibility(View.GONE);
        }
    }

    /**
     * Prefers the provider's display name for content Uris; for other schemes, or when the query
     * finds no row, it falls back to the last path segment, e.g. /storage/media/clip.mp4 gives
     * clip.mp4.
     */
    private String getFileName(Context context, Uri uri) {
        String result = null;
        if (uri.getScheme().equals("content")) {
            try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
            }
        }
        if (result == null) {
            result = uri.getPath();
            int cut = result.lastIndexOf('/');
            if (cut != -1) {
                result = result.substring(cut + 1);
            }
        }
        return result;
    }

    /**
     * Inner class so it can read the dialog's mediaType, and it builds the matching view model
     * with the shared API service. The unchecked cast holds only when the requested class matches
     * that type, which setupViewModel keeps true.
     */
    private class MediaViewModelFactory implements ViewModelProvider.Factory {
        @NonNull
        @Override
        @SuppressWarnings("unchecked")
        public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
            if (mediaType.equals("image")) {
                LotteryApiService apiService = ApiClient.getInstance().getApiService();
                return (T) new ImagesViewModel(apiService);
            } else {
                LotteryApiService apiService = ApiClient.getInstance().getApiService();
                return (T) new VideosViewModel(apiService);
            }
        }
    }

    /**
     * Aims for a thumbnail 360 dp wide with a 4:3 height, e.g. 720 × 540 pixels at density 2.0.
     */
    public Bitmap getVideoThumbnailFromUri(Context context, Uri videoUri) {
        // 目标缩略图宽度
        int targetWidth = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                360,
                context.getResources().getDisplayMetrics()
        );
        Bitmap bitmap = null;

        try {
            // API 29 and later ask the content resolver for a thumbnail of that size. Older
            // versions take the nearest sync frame at 1,000,000 microseconds, one second in, and
            // scale it to exactly that size whatever the video's aspect ratio.
            if (Build.VERSION.SDK_INT >= 29) { // Android Q (10) 及以上
                ContentResolver resolver = context.getContentResolver();
                Size size = new Size(targetWidth,(int)(targetWidth*0.75));

                // 使用系统方法获取缩略图
                bitmap = resolver.loadThumbnail(videoUri, size, null);
            } else {
                // 低版本使用 MediaMetadataRetriever
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(context, videoUri);

                // 手动缩放 Bitmap
                bitmap = retriever.getFrameAtTime(1000_000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                bitmap = Bitmap.createScaledBitmap(bitmap, targetWidth, (int)(targetWidth*0.75), true);
            }
        } catch (Exception e) {
            // Any failure is logged, and whatever bitmap was obtained so far is returned, which is
            // null if no frame was read.
            Log.e("Thumbnail", "Error generating thumbnail: " + e.getMessage());
        }



        return bitmap;
    }

    /**
     * Compresses at JPEG quality 80 and encodes with Base64.DEFAULT, which wraps lines; decoding
     * with the same flag restores the exact JPEG bytes.
     */
    public String bitmapToBase64(Bitmap bitmap) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // 压缩 Bitmap 为 JPEG（质量 80%），减少体积
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, outputStream);
        byte[] imageBytes = outputStream.toByteArray();
        return Base64.encodeToString(imageBytes, Base64.DEFAULT);
    }

}
