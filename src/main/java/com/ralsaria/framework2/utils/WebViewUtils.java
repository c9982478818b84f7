/*
 * Downloads a file linked from a WebView into the app's downloads cache folder and opens images in
 * a separate activity. The download first checks that the target path resolves inside that folder,
 * then shows an indeterminate progress dialog while Volley fetches the file; success replaces it
 * with an alert offering to open the file, and failure with a toast.
 */
package com.ralsaria.framework2.utils;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.error.VolleyError;
import com.android.volley.request.DownloadRequest;
import com.ralsaria.framework2.net.volley.VolleyHelper;

import java.io.File;
import java.io.IOException;

public class WebViewUtils {
    /**
     * 下载webView中的文件附件
     *
     * @param webView  发起下载的webView
     * @param fileName 文件名
     * @param path     下载文件的地址
     */
    public static void downloadAttachment(final WebView webView, String fileName, String path) {
        final Context context = webView.getContext();
        // Appending "." makes the canonical path resolve to the downloads folder itself, giving
        // the base for the containment check.
        final File folder = new File(AppCacheUtils.getPathByFolderType(AppCacheUtils.FolderType.downloads), ".");
        final File file = new File(AppCacheUtils.getPathByFolderType(AppCacheUtils.FolderType.downloads), fileName);
        // Rejects names that escape the folder: for example, "../a.pdf" resolves to the parent
        // directory and fails the prefix test, so no request is queued.
        if (!isInsideFolder(folder, file)) {
            Toast.makeText(context, "下载文件失败，请重试！", Toast.LENGTH_SHORT).show();
            return;
        }
        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("正在下载文件，请等待！");
        progressDialog.show();
        // Both listeners dismiss the progress dialog, so it closes whether the download succeeds
        // or fails.
        DownloadRequest downloadRequest = new DownloadRequest(path, file.getPath(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        new AlertDialog.Builder(context).setTitle("提示").setMessage("下载成功！文件的保存路径：" + file.getPath())
                                .setNegativeButton("取消", null)
                                .setPositiveButton("打开文件", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The negative button passes null and only closes the
                                        // alert.
                                        FileOpener.openFile(context, file);
                                    }
                                }).show();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                progressDialog.dismiss();
                Toast.makeText(context, "下载文件失败，请重试！", Toast.LENGTH_SHORT).show();
            }
        });
        VolleyHelper.getRequestQueue().add(downloadRequest);
    }

    /**
     * Canonical paths resolve "..", "." and symbolic links before comparing. The trailing
     * separator keeps "/downloads2/x" from matching base "/downloads", and the folder itself does
     * not count as inside it. An IOException counts as outside.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            String base = folder.getCanonicalPath();
            String target = file.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Starts the activity by its class-name string, passing the image path under "img_url" and the
     * string "1" under "is_webview".
     */
    public static void openImage(WebView webView, String imagePath) {
        ComponentName componentName = new ComponentName(webView.getContext(),
                "com.meltetra.project.oem.activity.BigImageActivity");
        Intent intent = new Intent();
        intent.putExtra("img_url", imagePath);
        intent.putExtra("is_webview", "1");
        intent.setComponent(componentName);
        webView.getContext().startActivity(intent);
    }
}
