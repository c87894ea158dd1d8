package com.dalbeto.player;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Endereço do gateway e token salvo, lidos num só lugar, e uma chamada HTTP com corpo JSON.
 * O endereço vem de SharedPreferences "btv_auth", chave "api_base_url".
 */
final class ApiClient {

    private ApiClient() {}

    static final String PREFS_NAME = "btv_auth";
    static final String PREF_AUTH_TOKEN = "auth_token";
    static final String PREF_API_BASE_URL = "api_base_url";
    static final String DEFAULT_API_BASE_URL = "https://gateway.streaming.example";

    /** Endereço base sem espaços; vazio quando a preferência foi gravada vazia. */
    static String baseUrl(Context context) {
        String base = prefs(context).getString(PREF_API_BASE_URL, DEFAULT_API_BASE_URL);
        return base != null ? base.trim() : "";
    }

    /** Token salvo pelo login, ou null quando não há. */
    static String token(Context context) {
        String token = prefs(context).getString(PREF_AUTH_TOKEN, null);
        return token == null || token.trim().isEmpty() ? null : token.trim();
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** Status e corpo de uma resposta; a partir de 400 o corpo vem do error stream. */
    static final class Response {
        final int code;
        final String body;

        Response(int code, String body) {
            this.code = code;
            this.body = body;
        }
    }

    /** Faz a chamada; token e jsonBody podem ser null. */
    static Response request(String method, String url, String token, String jsonBody) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod(method);
        if (token != null) {
            conn.setRequestProperty("Authorization", "Bearer " + token);
        }
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setConnectTimeout(20000);
        conn.setReadTimeout(20000);
        if (jsonBody != null) {
            conn.setDoOutput(true);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(jsonBody.getBytes(StandardCharsets.UTF_8));
            }
        }
        int code = conn.getResponseCode();
        InputStream stream = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
        StringBuilder body = new StringBuilder();
        if (stream != null) {
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    body.append(line);
                }
            }
        }
        conn.disconnect();
        return new Response(code, body.toString());
    }
}
