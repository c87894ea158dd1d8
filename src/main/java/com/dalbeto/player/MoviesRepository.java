/*
 * Loads the movie catalog and, per movie, its HLS playback URL from the backend, each on a new
 * background thread. Both fetchers read the saved bearer token, get the base URL from ApiClient,
 * send an authenticated GET and read the whole body as UTF-8 before interpreting it. Every
 * outcome, exceptions included, goes back through postMain, so listener callbacks run on the main
 * thread and never on the worker. Nothing is cached between calls.
 */
package com.dalbeto.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Catálogo de filmes: {@code GET /api/movies} com Bearer e parsing JSON.
 * Campos relevantes por item: {@code id} (string), {@code title}, {@code description}, {@code trailer} (URL para reprodução),
 * {@code cover} (miniatura), opcionalmente {@code cat_label} no nível do bloco (usado como categoria).
 * {@code cat_label} vazio → "Filmes". HLS completo: {@code GET /api/movie/:id} → {@code url_hls}.
 */
public final class MoviesRepository {

    private MoviesRepository() {}

    /**
     * Both fetchers read the token from this private preferences file and key; a missing or
     * whitespace-only value ends the call with "Sem token" before any network work.
     */
    private static final String PREFS_NAME = "btv_auth";
    private static final String PREF_AUTH_TOKEN = "auth_token";
    private static final String TAG = "BTV:Filmes";

