/*
 * Checks the gateway for a newer build of the app and installs it. checkUpdate reads the base
 * address through ApiClient, asks GET /api/app/update without a token, and compares the reply's
 * version_code with the installed versionCode. The answer arrives on the Callback from a
 * background thread. downloadAndInstall is a separate step the caller triggers with the
 * download_url it got: it saves the APK in the app cache and hands the installer a FileProvider
 * URI. Installing can need the "unknown sources" permission first, which canRequestInstallPackages
 * and requestInstallPermission check and request.
 */
package com.dalbeto.player;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Atualização do app: {@code GET /api/app/update} comparado com o versionCode instalado; baixa o
 * APK para o cache do app e o entrega ao instalador via FileProvider.
 */
public final class AppUpdateChecker {

    private AppUpdateChecker() {}

    private static final String TAG = "BTV:Update";

    /**
     * Exactly one method is called per check: onUpdateAvailable, onNoUpdate or onError.
     */
    public interface Callback {
        void onUpdateAvailable(boolean required, String versionName, String downloadUrl, String releaseNotes);

        void onNoUpdate();

        void onError(String message);
    }

    /** Os callbacks são chamados na thread de trabalho. */
    public static void checkUpdate(Context context, Callback callback) {
        // The thread keeps the application context, not the caller's, so an Activity that closes
        // during the request is not held.
        Context app = context.getApplicationContext();
        new Thread(() -> {
            try {
                String base = ApiClient.baseUrl(app);
                // A blank stored address gives an empty string, and the check stops with an error
                // before any URL is built.
                if (base.isEmpty()) {
                    callback.onError("API_BASE_URL vazio");
                    return;
                }
                ApiClient.Response response = ApiClient.request("GET", base + "/api/app/update", null, null);
                if (response.code != 200) {
                    callback.onError("HTTP " + response.code + ": " + response.body);
                    return;
                }
                JSONObject info = new JSONObject(response.body);
                long installed = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).getLongVersionCode();
                // A reply without version_code counts as 0, which is never above an installed
                // build, so it ends in onNoUpdate. With installed 12 and version_code 13, an
                // update is offered.
                if (info.optLong("version_code", 0) > installed) {
                    callback.onUpdateAvailable(info.optBoolean("required", false),
                            info.optString("version_name", ""), info.optString("download_url", ""),
                            info.optString("release_notes", ""));
                } else {
                    callback.onNoUpdate();
                }
            } catch (Exception e) {
                Log.w(TAG, "check update", e);
                // Exceptions without a message, such as some JSON or network failures, still
                // report the text "Erro".
                callback.onError(e.getMessage() != null ? e.getMessage() : "Erro");
            }
        }, "btv-update").start();
    }

    /**
     * This only reports whether the app may start package installs; it does not ask for the
     * permission.
     */
    public static boolean canRequestInstallPackages(Context context) {
        return context.getPackageManager().canRequestPackageInstalls();
    }

    /** Abre a tela "fontes desconhecidas" deste app. */
    public static void requestInstallPermission(Activity activity, int requestCode) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + activity.getPackageName()));
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * The url is used as given, and nothing here checks that the permission was granted; if it was
     * not, the installer is left to refuse.
     */
    public static void downloadAndInstall(Activity activity, String url) {
        new Thread(() -> {
            try {
                File dir = new File(activity.getCacheDir(), "updates");
                // An existing folder is reused; a failure to create it ends up in the Toast path
                // below.
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new IOException("Sem pasta " + dir);
                }
                // The fixed file name means each download overwrites the previous one instead of
                // filling the cache.
                File apk = new File(dir, "update.apk");
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(20000);
                conn.setReadTimeout(20000);
                if (conn.getResponseCode() != 200) {
                    throw new IOException("HTTP " + conn.getResponseCode());
                }
                try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(apk)) {
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                    }
                }
                conn.disconnect();
                // The authority must match a FileProvider declared for this package with access to
                // this cache folder, or getUriForFile throws and the Toast path runs.
                Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", apk);
                Intent install = new Intent(Intent.ACTION_VIEW)
                        .setDataAndType(uri, "application/vnd.android.package-archive")
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // The read grant flag lets the installer open the content URI. The activity is
                // started on the UI thread because this code runs on the download thread.
                activity.runOnUiThread(() -> activity.startActivity(install));
            } catch (Exception e) {
                Log.e(TAG, "download", e);
                activity.runOnUiThread(() -> Toast.makeText(activity,
                        "Falha ao baixar a atualização: " + e.getMessage(), Toast.LENGTH_LONG).show());
            }
        }, "btv-update-download").start();
    }
}
