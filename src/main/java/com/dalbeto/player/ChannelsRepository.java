/*
 * Loads the live channel list on a worker thread and hands the result to the main thread.
 * fetchAsync first checks the saved token and then the base address from ApiClient, performs the
 * authenticated GET, and turns the JSON array into TvChannel objects with parseChannelsJson. Every
 * outcome, including exceptions, reaches the Listener through postMain, so listeners can touch
 * views directly.
 */
package com.dalbeto.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Canais ao vivo: {@code GET /api/channels} com Bearer. Canais sem {@code url_hls} ficam de fora;
 * a ordem do servidor é mantida. Todos os callbacks vão para o main looper.
 */
public final class ChannelsRepository {

    private ChannelsRepository() {}

    private static final String TAG = "BTV:Canais";

    public interface Listener {
        void onSuccess(List<TvChannel> channels);

        void onError(String message);
    }

    public static void fetchAsync(Context context, Listener listener) {
        // The thread keeps the application context, so the calling Activity is not held by the
        // request.
        Context app = context.getApplicationContext();
        new Thread(() -> {
            try {
                String token = ApiClient.token(app);
                // The token is checked before the address, so with both missing the reported error
                // is "Sem token".
                if (token == null) {
                    postMain(() -> listener.onError("Sem token"));
                    return;
                }
                String base = ApiClient.baseUrl(app);
                if (base.isEmpty()) {
                    postMain(() -> listener.onError("API_BASE_URL vazio"));
                    return;
                }
                String url = base + "/api/channels";
                Log.d(TAG, "GET " + url);
                ApiClient.Response response = ApiClient.request("GET", url, token, null);
                if (response.code != 200) {
                    postMain(() -> listener.onError("HTTP " + response.code + ": " + response.body));
                    return;
                }
                // A reply that is not a JSON array throws here and is reported through onError. An
                // empty array gives onSuccess with an empty list.
                List<TvChannel> channels = parseChannelsJson(response.body);
                Log.d(TAG, "parseados " + channels.size() + " canais com stream");
                postMain(() -> listener.onSuccess(channels));
            } catch (Exception e) {
                Log.e(TAG, "fetch channels", e);
                postMain(() -> listener.onError(e.getMessage() != null ? e.getMessage() : "Erro"));
            }
        }, "btv-channels").start();
    }

    private static List<TvChannel> parseChannelsJson(String json) throws Exception {
        List<TvChannel> out = new ArrayList<>();
        JSONArray arr = new JSONArray(json);
        for (int i = 0; i < arr.length(); i++) {
            JSONObject item = arr.optJSONObject(i);
            // Entries that are not objects, such as numbers or null, are skipped without an error.
            if (item == null) continue;
            // A url_hls made only of spaces trims to empty, so that channel is dropped as if it
            // had no stream.
            String url = item.optString("url_hls", "").trim();
            if (url.isEmpty()) continue;
            // Unlike the other fields, id is not trimmed. A missing text field becomes an empty
            // string, never null.
            out.add(new TvChannel(item.optString("id", ""), item.optString("title", "").trim(), url,
                    item.optString("category", "").trim(), item.optString("thumbnail", "").trim(),
                    item.optString("description", "").trim()));
        }
        return out;
    }

    private static void postMain(Runnable r) {
        // A new Handler is created for each post. Posting keeps the order of calls made from one
        // thread.
        new Handler(Looper.getMainLooper()).post(r);
    }
}