    public static void fetchMoviesAsync(Context context, MoviesListener listener) {
        Context app = context.getApplicationContext();
        new Thread(() -> {
            try {
                SharedPreferences prefs = app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                String token = prefs.getString(PREF_AUTH_TOKEN, null);
                if (token == null || token.trim().isEmpty()) {
                    postMain(app, () -> listener.onError("Sem token"));
                    return;
                }
                String base = ApiClient.baseUrl(app);
                if (base.isEmpty()) {
                    postMain(app, () -> reportMissingBaseUrl(listener));
                    return;
                }
                String url = base + "/api/movies";
                Log.d(TAG, "GET " + url);
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Authorization", "Bearer " + token.trim());
                conn.setRequestProperty("Content-Type", "application/json");
                // Each limit is 20 s; a timeout throws and is reported through the catch block
                // with the exception message.
                conn.setConnectTimeout(20000);
                conn.setReadTimeout(20000);
                int code = conn.getResponseCode();
                // For codes 400 and up, the error stream keeps the server's message; if it is
                // null, the fallback getInputStream throws for such codes, so the call ends in the
                // catch block instead of the HTTP-status branch.
                InputStream stream = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
                if (stream == null) stream = conn.getInputStream();
                StringBuilder body = new StringBuilder();
                String line;
                // Closed on a read error as well, which also drops the connection.
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                    // readLine strips line breaks, so the body becomes one line; JSON still
                    // parses, but error text echoed to the listener loses its newlines.
                    while ((line = reader.readLine()) != null) {
                        body.append(line);
                    }
                }
                conn.disconnect();
                String json = body.toString();
                // Only 200 counts as success; any other code, including other 2xx codes, is
                // reported as "HTTP <code>: <body>".
                if (code != 200) {
                    postMain(app, () -> listener.onError("HTTP " + code + ": " + json));
                    return;
                }
                // When no item passes the filters, the empty list still goes to onSuccess, not
                // onError.
                List<TvChannel> movies = parseMoviesJson(json);
                Log.d(TAG, "parseados " + movies.size() + " filmes");
                postMain(app, () -> listener.onSuccess(movies));
            } catch (Exception e) {
                Log.e(TAG, "fetch movies", e);
                postMain(app, () -> listener.onError(e.getMessage() != null ? e.getMessage() : "Erro"));
            }
        }, "btv-movies").start();
    }

    private static void reportMissingBaseUrl(MoviesListener listener) {
        listener.onError("API_BASE_URL vazio");
    }

    private static List<TvChannel> parseMoviesJson(String json) throws Exception {
        List<TvChannel> out = new ArrayList<>();
        // The root must be a JSON array of category blocks; an object or malformed body makes this
        // throw, and the caller reports it through onError.
        JSONArray catArr = new JSONArray(json);
        for (int i = 0; i < catArr.length(); i++) {
            JSONObject cat = catArr.optJSONObject(i);
            if (cat == null) continue;
            // Trimmed, so a label like "  " also falls back to "Filmes".
            String catLabel = cat.optString("cat_label", "").trim();
            JSONArray content = cat.optJSONArray("content");
            if (content == null) continue;
            for (int j = 0; j < content.length(); j++) {
                JSONObject item = content.optJSONObject(j);
                if (item == null) continue;
                // Any JSON type is accepted and turned into text, e.g. numeric 42 becomes "42" and
                // 0 becomes "0", which the check below drops.
                String id = item.opt("id") != null ? String.valueOf(item.opt("id")) : "";
                String title = item.optString("title", "").trim();
                String subtitle = item.optString("subtitle", "");
                // subtitle serves only as the fallback when description is absent; neither is
                // trimmed, unlike title.
                String description = item.optString("description", subtitle);
                String poster = item.optString("cover", "").trim();
                String trailer = item.optString("trailer", "").trim();
                // Items without a usable id or title are skipped silently, so the result can be
                // shorter than all content arrays together.
                if (id.isEmpty() || "0".equals(id) || title.isEmpty()) {
                    continue;
                }
                String category = catLabel.isEmpty() ? "Filmes" : catLabel;
                // The trailer goes into TvChannel.streamUrl and the cover into thumbnail; output
                // order follows the blocks and then their content arrays.
                out.add(new TvChannel(id, title, trailer, category, poster, description));
            }
        }
        return out;
    }

    /** Resultado da busca de {@code url_hls} via /api/movie/:id. */
    public interface HlsListener {
        void onSuccess(String hlsUrl);

        void onError(String message);
    }

    /**
     * Chama GET /api/movie/:id com o token salvo.
     *
     * @param movieId id do catálogo
     */
    public static void fetchMovieHlsAsync(Context context, String movieId, HlsListener listener) {
        Context app = context.getApplicationContext();
        // A null, empty or blank id is rejected without starting a thread, but onError is still
        // posted, so it arrives asynchronously like every other outcome.
        String mid = movieId != null ? movieId.trim() : "";
        if (mid.isEmpty()) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onError("id vazio"));
            return;
        }
        new Thread(() -> {
            try {
                SharedPreferences prefs = app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                String token = prefs.getString(PREF_AUTH_TOKEN, null);
                if (token == null || token.trim().isEmpty()) {
                    postMain(app, () -> listener.onError("Sem token"));
                    return;
                }
                String base = ApiClient.baseUrl(app);
                if (base.isEmpty()) {
                    postMain(app, () -> reportMissingBaseUrlHls(listener));
                    return;
                }
                // The trimmed id is appended to the path unchanged, e.g. " 42 " gives
                // /api/movie/42.
                String urlStr = base + "/api/movie/" + mid;
                Log.d(TAG, "GET " + urlStr);
                HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Authorization", "Bearer " + token.trim());
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setConnectTimeout(20000);
                conn.setReadTimeout(20000);
                int code = conn.getResponseCode();
                InputStream stream = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
                if (stream == null) stream = conn.getInputStream();
                StringBuilder body = new StringBuilder();
                String line;
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                    while ((line = reader.readLine()) != null) {
                        body.append(line);
                    }
                }
                conn.disconnect();
                String text = body.toString();
                if (code != 200) {
                    postMain(app, () -> listener.onError("HTTP " + code + ": " + text));
                    return;
                }
                // The body must be a JSON object; only url_hls is used, and a missing or blank
                // value becomes "Sem url_hls" rather than an empty success.
                JSONObject root = new JSONObject(text);
                String hls = root.optString("url_hls", "").trim();
                if (hls.isEmpty()) {
                    postMain(app, () -> listener.onError("Sem url_hls"));
                    return;
                }
                postMain(app, () -> listener.onSuccess(hls));
            } catch (Exception e) {
                Log.e(TAG, "fetch movie hls", e);
                postMain(app, () -> listener.onError(e.getMessage() != null ? e.getMessage() : "Erro"));
            }
        }, "btv-movie-hls").start();
    }

    private static void reportMissingBaseUrlHls(HlsListener listener) {
        listener.onError("API_BASE_URL vazio");
    }

    private static void postMain(Context ctx, Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /**
     * Receives the catalog result on the main thread; each fetchMoviesAsync call ends in one call
     * to one of these two methods.
     */
    public interface MoviesListener {
        void onSuccess(List<TvChannel> movies);

        void onError(String message);
    }
}
