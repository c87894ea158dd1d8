/*
 * Robolectric tests of LoginActivity against a GatewayStub. They cover field checks before any
 * request, the server's error text, saving the token and opening MainActivity, and the shortcut
 * when a token is already stored.
 */
package com.dalbeto.player;

import static com.dalbeto.player.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.GatewayStub;

/** Job 1: sign in. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private GatewayStub stub;

    @Before
    public void setUp() throws Exception {
        stub = new GatewayStub(Paths.get("stubs"), 0);
        // false leaves no saved token, so LoginActivity shows its form instead of redirecting.
        pointAt(stub, false);
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    /**
     * Fills both fields and clicks the button, which goes through the same attemptLogin path as a
     * user.
     */
    private static void submit(LoginActivity a, String username, String password) {
        ((EditText) a.findViewById(R.id.username_edit_text)).setText(username);
        ((EditText) a.findViewById(R.id.password_edit_text)).setText(password);
        a.findViewById(R.id.login_button).performClick();
    }

    /**
     * A successful login both finishes the sign-in screen and starts MainActivity; the shadow
     * keeps the started Intent so its target can be checked.
     */
    private static void assertMainStarted(LoginActivity a) {
        assertTrue(a.isFinishing());
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void anEmptyFieldIsRefusedBeforeAnyRequest() {
        // Stopping the stub first shows the refusals need no server: any request would fail with a
        // different message.
        stub.stop();
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        submit(a, "demo", "");
        assertEquals("Informe usuário e senha.", text(a, R.id.error_message));
        // A username of one space trims to empty and is refused like a missing one.
        submit(a, " ", "demo123");
        assertEquals("Informe usuário e senha.", text(a, R.id.error_message));
        assertNull(ApiClient.token(a));
    }

    @Test
    public void theServerMessageThenTheTokenAndMain() throws Exception {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The wrong password gets the stub's error text, which LoginActivity shows through the
        // reply's "error" field.
        submit(a, "demo", "errada");
        waitUntil(() -> text(a, R.id.error_message).equals("Usuário ou senha inválidos"));
        assertFalse(a.isFinishing());
        assertNull(ApiClient.token(a));

        submit(a, "demo", "demo123");
        // Finishing happens on the UI thread after the worker saves the token, so the test waits
        // for it instead of checking at once.
        waitUntil(a::isFinishing);
        assertNotNull(ApiClient.token(a));
        assertMainStarted(a);
    }

    @Test
    public void aSavedTokenGoesStraightToMain() {
        // A saved token makes onCreate redirect before the form is built.
        pointAt(stub, true);
        assertMainStarted(Robolectric.buildActivity(LoginActivity.class).setup().get());
    }
}
