/*
 * Drives EditorActivity under Robolectric against a backend stub, with a new account logged in
 * before each test. Each test opens the editor from the home card, from an article page's edit
 * button or with a bare intent. The test then plays the WebView's part: it fires onPageFinished by
 * hand, reads the last evaluated script and answers the pending evaluateJavascript callback with a
 * JSON string. Media picker tests reach MediaPickerDialog through the JavaScript interface
 * registered as Android and the activity's currentDialog field. They poll with
 * TestSupport.waitUntil because list, upload and publish results arrive from network calls.
 */
package com.belrelin.caiwang.activity.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrelin.caiwang.MainActivity;
import com.belrelin.caiwang.R;
import com.belrelin.caiwang.TestSupport;
import com.belrelin.caiwang.User;
import com.belrelin.caiwang.activity.article.ArticleActivity;
import com.belrelin.caiwang.adapter.MediaAdapter;
import com.belrelin.caiwang.api.ApiClient;
import com.belrelin.caiwang.model.Article;
import com.belrelin.caiwang.model.Media;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import stubs.Articles;
import stubs.BackendStub;
import stubs.Users;

/**
 * The article editor and its media picker, started with the intent the home tab's post-article card
 * sends. The WebView runs no JavaScript here: the tests answer the page's evaluateJavascript
 * callbacks and call what its toolbar calls (window.Android).
 */
@RunWith(RobolectricTestRunner.class)
public class EditorActivityTest {

    private BackendStub backend;
    private Users.Account me;
    /**
     * Set only by open; every helper that reads activity or controller needs one of the open
     * methods to have run first in the test.
     */
    private ActivityController<EditorActivity> controller;
    private EditorActivity activity;

    @Before
    public void logIn() throws Exception {
        backend = TestSupport.backend();
        // System.nanoTime makes each account name differ from those made earlier on the same
        // backend.
        me = backend.users.create("editor" + System.nanoTime(), "secret1", "编辑", null);
        // issueTokens returns a JSON object with access and refresh fields, which User stores so
        // that calls from the activity and from the tests act as this account.
        JsonObject tokens = backend.users.issueTokens(me);
        User.setContext(RuntimeEnvironment.getApplication());
        User.setCurrentToken(tokens.get("access").getAsString());
        User.setRefreshToken(tokens.get("refresh").getAsString());
        User.saveTokens(); // MainActivity loads the saved ones
    }

    private void open(Intent intent) {
        // setup() runs create, start and resume, so the WebView has been given its URL;
        // Robolectric never finishes loading it, which is why pageLoads exists.
        controller = Robolectric.buildActivity(EditorActivity.class, intent).setup();
        activity = controller.get();
    }

    /** As the home tab's post-article card starts it. */
    private void openNew() {
        open(new Intent(RuntimeEnvironment.getApplication(), EditorActivity.class));
    }

