/*
 * Sign-in screen and app entry point. onCreate skips the form when ApiClient already holds a saved
 * token. Otherwise attemptLogin checks the fields on the UI thread, sends the credentials as JSON
 * on a worker thread, and either saves the returned token and opens MainActivity or shows the
 * error. The button stays disabled while a request is in flight.
 */
package com.dalbeto.player;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;

/**
 * Tela de entrada (launcher): {@code POST /api/login}; o token vai para "btv_auth"/"auth_token",
 * onde os repositórios o leem. Com token salvo, segue direto para o {@link MainActivity}.
 */
public class LoginActivity extends AppCompatActivity {

    private EditText usernameEdit;
    private EditText passwordEdit;
    private Button loginButton;
    private TextView errorView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Redirecting before setContentView leaves the view fields null, which is fine because
        // finish follows right away.
        if (ApiClient.token(this) != null) {
            openMain();
            return;
        }
        setContentView(R.layout.activity_login);
        usernameEdit = findViewById(R.id.username_edit_text);
        passwordEdit = findViewById(R.id.password_edit_text);
        loginButton = findViewById(R.id.login_button);
        errorView = findViewById(R.id.error_message);
        loginButton.setOnClickListener(v -> attemptLogin());
    }

    private void attemptLogin() {
        String username = usernameEdit.getText().toString().trim();
        // The password is not trimmed, so leading or trailing spaces are sent as typed; only an
        // empty password is refused.
        String password = passwordEdit.getText().toString();
        if (username.isEmpty() || password.isEmpty()) {
            errorView.setText("Informe usuário e senha.");
            return;
        }
        String base = ApiClient.baseUrl(this);
        if (base.isEmpty()) {
            errorView.setText("API_BASE_URL vazio");
            return;
        }
        errorView.setText("");
        // Disabling the button blocks a second request while this one runs; every failure path
        // below enables it again.
        loginButton.setEnabled(false);
        new Thread(() -> {
            String error;
            try {
                String body = new JSONObject().put("username", username).put("password", password).toString();
                ApiClient.Response response = ApiClient.request("POST", base + "/api/login", null, body);
                // The body is parsed whatever the status is, so an error reply that is not JSON
                // ends in the catch, and the JSON parser's message is shown instead of the HTTP
                // status.
                JSONObject reply = new JSONObject(response.body);
                String token = reply.optString("token", "").trim();
                // Both conditions are needed: a 200 reply without a token still counts as a
                // failure.
                if (response.code == 200 && !token.isEmpty()) {
                    // apply writes in the background, but the in-memory value is visible at once
                    // to ApiClient.token, which MainActivity reads next.
                    ApiClient.prefs(this).edit().putString(ApiClient.PREF_AUTH_TOKEN, token).apply();
                    runOnUiThread(this::openMain);
                    return;
                }
                // The server's "error" text is preferred; without it, for example, a 401 reply
                // shows "HTTP 401".
                error = reply.optString("error", "HTTP " + response.code);
            } catch (Exception e) {
                error = e.getMessage() != null ? e.getMessage() : "Erro";
            }
            // error is assigned in two branches and so is not effectively final; this copy lets
            // the lambda capture it.
            String message = error;
            runOnUiThread(() -> {
                loginButton.setEnabled(true);
                errorView.setText(message);
            });
        }, "btv-login").start();
    }

    private void openMain() {
        startActivity(new Intent(this, MainActivity.class));
        // Finishing removes the sign-in screen from the back stack, so Back in MainActivity does
        // not return here.
        finish();
    }
}
