/*
 * Robolectric tests of live TV in MainActivity against a local GatewayStub that serves files from
 * the stubs folder. Each test starts a stub, points the app at it with a saved token, and drives
 * the activity with key presses, clicks and clock advances from TestSupport. They cover the first
 * channel playing, the errors shown when no channel can play, zapping with wrap-around, retrying
 * and skipping a failing stream, and picking channels from the two-panel list.
 */
package com.dalbeto.player;

import static com.dalbeto.player.TestSupport.*;
import static org.junit.Assert.*;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.GatewayStub;

/** Jobs 2 to 5: live start, zapping, retry and auto-skip, the channel list. */
@RunWith(RobolectricTestRunner.class)
public class LiveTvTest {
    /**
     * Gives the no-stream case a scratch folder for a custom channels.json, which is deleted after
     * each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private GatewayStub stub;
    private ActivityController<MainActivity> live;

    @Before
    public void setUp() throws Exception {
        stub = new GatewayStub(Paths.get("stubs"), 0);
        // With true a token is saved; with false MainActivity reports "Sem token", as the no-token
        // case below shows.
        pointAt(stub, true);
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    /** MainActivity started, with channel 1 READY. */
    private MainActivity startLive() throws InterruptedException {
        live = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = live.get();
        // The retry banner hides once the stream is ready, so this waits for real playback and not
        // just for the channel to be chosen.
        waitUntil(() -> text(a, R.id.channel_number).equals("1 / 3") && !visible(a, R.id.hls_retry_banner));
        return a;
    }

    @Test
    public void startPlaysTheFirstChannelWithAStream() throws Exception {
        MainActivity a = startLive();
        assertEquals("Canal Notícias", text(a, R.id.channel_title));
        assertEquals("Notícias", text(a, R.id.channel_category));
        assertEquals("Jornalismo 24 horas", text(a, R.id.channel_description));
        // The banner text stays after the banner hides, which is how the first attempt can still
        // be checked.
        assertEquals("Tentativa 1/3 — Canal Notícias", text(a, R.id.hls_retry_banner));
        assertFalse(visible(a, R.id.stream_error_overlay));

        Player player = ((PlayerView) a.findViewById(R.id.player_view)).getPlayer();
        // Pause and stop stand for pressing Home. Playback must pause, and restart plus resume
        // must turn playWhenReady back on.
        live.pause().stop();
        assertFalse("Home pauses the channel", player.getPlayWhenReady());
        live.restart().resume();
        assertTrue(player.getPlayWhenReady());
    }

    @Test
    public void startShowsWhyNoChannelPlays() throws Exception {
        pointAt(stub, false);
        MainActivity noToken = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> text(noToken, R.id.channel_description).equals("Sem token"));
        assertTrue(visible(noToken, R.id.stream_error_overlay));
        assertEquals("Sem token", text(noToken, R.id.stream_error_text));