    /** Taps the post-article card on MainActivity's home tab and opens what it starts. */
    private void openFromHomeCard() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.post_article_entry).performClick();
        // Robolectric records the intent the card starts instead of launching it;
        // getNextStartedActivity takes it off that queue, and the test reuses it as the editor's
        // intent.
        open(shadowOf(main).getNextStartedActivity());
    }

    private ShadowWebView web() {
        return shadowOf((WebView) activity.findViewById(R.id.webSummernoteEditor));
    }

    private void pageLoads() {
        WebView view = activity.findViewById(R.id.webSummernoteEditor);
        // Calling onPageFinished with the last loaded URL is the cue for the editor's
        // WebViewClient, which then pushes saved or edited content into the page by script.
        shadowOf(view).getWebViewClient().onPageFinished(view, shadowOf(view).getLastLoadedUrl());
    }

    /** The last script run in the page, with JSON's escaped slashes undone. */
    private String lastScript() {
        // Scripts built from JSON may write "/" as "\/"; undoing that lets tests compare URLs such
        // as the one in insertImageLink directly.
        return web().getLastEvaluatedJavascript().replace("\\/", "/");
    }

    /** Answers the pending evaluateJavascript call as the WebView does: a JSON string literal. */
    private void pageAnswers(String html) {
        // Gson turns a String into a quoted, escaped literal, e.g. <p>x</p> becomes "<p>x</p>"
        // with the quotes, matching what a real WebView hands the callback.
        web().getLastEvaluatedJavascriptCallback().onReceiveValue(new Gson().toJson(html));
    }

    private void publish(String title, String content) {
        ((EditText) activity.findViewById(R.id.editTextTitle)).setText(title);
        activity.findViewById(R.id.buttonPublish).performClick();
        // Publishing first asks the page for its content; checking for that exact script makes
        // sure pageAnswers answers that request and no other.
        assertEquals("getEditorContent();", web().getLastEvaluatedJavascript());
        pageAnswers(content);
    }

    private static String shownTitle(Activity page) {
        return ((TextView) page.findViewById(R.id.tv_article_title)).getText().toString();
    }

    @Test
    public void publishesAnArticleThatTheFeedListsAndTheArticlePageOpens() throws Exception {
        openFromHomeCard();
        assertEquals("file:///android_asset/web/editor.html", web().getLastLoadedUrl());
        ((Spinner) activity.findViewById(R.id.spinnerCategory)).setSelection(2); // 大乐透
        // The content mixes an absolute URL on the backend's own host with a link to another host,
        // so the test can see that only the first loses its host.
        publish("大乐透周评", "<p>看好<img src=\"" + backend.baseUrl() + "media/a.png\"><a href=\"https://other.example/s?q=1\">出处</a></p>");

        // Publishing is asynchronous; success starts the article page with the published article
        // as JSON under the "article" extra.
        TestSupport.waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent started = shadowOf(activity).getNextStartedActivity();
        Article article = new Gson().fromJson(started.getStringExtra("article"), Article.class);
        // 发布前去掉了媒体地址中的域名，外站链接不变
        assertEquals("<p>看好<img src=\"/media/a.png\"><a href=\"https://other.example/s?q=1\">出处</a></p>", article.getContent());
        assertEquals("大乐透", article.getCategory().getName());
        List<String> feed = new ArrayList<>();
        // A feed request for dlt, page 1 with 20 per page, confirms that the backend holds the
        // article under the chosen category.
        ApiClient.getInstance().getApiService().getArticles("dlt", 1, 20, null).execute()
                .body().getData().getResults().forEach(a -> feed.add(a.getTitle()));
        assertTrue(feed.contains("大乐透周评"));

        // Opening the same intent checks that it is a usable launch for the article page.
        ArticleActivity page = Robolectric.buildActivity(ArticleActivity.class, started).setup().get();
        assertEquals("大乐透周评", shownTitle(page));
    }

    @Test
    public void anEmptyTitleOrContentIsRefused() throws Exception {
        openNew();
        // Both refusals are local and leave the activity open, so the second publish reuses it.
        publish("", "<p>内容</p>");
        assertEquals("请输入标题", ShadowToast.getTextOfLatestToast());
        publish("标题", "");
        assertEquals("请输入内容", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void updateModeChangesTheArticleAndHandsItBack() throws Exception {
        // The stored content uses a relative media path, which the editor must turn into an
        // absolute one for display.
        Articles.Article mine = backend.articles.add(me.id, "旧标题", "<p>旧<img src=\"/media/old.png\"></p>", "ssq", LocalDateTime.now());
        Intent show = new Intent(RuntimeEnvironment.getApplication(), ArticleActivity.class)
                .putExtra("article", backend.articles.json(mine, me).toString());
        ArticleActivity page = Robolectric.buildActivity(ArticleActivity.class, show).setup().get();
        page.findViewById(R.id.btn_edit_article).performClick();
        // The edit button's intent puts the editor into update mode, as the title, category and
        // button label assertions show.
        Intent edit = shadowOf(page).getNextStartedActivity();

        open(edit);
        assertEquals("旧标题", ((EditText) activity.findViewById(R.id.editTextTitle)).getText().toString());
        assertEquals("双色球", ((Spinner) activity.findViewById(R.id.spinnerCategory)).getSelectedItem());
        assertEquals("更新文章", ((Button) activity.findViewById(R.id.buttonPublish)).getText().toString());
        pageLoads();
        assertTrue(lastScript().contains("src=\\\"http://cms.example/media/old.png\\\""));

        publish("新标题", "<p>新</p>");
        // The editor finishes only after the server accepts the update, so the test polls instead
        // of asserting at once.
        TestSupport.waitUntil(activity::isFinishing);
        assertEquals("新标题", mine.title);
        assertEquals("<p>新</p>", mine.content);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Handing the editor's result intent back to the article page checks that the page redraws
        // its title from it.
        shadowOf(page).receiveResult(edit, Activity.RESULT_OK, shadowOf(activity).getResultIntent());
        assertEquals("新标题", shownTitle(page));
    }

    @Test
    public void aDraftIsKeptOnBackAndShownNextTime() {
        openNew();
        ((EditText) activity.findViewById(R.id.editTextTitle)).setText("草稿标题");
        // Back asks the page for its content, and the activity finishes only once pageAnswers
        // supplies it; the title and content are then kept as a draft.
        activity.getOnBackPressedDispatcher().onBackPressed();
        pageAnswers("<p>草稿</p>");
        assertTrue(activity.isFinishing());

        openNew();
        assertEquals("草稿标题", ((EditText) activity.findViewById(R.id.editTextTitle)).getText().toString());
        pageLoads();
        // A new editor restores the draft title at once, but the content only after the page
        // loads, through setEditorContent.
        assertEquals("javascript:setEditorContent(\"<p>草稿</p>\");", lastScript());
    }

    // ---- the media picker ----

    private MediaPickerDialog picker(boolean image) {
        WebAppInterface page = (WebAppInterface) web().getJavascriptInterface("Android");
        if (image) {
            page.insertImage();
        } else {
            page.insertVideo();
        }
        // The insert call sets currentDialog, so the dialog is read from that field and not looked
        // up.
        return activity.currentDialog;
    }

    private static List<Media> items(MediaPickerDialog d) {
        RecyclerView rv = d.findViewById(R.id.rvMedia);
        // Reading the adapter's snapshot checks titles without waiting for rows to be laid out.
        return ((MediaAdapter) rv.getAdapter()).snapshot().getItems();
    }

    private static List<String> titles(MediaPickerDialog d) {
        List<String> t = new ArrayList<>();
        items(d).forEach(m -> t.add(m.getTitle()));
        return t;
    }

    private static View row(MediaPickerDialog d, int position) throws InterruptedException {
        RecyclerView rv = d.findViewById(R.id.rvMedia);
        // Rows exist only once the RecyclerView has bound a holder at that position, so this waits
        // for one.
        TestSupport.waitUntil(() -> rv.findViewHolderForAdapterPosition(position) != null);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void uploadImage(String title) throws Exception {
        // Three bytes labelled image/png are uploaded through the app's own ApiClient as the
        // logged-in user, before the editor opens.
        RequestBody file = RequestBody.create(new byte[] {1, 2, 3}, MediaType.parse("image/png"));
        ApiClient.getInstance().getApiService().uploadUserImage(
                RequestBody.create(title, MediaType.parse("text/plain")),
                MultipartBody.Part.createFormData("image", "a.png", file)).execute();
    }

    @Test
    public void imagesAreListedSearchedDeletedAndInserted() throws Exception {
        uploadImage("红球走势");
        uploadImage("蓝球走势");
        openNew();
        MediaPickerDialog d = picker(true);
        // The list is newest first: 蓝球走势 was uploaded second and is expected at the top.
        TestSupport.waitUntil(() -> titles(d).equals(List.of("蓝球走势", "红球走势")));

        EditText search = d.findViewById(R.id.etSearch);
        search.setText("红");
        TestSupport.waitUntil(() -> titles(d).equals(List.of("红球走势")));
        View row = row(d, 0);
        // A long click reveals the row's delete button; deleting the only match leaves the
        // filtered list empty.
        row.performLongClick();
        View delete = row.findViewById(R.id.btn_delete);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        TestSupport.waitUntil(() -> titles(d).isEmpty());

        search.setText("");
        TestSupport.waitUntil(() -> titles(d).equals(List.of("蓝球走势")));
        String url = items(d).get(0).getImage();
        row(d, 0).performClick();
        // Tapping a row inserts that item's URL into the page and closes the dialog.
        assertEquals("javascript:insertImageLink(\"" + url + "\");", lastScript());
        assertFalse(d.isShowing());
    }

    /** A list that can't be had hides the loading indicator. */
    @Test
    public void aFailedListHidesTheLoadingIndicator() throws Exception {
        openNew();
        // The stub fails the next request matching this pattern and then clears failNext, so the
        // wait proves both that the list request was made and that the indicator hid afterwards.
        backend.failNext = Pattern.compile("api/user-images/");
        MediaPickerDialog d = picker(true);
        View indicator = d.findViewById(R.id.customRefreshIndicator);
        TestSupport.waitUntil(() -> backend.failNext == null && indicator.getVisibility() == View.GONE);
    }

    /**
     * The upload button asks for the media permission, then opens the file picker; both cover the
     * editor (paused) until the picked file comes back.
     */
    private void pickFile(MediaPickerDialog d, String permission, String type, File file) {
        d.findViewById(R.id.btnUpload).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(permission, asked.requestedPermissions[0]);
        // The permission prompt and the file picker cover the editor, so it is paused first and
        // resumed only after the picked file is delivered, in the order a device would follow.
        controller.pause();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        // Robolectric shows no permission prompt, so the grant is recorded on the application and
        // the result callback is invoked by hand.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals(type, pick.getType());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        controller.resume();
    }

    private static File tempFile(String name, int size) throws Exception {
        // A fresh temp directory keeps the file name exact, since tests check that the listed URL
        // ends with it.
        File f = new File(Files.createTempDirectory("media").toFile(), name);
        Files.write(f.toPath(), new byte[size]);
        return f;
    }

    @Test
    public void anUploadShowsItsProgressAndTheNewImageIsListed() throws Exception {
        openNew();
        MediaPickerDialog d = picker(true);
        pickFile(d, Manifest.permission.READ_MEDIA_IMAGES, "image/*", tempFile("photo.png", 50_000));

        ProgressBar bar = d.findViewById(R.id.uploadProgressBar);
        TextView text = d.findViewById(R.id.uploadProgressText);
        assertTrue(d.isShowing());
        // The bar shows as soon as the file comes back; once the image is listed, it is hidden but
        // left at 100 with 100% text.
        assertEquals(View.VISIBLE, bar.getVisibility());
        TestSupport.waitUntil(() -> items(d).size() == 1);
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals(100, bar.getProgress());
        assertEquals("100%", text.getText().toString());
        assertTrue(items(d).get(0).getImage().endsWith("photo.png"));
    }

    @Test
    public void aVideoIsUploadedAndInsertedAsAVideo() throws Exception {
        openNew();
        MediaPickerDialog d = picker(false);
        assertEquals("上传视频", ((Button) d.findViewById(R.id.btnUpload)).getText().toString());
        pickFile(d, Manifest.permission.READ_MEDIA_VIDEO, "video/*", tempFile("clip.mp4", 4_000));
        TestSupport.waitUntil(() -> items(d).size() == 1);
        Media video = items(d).get(0);
        // A video item carries no image URL.
        assertNull(video.getImage());

        row(d, 0).performClick();
        String js = lastScript();
        // The script is passed as the assertion message so a failure shows what was run.
        assertTrue(js, js.startsWith("javascript:insertVideoLink(") && js.contains("clip.mp4"));
    }
}
