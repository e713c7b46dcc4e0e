/*
 * Edits an article in a rich-text editor page loaded into a WebView, beside a title field and a
 * category spinner, then creates or updates the article through the API. Content crosses the
 * JavaScript bridge both ways: setEditorContent and the media insert callbacks push JSON-quoted
 * strings in, and getEditorContent results come back as JSON string literals that are stripped and
 * unescaped. Own-host URLs are cut down to paths before sending and given a host again on load.
 * The static backupText and backupTitle fields hold a draft across activity instances; saveDraft
 * fills them on leaving, and a successful publish or an update-mode onDestroy clears them. Media
 * uploads pass a permission check, then a system file picker whose result goes to the registered
 * FileSelectCallback.
 */
package com.belrelin.caiwang.activity.editor;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.belrelin.caiwang.BuildConfig;
import com.belrelin.caiwang.R;
import com.belrelin.caiwang.activity.article.ArticleActivity;
import com.belrelin.caiwang.api.ApiClient;
import com.belrelin.caiwang.fragment.BaseFragment;
import com.belrelin.caiwang.model.Article;
import com.belrelin.caiwang.model.Media;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.apache.commons.text.StringEscapeUtils;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class EditorActivity extends AppCompatActivity
        implements MediaPickerDialog.FileSelectCallback {

    private EditText editTextTitle;
    private WebView webEditor;
    private Button buttonPublish;
    /**
     * Static, so the draft outlives this activity instance and is shared by every instance;
     * onPageFinished reads it to refill the editor.
     */
    private static String backupText = "";
    private static String backupTitle = "";
    /**
     * Request code matched in onRequestPermissionsResult to recognise the media permission prompt.
     */
    private static final int REQUEST_MEDIA_PERMISSION = 1003;
    private ActivityResultLauncher<Intent> activityResultLauncher;
    /**
     * Set from outside through setFileSelectCallback; while it is null a picked file URI is only
     * logged.
     */
    private FileSelectCallback fileSelectCallback;
    private Spinner categorySpinner;
    /**
     * Non-null only when an article JSON was passed in, which puts the screen in update mode for
     * the spinner, button text, publish request and onDestroy.
     */
    private Article article;
    /**
     * Assigned from outside this class; onDestroy dismisses it and drops the reference.
     */
    public MediaPickerDialog currentDialog;
    /**
     * Keeps the requested media type across the asynchronous permission prompt so the picker can
     * open with it afterwards.
     */
    private String currentMediaType;

    /**
     * Separate from the MediaPickerDialog callback this activity implements; this one only
     * receives the URI chosen in the file picker.
     */
    public interface FileSelectCallback {
        void onFileSelected(Uri uri);
    }

    public void setFileSelectCallback(FileSelectCallback callback) {
        this.fileSelectCallback = callback;
    }
    private Spinner spinnerCategory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The helpers below run in order: initView must come first because the others use its
        // views, and the result launcher is registered during onCreate because
        // registerForActivityResult has to be called before the activity starts.
        setContentView(R.layout.activity_editor);

        Intent intent = getIntent();
        // An incoming article overwrites any saved draft before the views are set up, so setupInit
        // and onPageFinished show the article's own title and content.
        if (intent != null && intent.hasExtra("article")) {
            // 获取传递的文章对象
            String articleJson = intent.getStringExtra("article");
            Gson gson = new Gson();
            article = gson.fromJson(articleJson, Article.class);
            backupText = article.getContent();
            backupTitle = article.getTitle();
        }

        // 初始化视图
        initView();
        // 设置初始内容
        setupInit();
        // 设置下拉选项
        setupSpinner();
        // 设置 WebView
        setupWebEditor();
        // 设置返回按钮
        setupBackButton();
        // 初始化 ActivityResultLauncher
        setupActivityResultLauncher();

        // Back saves the draft and closes; saveDraft only starts an asynchronous read of the
        // editor, so the static fields are filled when that read replies, not before finish().
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // 处理返回操作
                saveDraft();
                finish();
                // 如果不调用 finish()，则按返回键不会执行任何操作
            }
        });
    }

    private void initView() {
        editTextTitle = findViewById(R.id.editTextTitle);
        webEditor = findViewById(R.id.webSummernoteEditor);
        buttonPublish = findViewById(R.id.buttonPublish);
        categorySpinner = findViewById(R.id.spinnerCategory);

        buttonPublish.setBackground(ContextCompat.getDrawable(this,R.drawable.button_background));
    }

    private void setupInit(){
        // Shows the draft or article title; an empty backup leaves the field blank.
        editTextTitle.setText(backupTitle);
    }

    /**
     * Both adapters read the same channel_options array; the second replaces the first, so only
     * its drop-down rows, with the selected-item background, are ever shown.
     */
    private void setupSpinner() {
        // 使用ArrayAdapter设置数据适配器
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.channel_options, R.layout.spinner_item);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        categorySpinner.setAdapter(adapter);

        // 使用自定义适配器来设置选中项的背景
        ArrayAdapter<CharSequence> customAdapter = new ArrayAdapter<CharSequence>(
                this,R.layout.spinner_item,getResources().getStringArray(R.array.channel_options)) {

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                view.setBackgroundResource(R.drawable.spinner_selected_item); // 设置选中项背景
                return view;
            }
        };
        // 设置下拉框适配器
        customAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        categorySpinner.setAdapter(customAdapter);

        // 设置选择事件监听器
        categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        if (article != null) {
            // 首先将内容项数组转换为 List<String>
            List<String> channelOptions = Arrays.asList(getResources().getStringArray(R.array.channel_options));
            // The selection index is the article's category name looked up among the option
            // labels, so the labels must match category names exactly.
            int index = channelOptions.indexOf(article.getCategory().getName());
            categorySpinner.setSelection(index);
            buttonPublish.setText("更新文章");
        }
    }

    private void setupWebEditor() {
        WebSettings webSettings = webEditor.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // The WebAppInterface is exposed to the page as the global Android object, and it has to
        // be added before loadUrl so the page can see it.
        webEditor.addJavascriptInterface(new WebAppInterface(this), "Android");

        // 确保 WebView 客户端正确处理页面加载
        webEditor.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Content is pushed only after the page has loaded, because setEditorContent calls
                // a function that editor.html defines; relative media paths are made absolute
                // first so they load inside the WebView.
                if (!backupText.isEmpty()) {
                    // 处理备份内容中的图片和视频路径
                    String modifiedContent = addBaseUrlToRelativePaths(backupText);
                    setEditorContent(modifiedContent);
                }
            }
        });

        webEditor.loadUrl("file:///android_asset/web/editor.html");

        buttonPublish.setOnClickListener(v -> {
            // evaluateJavascript returns the result serialized as JSON, so a string arrives
            // wrapped in quotes with escapes such as \n and \" that unescapeJava turns back into
            // raw HTML.
            webEditor.evaluateJavascript("getEditorContent();", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    String content = value;
                    if (content.startsWith("\"") && content.endsWith("\"")) {
                        // 去掉 JSON 格式带来的双引号
                        content = content.substring(1, content.length() - 1);
                    }
                    String unescapedString = StringEscapeUtils.unescapeJava(content);
                    // The title is read only once the content arrives; an empty title or empty
                    // content shows a toast and returns before any request is built.
                    String title = editTextTitle.getText().toString();

                    // 校验标题
                    if (title.isEmpty()) {
                        Toast.makeText(EditorActivity.this, "请输入标题", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // 校验内容
                    if (unescapedString.isEmpty()) {
                        Toast.makeText(EditorActivity.this, "请输入内容", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // 处理内容中的 src 和 href 属性
                    if (unescapedString != null && !unescapedString.isEmpty()) {
                        // 检查是否包含 http:// 或 https://
                        if (unescapedString.contains("http://") || unescapedString.contains("https://")) {
                            try {
                                // 移除 src 和 href 中的域名部分
                                // 只去掉本站（内容站和后端）的域名，外站地址保持不变
                                String ownHost = "(https?://(?:cms\\.example|" + Pattern.quote(BuildConfig.API_BASE_URL.replaceAll("^https?://|/$", "")) + "))";
                                // 处理 src 属性
                                unescapedString = unescapedString.replaceAll("src=[\"']" + ownHost + "(/[^\"']*)[\"']", "src=\"$2\"");
                                // 处理 href 属性
                                unescapedString = unescapedString.replaceAll("href=[\"']" + ownHost + "(/[^\"']*)[\"']", "href=\"$2\"");
                                // 处理 poster 属性（针对视频标签）
                                unescapedString = unescapedString.replaceAll("poster=[\"']" + ownHost + "(/[^\"']*)[\"']", "poster=\"$2\"");
                                //处理没有斜杠开头的路径
                                unescapedString = unescapedString.replaceAll("src=[\"']" + ownHost + "(?![\\w.-])([^/\"'][^\"']*)[\"']","src=\"/$2\"");
                                unescapedString = unescapedString.replaceAll("href=[\"']" + ownHost + "(?![\\w.-])([^/\"'][^\"']*)[\"']","href=\"/$2\"");
                                unescapedString = unescapedString.replaceAll("poster=[\"']" + ownHost + "(?![\\w.-])([^/\"'][^\"']*)[\"']","poster=\"/$2\"");

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // 处理分类
                    String category = BaseFragment.inClearToLetterEx(categorySpinner.getSelectedItem().toString());

                    // Each field is sent as a plain-text multipart part; the category is the
                    // spinner label passed through BaseFragment.inClearToLetterEx.
                    RequestBody titlePart = RequestBody.create(title, MediaType.parse("text/plain"));
                    RequestBody contentPart = RequestBody.create(unescapedString, MediaType.parse("text/plain"));
                    RequestBody categoryPart = RequestBody.create(category, MediaType.parse("text/plain"));

                    // 判断添加或者更新文章
                    if (article == null) {
                        // 添加文章
                        Call<JsonObject> call = ApiClient
                                .getInstance()
                                .getApiService()
                                .createArticle(titlePart, contentPart, categoryPart);
                        // On success the draft is cleared and the returned data object is parsed
                        // into an Article and opened in ArticleActivity, with user_info attached
                        // when that field is not JSON null; this editor itself stays open.
                        call.enqueue(new Callback<JsonObject>() {
                            @Override
                            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                                if (response.isSuccessful()) {
                                    backupText = "";
                                    backupTitle = "";
                                    Toast.makeText(EditorActivity.this, "发布成功", Toast.LENGTH_SHORT).show();
                                    JsonObject articleJson = response.body().get("data").getAsJsonObject();
                                    Gson gson = new Gson();
                                    Article article = gson.fromJson(articleJson, Article.class);
                                    // 创建Intent来启动ArticleActivity
                                    Intent intent = new Intent(EditorActivity.this, ArticleActivity.class);
                                    intent.putExtra("article", gson.toJson(article));
                                    if (!response.body().get("user_info").isJsonNull()){ // 检查user_info字段
                                        JsonObject user_info = response.body().get("user_info").getAsJsonObject();
                                        intent.putExtra("user_info", gson.toJson(user_info)); // 添加序列化后的user_info参数
                                    }
                                    // 设置活动转场动画
                                    ActivityOptionsCompat options = ActivityOptionsCompat.makeCustomAnimation(EditorActivity.this, R.anim.slide_in_right, R.anim.slide_out_left);
                                    // 启动活动
                                    startActivity(intent, options.toBundle());
                                } else {
                                    Toast.makeText(EditorActivity.this, "发布失败", Toast.LENGTH_SHORT).show();
                                }
                            }

                            @Override
                            public void onFailure(Call<JsonObject> call, Throwable t) {
                            }
                        });
                    } else {
                        //更新文章
                        ApiClient
                                .getInstance()
                                .getApiService()
                                .updateArticle(article.getId(), title, unescapedString, category).enqueue(new Callback<JsonObject>() {
                            @Override
                            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                                // In update mode the refreshed article goes back to the caller as
                                // a JSON extra with RESULT_OK and the editor closes; if the
                                // response fails or has no body, the editor stays open and the
                                // draft is kept.
                                if (response.isSuccessful()) {
                                    if (response.body() != null) {
                                        backupText = "";
                                        backupTitle = "";
                                        Toast.makeText(EditorActivity.this, "更新成功", Toast.LENGTH_SHORT).show();
                                        Gson gson = new Gson();
                                        JsonObject articleJson = response.body().get("data").getAsJsonObject();
                                        article = gson.fromJson(articleJson, Article.class);
                                        Intent returnIntent = new Intent();
                                        returnIntent.putExtra("article", gson.toJson(article)); // 将更新后的Article对象序列化为字符串并存入Intent中
                                        setResult(RESULT_OK, returnIntent); // 设置结果码为RESULT_OK（表示成功）并将Intent传递给结果
                                        finish();
                                    }
                                }
                            }

                            @Override
                            public void onFailure(Call<JsonObject> call, Throwable t) {
                                Toast.makeText(EditorActivity.this, "更新失败", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            });
        });
    }

    private void setupBackButton() {
        Toolbar topAppBar = findViewById(R.id.topAppBar);
        // The toolbar arrow does the same as the back callback in onCreate: it saves the draft,
        // then finishes.
        topAppBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 保存状态
                saveDraft();
                finish();
            }
        });
    }

    @Override
    public void onInsertImage(Media image) {
        // JSONObject.quote wraps the value in double quotes and escapes it, which makes it a valid
        // JavaScript string argument for the editor function.
        String javascript = "javascript:insertImageLink(" + JSONObject.quote(image.getImage()) + ");";
        webEditor.evaluateJavascript(javascript, null);
    }

    @Override
    public void onInsertVideo(Media video) {
        // A video inserts its file URL and its thumbnail URL as two quoted arguments.
        String javascript = "javascript:insertVideoLink(" + JSONObject.quote(video.getVideo()) + ", " + JSONObject.quote(video.getThumbnail()) + ");";
        webEditor.evaluateJavascript(javascript, null);
    }

    @Override
    public void onUploadButtonClick(String mediaType) {
        // An upload begins with the permission check, which opens the picker straight away when
        // the permission is already granted.
        checkMediaPermission(mediaType);
    }

    public void setEditorContent(String content) {
        String javascript = "javascript:setEditorContent(" + JSONObject.quote(content) + ");";
        // Replaces the whole editor body; the JavaScript result is only logged.
        webEditor.evaluateJavascript(javascript, result -> {
            Log.d("javascript:onReceiveValue", result);
        });
    }

    private String escapeJavaScriptString(String str) {
        return str.replace("'", "\\'").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r").replace("\\", "\\\\");
    }

    private void saveDraft() {
        // 将编辑器内容和标题保存到静态草稿变量
        webEditor.evaluateJavascript("getEditorContent();", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                String content = value;
                if (content.startsWith("\"") && content.endsWith("\"")) content = content.substring(1, content.length() - 1);
                backupText = StringEscapeUtils.unescapeJava(content);
                EditText editTextTitle = findViewById(R.id.editTextTitle);
                backupTitle = editTextTitle.getText().toString();
            }
        });
    }

    private void publishArticle(String title, String content,String keyword) {
    }

    // 初始化 ActivityResultLauncher
    private void setupActivityResultLauncher() {
        // Only RESULT_OK is handled; the picked URI from the result intent goes to
        // fileSelectCallback when one is set.
        activityResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        if (result.getResultCode() == RESULT_OK) {
                            Intent data = result.getData();
                            Uri uri = data.getData();
                            if (fileSelectCallback != null) {
                                fileSelectCallback.onFileSelected(uri);
                            }
                            // 处理选中的图片或视频
                            Log.d("MyActivity", "Selected image URI: " + uri.toString());
                        }
                    }
                });
    }

    // 用于打开文件选择器
    public void openFilePicker(String mediaType) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // Any mediaType other than "image" is treated as video; CATEGORY_OPENABLE limits the
        // chooser to content that can be opened as a stream.
        intent.setType(mediaType.equals("image") ? "image/*" : "video/*"); // 根据传入的参数设置文件类型
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // 使用 ActivityResultLauncher 启动文件选择器
        activityResultLauncher.launch(intent);
    }

    public void checkMediaPermission(String mediaType) {
        currentMediaType = mediaType; // 保存当前媒体类型
        // From API 33 the per-type media permissions replace READ_EXTERNAL_STORAGE, so the
        // permission asked for depends on both the SDK level and the media type; once it is
        // granted, onRequestPermissionsResult carries on with the saved type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Android 13 及以上 请求READ_MEDIA_IMAGES 或 READ_MEDIA_VIDEO 权限
            String permission = mediaType.equals("image") ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_MEDIA_VIDEO;

            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{permission}, REQUEST_MEDIA_PERMISSION);
            } else {
                // 权限已授予，执行相应操作
                openFilePicker(mediaType);
            }
        } else {
            // Android 12L 及以下请求读取外部存储权限
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_MEDIA_PERMISSION);
            } else {
                // 权限已授予，执行相应操作
                openFilePicker(mediaType);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_MEDIA_PERMISSION) {
            // Only the first result is checked because each request asks for a single permission;
            // an empty array, as when the prompt is interrupted, counts as denied.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // 使用保存的当前媒体类型重新执行操作
                openFilePicker(currentMediaType);
            } else {
                Toast.makeText(this, "需要权限才能选择文件", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismissed here so the dialog is not left attached to a finished window; it stays open
        // while the file picker covers the editor, so the upload shows its progress in it.
        if (this.currentDialog != null) {
            this.currentDialog.dismiss();
            this.currentDialog = null;
        }
        // In update mode the draft holds the edited article, so it is cleared here and a later new
        // article does not start from it; a new-article draft is kept.
        if(article != null){
            backupText = "";
            backupTitle = "";
        }
    }

    private String addBaseUrlToRelativePaths(String content) {
        // 替换内容中的相对路径为绝对路径
        if (content != null && !content.isEmpty()) {
            try {
                // 处理带前导斜杠的路径
                content = content.replaceAll("src=[\"'](/[^\"']*)[\"']", "src=\"http://cms.example$1\"");
                content = content.replaceAll("href=[\"'](/[^\"']*)[\"']", "href=\"http://cms.example$1\"");
                content = content.replaceAll("poster=[\"'](/[^\"']*)[\"']", "poster=\"http://cms.example$1\"");
                
                // 处理不带前导斜杠的路径，排除已经包含http://或https://的URL
                content = content.replaceAll("src=[\"'](?!http)(?!//)([^/][^\"']*)[\"']", "src=\"http://cms.example/$1\"");
                content = content.replaceAll("href=[\"'](?!http)(?!//)([^/][^\"']*)[\"']", "href=\"http://cms.example/$1\"");
                content = content.replaceAll("poster=[\"'](?!http)(?!//)([^/][^\"']*)[\"']", "poster=\"http://cms.example/$1\"");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return content;
    }
}
