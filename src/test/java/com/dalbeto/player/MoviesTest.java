/*
 * Robolectric tests of the movie catalog inside MainActivity's channel list. setUp waits for live
 * channel 1 to play, opens the list with the movie category and selects Filmes. The tests then
 * browse movie categories, play a movie, return to live TV with Back, and check the errors for a
 * movie the gateway refuses and for one whose stream never plays.
 */
package com.dalbeto.player;

import static com.dalbeto.player.TestSupport.*;
import static org.junit.Assert.*;

import android.view.KeyEvent;

import com.google.android.exoplayer2.ui.PlayerView;

import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.GatewayStub;

/** Job 6: the movie catalog in the channel list, and playing a movie. */
@RunWith(RobolectricTestRunner.class)
public class MoviesTest {
    private GatewayStub stub;
    private MainActivity a;

    @Before
    public void setUp() throws Exception {
        stub = new GatewayStub(Paths.get("stubs"), 0);
        pointAt(stub, true);
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waiting for the first channel to be ready means live TV is playing before movies are
        // opened, so Back can be checked for returning to it.
        waitUntil(() -> text(a, R.id.channel_number).equals("1 / 3") && !visible(a, R.id.hls_retry_banner));
        openListWithMovies(a);
        click(a, R.id.categories_recycler_view, "Filmes | 3");
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    @Test
    public void aPickedMoviePlaysAndBackResumesLive() throws Exception {
        // In the Filmes category the rows are movie groups, with the movie count as the
        // description.
        assertEquals(Arrays.asList("1 | Ação | 2 filmes", "2 | Filmes | 1 filme"), rows(a, R.id.channels_recycler_view));
        click(a, R.id.channels_recycler_view, "1 | Ação | 2 filmes");
        assertEquals(Arrays.asList("1 | Operação Resgate | Uma equipe contra o relógio.",
                "2 | Fuga Noturna | Perseguição pela cidade."), rows(a, R.id.channels_recycler_view));
        // Inside a group, Back returns to the group rows instead of closing the list.
        press(a, KeyEvent.KEYCODE_BACK);
        assertEquals("1 | Ação | 2 filmes", rows(a, R.id.channels_recycler_view).get(0));
        // The first CENTER opens the focused group Ação; the second plays its first movie.
        press(a, KeyEvent.KEYCODE_DPAD_CENTER);
        press(a, KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(visible(a, R.id.channel_list_overlay));

        // A movie shows "VOD" in place of the "n / 3" channel number.
        waitUntil(() -> text(a, R.id.channel_number).equals("VOD") && !visible(a, R.id.hls_retry_banner));
        assertEquals("Operação Resgate", text(a, R.id.channel_title));
        assertEquals("Tentativa 1/3 — Operação Resgate", text(a, R.id.hls_retry_banner));
        // Movies get the player controls, for seeking and pausing.
        assertTrue(((PlayerView) a.findViewById(R.id.player_view)).getUseController());

        // Back from a movie goes back to live channel 1 and keeps the activity open.
        press(a, KeyEvent.KEYCODE_BACK);
        assertEquals("1 / 3", text(a, R.id.channel_number));
        waitUntil(() -> !visible(a, R.id.hls_retry_banner));
        assertFalse(a.isFinishing());
    }

    @Test
    public void anUnknownOrFailingMovieShowsAnError() throws Exception {
        click(a, R.id.channels_recycler_view, "2 | Filmes | 1 filme");
        // The gateway does not know this movie, so the error shows "Filme:" followed by the HTTP
        // status and body.
        click(a, R.id.channels_recycler_view, "1 | Filme Retirado | Saiu do catálogo.");
        waitUntil(() -> visible(a, R.id.stream_error_overlay));
        assertTrue(text(a, R.id.stream_error_text).startsWith("Filme: HTTP 404: "));

        // MENU reopens the list, which has to be browsed again down to the group.
        press(a, KeyEvent.KEYCODE_MENU);
        click(a, R.id.categories_recycler_view, "Filmes | 3");
        click(a, R.id.channels_recycler_view, "1 | Ação | 2 filmes");
        click(a, R.id.channels_recycler_view, "2 | Fuga Noturna | Perseguição pela cidade.");
        waitUntil(() -> text(a, R.id.hls_retry_banner).equals("Tentativa 1/3 — Fuga Noturna"));
        // This movie's stream fails every attempt, so after its retries the movie-specific message
        // is shown instead of a skip.
        advanceUntil(() -> visible(a, R.id.stream_error_overlay));
        assertEquals("Não foi possível reproduzir o filme.", text(a, R.id.stream_error_text));
    }
}