        stub.stop();
        // The only channel has an empty url_hls, so ChannelsRepository drops it and the list is
        // empty, not an error.
        stub = new GatewayStub(dataFolder(tmp.getRoot().toPath(), "channels.json",
                "[{\"id\":\"1\",\"title\":\"Rádio\",\"url_hls\":\"\"}]"), 0);
        pointAt(stub, true);
        MainActivity noStream = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> text(noStream, R.id.channel_description).equals("Nenhum canal com stream."));
        assertEquals("Nenhum canal disponível (sem url_hls).", text(noStream, R.id.stream_error_text));

        // The stub answers this unknown token with 401, and the status and body are shown in the
        // description.
        ApiClient.prefs(noStream).edit().putString(ApiClient.PREF_AUTH_TOKEN, "revogado").commit();
        MainActivity rejected = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> text(rejected, R.id.channel_description).startsWith("HTTP 401: "));
        assertTrue(visible(rejected, R.id.stream_error_overlay));

        // A single space is trimmed to empty by ApiClient.baseUrl, so the request is never sent.
        ApiClient.prefs(noStream).edit().putString(ApiClient.PREF_API_BASE_URL, " ").commit();
        MainActivity noAddress = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> text(noAddress, R.id.channel_description).equals("API_BASE_URL vazio"));
    }

    @Test
    public void zappingWrapsAroundAndTheInfoHides() throws Exception {
        MainActivity a = startLive();
        press(a, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("2 / 3", text(a, R.id.channel_number));
        assertEquals("Canal Esportes", text(a, R.id.channel_title));
        waitUntil(() -> !visible(a, R.id.hls_retry_banner));
        assertEquals("Ao vivo", text(a, R.id.channel_description));
        assertTrue(visible(a, R.id.info_overlay));
        // The info overlay hides after a timeout; 8000 ms of virtual time is enough for it to go
        // away.
        advance(8000);
        assertFalse(visible(a, R.id.info_overlay));

        // Two UP presses from channel 2 pass channel 1 and wrap to channel 3, and each press shows
        // the info again.
        press(a, KeyEvent.KEYCODE_DPAD_UP);
        press(a, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("3 / 3", text(a, R.id.channel_number));
        assertTrue(visible(a, R.id.info_overlay));
        press(a, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("1 / 3", text(a, R.id.channel_number));
    }

    @Test
    public void aFailingChannelIsRetriedThenSkipped() throws Exception {
        MainActivity a = startLive();
        // Records every banner text in order, including ones that are replaced before any wait
        // could see them.
        List<String> banners = new ArrayList<>();
        ((TextView) a.findViewById(R.id.hls_retry_banner)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                banners.add(s.toString());
            }
        });
        // UP from channel 1 wraps to channel 3, whose stream the stub never serves.
        press(a, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("Canal Fora do Ar", text(a, R.id.channel_title));
        advanceUntil(() -> text(a, R.id.channel_number).equals("1 / 3"));
        waitUntil(() -> !visible(a, R.id.hls_retry_banner));
        // Three attempts five seconds apart, then a skip to the next channel, which wraps from 3
        // back to 1.
        assertEquals(Arrays.asList(
                "Tentativa 1/3 — Canal Fora do Ar",
                "Nova tentativa em 5s (2/3) — Canal Fora do Ar",
                "Tentativa 2/3 — Canal Fora do Ar",
                "Nova tentativa em 5s (3/3) — Canal Fora do Ar",
                "Tentativa 3/3 — Canal Fora do Ar",
                "Tentativa 1/3 — Canal Notícias"), banners);

        // With the stub down every stream fails, so after retries and skips the app stops on an
        // error and stays on channel 1 instead of looping.
        stub.stop();
        press(a, KeyEvent.KEYCODE_DPAD_DOWN);
        advanceUntil(() -> visible(a, R.id.stream_error_overlay));
        assertEquals("Não foi possível reproduzir os canais. Abra a lista (OK) e escolha outro.",
                text(a, R.id.stream_error_text));
        assertEquals("1 / 3", text(a, R.id.channel_number));
    }

    @Test
    public void theChannelListPicksByKeysAndTouch() throws Exception {
        MainActivity a = startLive();
        openListWithMovies(a);
        assertEquals(Arrays.asList("Todos | 3", "Filmes | 3", "Notícias | 1", "Esportes | 1", "Variedades | 1"),
                rows(a, R.id.categories_recycler_view));
        // The right panel opens filtered to one category, and its row numbers count within that
        // filtered list.
        assertEquals(Arrays.asList("1 | Canal Notícias | Jornalismo 24 horas"), rows(a, R.id.channels_recycler_view));

        // LEFT moves focus to the categories, DOWN moves one row and CENTER applies it. Getting
        // Esportes shows the focus started on Notícias.
        press(a, KeyEvent.KEYCODE_DPAD_LEFT);
        press(a, KeyEvent.KEYCODE_DPAD_DOWN);
        press(a, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(Arrays.asList("1 | Canal Esportes"), rows(a, R.id.channels_recycler_view));
        press(a, KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(visible(a, R.id.channel_list_overlay));
        // Esportes is row 1 in the filtered list but channel 2 of 3 in the full one.
        assertEquals("2 / 3", text(a, R.id.channel_number));

        press(a, KeyEvent.KEYCODE_MENU);
        click(a, R.id.categories_recycler_view, "Todos | 3");
        click(a, R.id.channels_recycler_view, "3 | Canal Fora do Ar | Stream ausente");
        assertFalse(visible(a, R.id.channel_list_overlay));
        assertEquals("3 / 3", text(a, R.id.channel_number));

        // CENTER with the list hidden opens it, while CENTER inside the list selects the focused
        // row.
        press(a, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(visible(a, R.id.channel_list_overlay));
        press(a, KeyEvent.KEYCODE_BACK);
        assertFalse(visible(a, R.id.channel_list_overlay));
        press(a, KeyEvent.KEYCODE_MENU);
        // The exit button only closes the list; the activity keeps running.
        a.findViewById(R.id.channel_list_exit_button).performClick();
        assertFalse(visible(a, R.id.channel_list_overlay));
        assertFalse(a.isFinishing());
    }
}
