/*
 * Keeps the activity, the update info and two flags from init in static fields, so init must come
 * before update. When the server's version is newer, update shows a dialog. Its update button
 * starts download, which saves the package into the downloads cache folder and checks its SHA-1
 * when one is given. It then opens the installer. A forced update gets a dialog that cannot be
 * cancelled and has no later button.
 */
package com.ralsaria.framework2.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.error.VolleyError;
import com.android.volley.request.DownloadRequest;
import com.ralsaria.framework2.model.AppUpdateInfo;
import com.ralsaria.framework2.net.volley.VolleyHelper;

import java.io.File;

/**
 * Offers the server's version of the application when it is newer than the installed one,
 * downloads it into the downloads folder and hands it to the package installer.
 */
public class AppUpdateManager {

    private static Activity      activity;
    private static AppUpdateInfo info;
    private static boolean       silent;
    private static boolean       showProgress;

    /**
     * @param silent       true for the automatic check: nothing is said when there is no newer version
     * @param showProgress true to show the download's progress dialog
     */
    public static void init(Activity context, AppUpdateInfo updateInfo, boolean silent, boolean showProgress) {
        activity = context;
        info = updateInfo;
        AppUpdateManager.silent = silent;
        AppUpdateManager.showProgress = showProgress;
    }

    public static void update() {
        // The fields are copied into final locals for the click listener, which runs later and so
        // keeps this call's values even if init runs again.
        final Activity context = activity;
        final AppUpdateInfo updateInfo = info;
        final boolean progress = showProgress;
        if (compareVersions(updateInfo.getVersion(), AppUtils.getVerName(context)) <= 0) {
            if (!silent) {
                Toast.makeText(context, "当前已是最新版本", Toast.LENGTH_SHORT).show();
            }
            return;
        }
        // is_force may be absent; only the value 1 forces the update.
        boolean force = updateInfo.getIs_force() != null && updateInfo.getIs_force() == 1;
        String description = updateInfo.getDescription();
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle("发现新版本 V" + updateInfo.getVersion())
                .setMessage(TextUtils.isEmpty(description) ? "是否下载并安装新版本？" : description)
                .setCancelable(!force)
                .setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        download(context, updateInfo, progress);
                    }
                });
        if (!force) {
            builder.setNegativeButton("以后再说", null);
        }
        builder.show();
    }

    /**
     * Compares dotted version names part by part, numerically where both parts are numbers.
     */
    private static int compareVersions(String a, String b) {
        // Missing parts count as 0 and numeric parts compare by value, so "1.10" is newer than
        // "1.9" and "2.0" equals "2". A non-numeric part falls back to string order, so "1.0b"
        // against "1.0a" compares "0b" with "0a".
        String[] pa = a.trim().split("\\.");
        String[] pb = b.trim().split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            String x = i < pa.length ? pa[i] : "0";
            String y = i < pb.length ? pb[i] : "0";
            int c;
            try {
                c = Long.compare(Long.parseLong(x), Long.parseLong(y));
            } catch (NumberFormatException e) {
                c = x.compareTo(y);
            }
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    private static void download(final Activity context, final AppUpdateInfo updateInfo, boolean progress) {
        String url = updateInfo.getUpgrade_url();
        // The file name is everything after the URL's last slash, so a URL ending in "/app-2.apk"
        // is saved as app-2.apk. With no slash, the whole URL is used.
        final File file = new File(AppCacheUtils.getPathByFolderType(AppCacheUtils.FolderType.downloads),
                url.substring(url.lastIndexOf('/') + 1));
        final ProgressDialog dialog = progress ? new ProgressDialog(context) : null;
        if (dialog != null) {
            // The download size is not tracked, so the dialog only spins, and it cannot be
            // dismissed by the user while the request runs.
            dialog.setIndeterminate(true);
            dialog.setCancelable(false);
            dialog.setMessage("正在下载新版本，请等待！");
            dialog.show();
        }
        VolleyHelper.getRequestQueue().add(new DownloadRequest(url, file.getPath(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (dialog != null) dialog.dismiss();
                        String sha1 = updateInfo.getSha1();
                        // An empty checksum skips the check. A mismatch deletes the file, and no
                        // installer is opened.
                        if (!TextUtils.isEmpty(sha1) && !sha1.equalsIgnoreCase(FileUtils.getFileSHA1(file))) {
                            file.delete();
                            Toast.makeText(context, "安装包校验失败，请重试！", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (dialog != null) dialog.dismiss();
                        Toast.makeText(context, "下载新版本失败，请重试！", Toast.LENGTH_SHORT).show();
                    }
                }));
    }
}
