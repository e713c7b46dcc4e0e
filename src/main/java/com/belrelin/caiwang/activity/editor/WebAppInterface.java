/*
 * Exposes two script-callable methods that each open a media picker dialog over the editor
 * activity, one for images and one for videos. Each call runs on the UI thread, dismisses any
 * dialog the activity still holds, makes the activity the dialog's pick callback, routes the
 * activity's upload callback to the new dialog's handleFileUpload, then shows and sizes the
 * dialog. A call that arrives after the activity has been collected does nothing.
 */
package com.belrelin.caiwang.activity.editor;

import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;

import java.lang.ref.WeakReference;

public class WebAppInterface {
    /**
     * Held weakly so the script bridge does not keep the activity alive.
     */
    private WeakReference<EditorActivity> activityRef;

    WebAppInterface(EditorActivity activity) {
        this.activityRef = new WeakReference<>(activity);
    }

    /**
     * WebView calls bridge methods on a background thread, so all dialog and window work is posted
     * to the UI thread.
     */
    @JavascriptInterface
    public void insertImage() {
        EditorActivity activity = activityRef.get();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                if (activity.currentDialog != null) {
                    activity.currentDialog.dismiss();
                    activity.currentDialog = null;
                }
                activity.currentDialog = new MediaPickerDialog(activity, "image");
                // Registers the activity for picks; the next line points its upload callback at
                // this dialog, so a file the activity picks later is uploaded and tracked in the
                // dialog now open.
                activity.currentDialog.setFileSelectCallback(activity);
                // 设置上传回调
                activity.setFileSelectCallback(activity.currentDialog::handleFileUpload);
                activity.currentDialog.show();
                // 允许空白处取消
                activity.currentDialog.setCanceledOnTouchOutside(true);

                // 清除引用
                activity.currentDialog.setOnDismissListener(dialog -> {
                    // Clears the activity's field when this dialog closes.
                    activity.currentDialog = null;
                });
                
                // 设置Dialog的大小
                Window window = activity.currentDialog.getWindow();
                // Sizes the window after show(); e.g. a 1080 × 2340 screen gives a centred 864 ×
                // 1872 dialog.
                if (window != null) {
                    WindowManager.LayoutParams params = window.getAttributes();
                    DisplayMetrics metrics = new DisplayMetrics();
                    activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
                    int screenWidth = metrics.widthPixels;
                    int screenHeight = metrics.heightPixels;
                    
                    // 设置宽度为屏幕宽度的80%
                    params.width = (int) (screenWidth * 0.8);
                    // 设置高度为屏幕高度的80%
                    params.height = (int) (screenHeight * 0.8);
                    params.gravity = Gravity.CENTER;
                    window.setAttributes(params);
                }
            });
        }
    }

    /**
     * Same steps as insertImage with the video type, so picks go to the video insert callback and
     * uploads use the video endpoint with a thumbnail.
     */
    @JavascriptInterface
    public void insertVideo() {
        EditorActivity activity = activityRef.get();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                if (activity.currentDialog != null) {
                    activity.currentDialog.dismiss();
                    activity.currentDialog = null;
                }
                activity.currentDialog = new MediaPickerDialog(activity, "video");
                activity.currentDialog.setFileSelectCallback(activity);
                activity.setFileSelectCallback(activity.currentDialog::handleFileUpload);
                activity.currentDialog.show();
                activity.currentDialog.setCanceledOnTouchOutside(true);

                activity.currentDialog.setOnDismissListener(dialog -> {
                    activity.currentDialog = null;
                });
                
                // 设置Dialog的大小
                Window window = activity.currentDialog.getWindow();
                if (window != null) {
                    WindowManager.LayoutParams params = window.getAttributes();
                    DisplayMetrics metrics = new DisplayMetrics();
                    activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
                    int screenWidth = metrics.widthPixels;
                    int screenHeight = metrics.heightPixels;
                    
                    // 设置宽度为屏幕宽度的80%
                    params.width = (int) (screenWidth * 0.8);
                    // 设置高度为屏幕高度的80%
                    params.height = (int) (screenHeight * 0.8);
                    params.gravity = Gravity.CENTER;
                    window.setAttributes(params);
                }
            });
        }
    }
}
