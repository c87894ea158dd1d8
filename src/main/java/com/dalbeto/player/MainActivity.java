/*
 * Runs a remote-controlled TV player screen. It fetches live channels, plays the current one in an
 * ExoPlayer, lets the D-pad zap between channels or open a two-pane guide of categories and
 * channels, and can switch to a movie catalogue played on demand. Each stream load goes through
 * beginUnifiedLoadAttempt, which arms a READY timeout. The listener's READY or error callback, or
 * that timeout, then closes the attempt through onExoReady or onHlsAttemptFailed, which retries
 * the same URL up to three times and then skips to the next channel or gives up on the movie.
 * Timers and movie-URL replies run on one main-looper Handler, and the destroyed flag stops late
 * callbacks from touching a released player.
 */
package com.dalbeto.player;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One activity holds both live and movie playback; vodMode decides whether the shared load, retry
 * and info paths use the current channel or the current movie.
 */
public class MainActivity extends AppCompatActivity {

    private static final String TAG = "BTV:Main";
    /**
     * Separate tag for the stream-load lifecycle (attempts, READY, failures, skips), so those logs
     * can be filtered apart from general screen events.
     */
    private static final String TAG_HLS = "BTV:HLS";
    /** Espera no máximo esta duração para o ExoPlayer sinalizar READY. */
    private static final int HLS_READY_TIMEOUT_MS = 5000;
    /** Delay entre cada nova tentativa de carregar a mesma URL. */
    private static final int HLS_RETRY_GAP_MS = 5000;
    /** Número máximo de carregamentos da mesma URL antes de passar ao próximo canal. */
    private static final int MAX_HLS_LOAD_ATTEMPTS = 3;

    private PlayerView playerView;
    private ExoPlayer player;
    private TextView channelNumberView;
    private TextView channelTitleView;
    private TextView channelCategoryView;
    private TextView channelDescView;
    private TextView hlsBanner;
    private FrameLayout streamErrorOverlay;
    private TextView streamErrorText;
    private FrameLayout channelListOverlay;
    private FrameLayout infoOverlay;
    private Button channelListExitButton;
    private RecyclerView categoriesRecycler;
    private RecyclerView channelsRecycler;
    private CategoryListAdapter categoryAdapter;
    private ChannelListAdapter channelAdapter;
    /**
     * Bound to the main looper, so the READY timeout, the retry delay, the info overlay auto-hide
     * and the movie-URL replies all run on the UI thread and can be cancelled with
     * removeCallbacks.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Pending READY timeout of the open attempt; it is kept so a READY, a failure or a new attempt
     * can cancel it before it fires.
     */
    private Runnable readyTimeoutRunnable;
    /**
     * Pending delayed re-run of beginUnifiedLoadAttempt; cancelHlsTimers removes it when the user
     * switches channel or movie, so an old retry cannot restart a stream the user left.
     */
    private Runnable retryRunnable;

    /**
     * Each call to scheduleInfoOverlayAutoHide restarts this window from zero.
     */
    private static final int INFO_OVERLAY_HIDE_MS = 8000;
    /**
     * Pending hide of the info overlay; it is set to null once it runs or is cancelled, which is
     * how cancelInfoOverlayHide knows there is nothing to remove.
     */
    private Runnable hideInfoOverlayRunnable;

    /**
     * Live channels from ChannelsRepository, replaced as a whole on success; positions in this
     * list are the global indices held by currentIndex and filteredToGlobal.
     */
    private List<TvChannel> channels = new ArrayList<>();
    /**
     * Index into channels of the live channel shown or being loaded. It wraps modulo the list size
     * when zapping and is not changed by movie playback, so leaving a movie returns to it.
     */
    private int currentIndex = 0;
    /** Tentativa atual de ligação ao mesmo canal (1..MAX). */
    private int loadAttempt = 1;
    /** Canais consecutivos que falharam (passagem automática); evita loop infinito. */
    private int autoSkipStreak = 0;
    /** Aguardando READY ou timeout da tentativa atual. */
    private boolean awaitingReady = false;
    /**
     * True while the guide overlay is shown; it blocks the info overlay auto-hide and switches
     * dispatchKeyEvent to guide navigation.
     */
    private boolean channelListVisible = false;
    /**
     * Set first thing in onDestroy; async replies and posted runnables return early on it because
     * the player has been released and set to null.
     */
    private boolean destroyed = false;
    /** Whether the player was playing when onStop paused it, so onStart plays it again. */
    private boolean resumePlaybackOnStart = false;
    /** The update dialog on screen, so a later resume does not open a second one on top. */
    private AlertDialog updateDialog;

    /** Rótulos das categorias na UI (mesma ordem da lista de chaves). */
    private final List<String> categoryLabels = new ArrayList<>();
    /** "Todos", {@link #KEY_VOD_FILMES} ou nome normalizado da categoria dos canais ao vivo. */
    private final List<String> categoryKeys = new ArrayList<>();
    /** Contagem por categoria. */
    private final List<Integer> categoryCounts = new ArrayList<>();

    /**
     * Sentinel key for the movie catalogue entry in categoryKeys, shown in the UI with the label
     * "Filmes".
     */
    private static final String KEY_VOD_FILMES = "__VOD_FILMES__";

    /** O que o painel da direita mostra no modo VOD (categorias de filmes). */
    private static final int VOD_PANE_CATEGORIES = 0;
    private static final int VOD_PANE_MOVIES = 1;
    /**
     * Value used when the movie entry is not the selected category or the guide has been closed.
     */
    private static final int VOD_PANE_IDLE = -1;

    /** Linhas exibidas na RecyclerView: ao vivo; no VOD = filmes ou categorias dos filmes. */
    private final List<TvChannel> displayChannels = new ArrayList<>();
    /** Índices em {@link #channels} correspondentes a cada linha de {@link #displayChannels}. */
    private final List<Integer> filteredToGlobal = new ArrayList<>();

    /** Lista plana do catálogo de filmes. */
    private final List<TvChannel> allMoviesFlat = new ArrayList<>();

    /**
     * Key of the category filling the right pane; onChannelRowActivated compares it with
     * KEY_VOD_FILMES to decide whether a row opens a movie folder, plays a movie or tunes a
     * channel.
     */
    private String selectedListKey = "Todos";
    /** Foco relativo: recycler de categorias vs lista da direita (true = categorias). */
    private boolean categoryPaneFocused = false;

    /** Painel direito VOD: {@link #VOD_PANE_CATEGORIES}, {@link #VOD_PANE_MOVIES} ou {@link #VOD_PANE_IDLE} (fora do VOD). */
    private int vodRightPane = VOD_PANE_IDLE;
    /** Categoria de filmes → lista de filmes naquela categoria. */
    private final LinkedHashMap<String, List<TvChannel>> moviesByCategory = new LinkedHashMap<>();
    /** Reprodução de filme (VOD) em curso. */
    private boolean vodMode = false;
    /**
     * Movie currently chosen; the stream-URL callbacks compare against it by identity to drop
     * replies that belong to an earlier pick.
     */
    private TvChannel currentVodMovie = null;
    /**
     * Stream URL returned by the backend for currentVodMovie. It stays null until that reply
     * arrives, and beginUnifiedLoadAttempt treats null or blank as a failed attempt.
     */
    private String vodCurrentStreamUrl = null;

    /**
     * Request code passed with the install-packages permission request made from the update
     * dialog's button.
     */
    private static final int REQUEST_INSTALL_PACKAGES = 1002;

    /**
     * Bridges ExoPlayer events into the attempt logic: reaching STATE_READY completes the open
     * attempt, and any playback error counts as a failed attempt that feeds the same retry path as
     * the timeout.
     */
    private final Player.Listener playerListener = new Player.Listener() {
        @Override
        public void onPlaybackStateChanged(int playbackState) {
            if (destroyed) {
                return;
            }
            // Buffering, idle and ended states are ignored here; an attempt that never reaches
            // READY is closed by an error or by the timeout.
            if (playbackState == Player.STATE_READY) {
                onExoReady();
            }
        }

        @Override
        public void onPlayerError(PlaybackException error) {
            if (destroyed) {
                return;
            }
            Log.w(TAG_HLS, "onPlayerError: " + error.getMessage());
            onHlsAttemptFailed("erro: " + error.getMessage());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        playerView = findViewById(R.id.player_view);
        channelNumberView = findViewById(R.id.channel_number);
        channelTitleView = findViewById(R.id.channel_title);
        channelCategoryView = findViewById(R.id.channel_category);
        channelDescView = findViewById(R.id.channel_description);
        hlsBanner = findViewById(R.id.hls_retry_banner);
        streamErrorOverlay = findViewById(R.id.stream_error_overlay);
        streamErrorText = findViewById(R.id.stream_error_text);
        channelListOverlay = findViewById(R.id.channel_list_overlay);
        infoOverlay = findViewById(R.id.info_overlay);
        channelListExitButton = findViewById(R.id.channel_list_exit_button);
        // The exit button may be absent from the layout, so it is null-checked here;
        // wireChannelListFocusChain bails out on the same condition.
        if (channelListExitButton != null) {
            channelListExitButton.setOnClickListener(v -> hideChannelList());
        }
        categoriesRecycler = findViewById(R.id.categories_recycler_view);
        channelsRecycler = findViewById(R.id.channels_recycler_view);

        // These focus listeners keep categoryPaneFocused in step when focus moves by touch or the
        // system rather than through dispatchKeyEvent, which reads the flag to decide which pane
        // gets the keys.
        categoriesRecycler.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                categoryPaneFocused = true;
            }
        });
        channelsRecycler.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                categoryPaneFocused = false;
            }
        });

        channelTitleView.setText(R.string.app_name);
        channelDescView.setText("Carregando canais…");
        hideStreamError();
        hideHlsBanner();

        // The player is built and attached before the fetch starts, so the success callback
        // already has a player to load into.
        player = new ExoPlayer.Builder(this).build();
        player.addListener(playerListener);
        // Desliga o spinner interno do PlayerView para não cobrir a video surface:
        // sem ele o usuário vê só o vídeo (ou fundo escuro), nunca o spinner.
        playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_NEVER);
        playerView.setPlayer(player);
        // vodMode is still false here, so the view starts in live mode: no controller and not
        // focusable.
        applyPlayerUiForMode();

        // Playback and the movie catalogue fetch only start after a successful, non-empty channel
        // result.
        ChannelsRepository.fetchAsync(this, new ChannelsRepository.Listener() {
            @Override
            public void onSuccess(List<TvChannel> fetched) {
                if (destroyed) {
                    return;
                }
                // A null result is treated like an empty list, which shows the "no channels" error
                // and stops there.
                channels = fetched != null ? fetched : new ArrayList<>();
                if (channels.isEmpty()) {
                    channelDescView.setText("Nenhum canal com stream.");
                    showStreamError("Nenhum canal disponível (sem url_hls).");
                    return;
                }
                // Starts at the first channel with a clear skip streak and builds the guide before
                // showing info and loading. The movie fetch comes last, so the "Filmes" row first
                // appears when showChannelList rebuilds the categories.
                currentIndex = 0;
                autoSkipStreak = 0;
                setupChannelList();
                wireChannelListFocusChain();
                updateInfoUi();
                startHlsPlaybackFromCurrentChannel();
                loadMoviesCatalog();
            }

            @Override
            public void onError(String message) {
                if (destroyed) {
                    return;
                }
                // On a fetch error the message goes both to the info line and to the error
                // overlay; nothing is loaded and no retry is scheduled here.
                channelDescView.setText(message);
                showStreamError(message);
            }
        });

        Log.d(TAG, "onCreate — aguardando canais (tag BTV:Canais nos logs)");
    }

    /**
     * Ao vivo: o PlayerView não deve ser foco nem capturar OK (navegação por canais via {@link #dispatchKeyEvent}).
     * VOD: foco no player para os controles do ExoPlayer (busca, pausa).
     */
    private void applyPlayerUiForMode() {
        if (playerView == null) {
            return;
        }
        if (vodMode) {
            playerView.setUseController(true);
            playerView.setFocusable(true);
            playerView.setFocusableInTouchMode(true);
            playerView.setClickable(true);
            // The controls stay up 10 seconds after the last interaction; dispatchKeyEvent checks
            // whether they are visible to decide whether OK opens the movie list.
            playerView.setControllerShowTimeoutMs(10_000);
        } else {
            playerView.setUseController(false);
            playerView.setFocusable(false);
            playerView.setFocusableInTouchMode(false);
            playerView.setClickable(false);
        }
    }

    /**
     * Fetches the flat movie list and regroups it by category. On error both collections are
     * emptied, so buildCategoryMetadata leaves out the "Filmes" row the next time it runs.
     */
    private void loadMoviesCatalog() {
        MoviesRepository.fetchMoviesAsync(this, new MoviesRepository.MoviesListener() {
            @Override
            public void onSuccess(List<TvChannel> movies) {
                if (destroyed) {
                    return;
                }
                allMoviesFlat.clear();
                if (movies != null) {
                    allMoviesFlat.addAll(movies);
                }
                rebuildMoviesByCategory();
                Log.d(TAG, "catálogo Filmes: " + allMoviesFlat.size() + " itens, "
                        + moviesByCategory.size() + " categorias");
            }

            @Override
            public void onError(String message) {
                if (destroyed) {
                    return;
                }
                Log.w(TAG, "Filmes indisponível: " + message);
                allMoviesFlat.clear();
                moviesByCategory.clear();
            }
        });
    }

    /**
     * Maps a null or blank category to "Outros" and trims the rest, so " News " and "News" count
     * as one category. The same function is used for counting and for filtering, so guide keys
     * always match channel categories.
     */
    private static String normalizeCategory(String category) {
        if (category == null || category.trim().isEmpty()) {
            return "Outros";
        }
        return category.trim();
    }

    /**
     * Monta as categorias do painel da esquerda:
     * Todos | Filmes (se houver catálogo de filmes) | categorias reais dos canais.
     */
    private void buildCategoryMetadata() {
        // The three lists are parallel: index i in labels, keys and counts describes the same
        // guide row, and the category adapter reports positions into them.
        categoryLabels.clear();
        categoryKeys.clear();
        categoryCounts.clear();

        categoryLabels.add("Todos");
        categoryKeys.add("Todos");
        categoryCounts.add(channels.size());

        if (!allMoviesFlat.isEmpty()) {
            categoryLabels.add("Filmes");
            categoryKeys.add(KEY_VOD_FILMES);
            categoryCounts.add(allMoviesFlat.size());
        }

        // LinkedHashMap keeps categories in order of first appearance; for example, channels in
        // categories A, B, A give rows A (2) then B (1).
        LinkedHashMap<String, Integer> countMap = new LinkedHashMap<>();
        for (TvChannel ch : channels) {
            String key = normalizeCategory(ch.category);
            countMap.put(key, countMap.getOrDefault(key, 0) + 1);
        }
        for (Map.Entry<String, Integer> e : countMap.entrySet()) {
            if (!allMoviesFlat.isEmpty() && "Filmes".equalsIgnoreCase(e.getKey())) {
                continue;
            }
            categoryLabels.add(e.getKey());
            categoryKeys.add(e.getKey());
            categoryCounts.add(e.getValue());
        }
    }

    /** Índice de categoria na lista do guia (ao vivo), alinhado ao canal tocando. */
    private int categoryIndexForCurrentLiveChannel() {
        String wanted = normalizeCategory(channels.get(currentIndex).category);
        for (int i = 0; i < categoryKeys.size(); i++) {
            String key = categoryKeys.get(i);
            if (KEY_VOD_FILMES.equals(key) || "Todos".equals(key)) {
                continue;
            }
            if (wanted.equals(key)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Unlike normalizeCategory this does not trim, so only a null or empty category becomes
     * "Outros"; the groups keep catalogue order.
     */
    private void rebuildMoviesByCategory() {
        moviesByCategory.clear();
        for (TvChannel m : allMoviesFlat) {
            String cat = m.category != null && !m.category.isEmpty() ? m.category : "Outros";
            moviesByCategory.computeIfAbsent(cat, k -> new ArrayList<>()).add(m);
        }
    }

    /** 1) Entra em "Filmes": à direita só as categorias dos filmes. */
    private void showVodMovieCategoriesPane() {
        // Fills displayChannels with one synthetic row per movie category. The id gets the
        // "__vodcat__" prefix, which userPlayMovie refuses, and the title is the category name
        // that showVodMoviesForCategory later looks up. It does not bind the adapter; callers
        // follow with bindChannelAdapter.
        vodRightPane = VOD_PANE_CATEGORIES;
        displayChannels.clear();
        filteredToGlobal.clear();
        rebuildMoviesByCategory();
        int i = 0;
        for (Map.Entry<String, List<TvChannel>> e : moviesByCategory.entrySet()) {
            String catName = e.getKey();
            int n = e.getValue().size();
            // The subtitle pluralises the count: 1 gives "1 filme", 3 gives "3 filmes".
            String sub = n + (n == 1 ? " filme" : " filmes");
            displayChannels.add(new TvChannel("__vodcat__" + catName, catName, "", "Filmes", "", sub));
            // These rows have no place in channels, so filteredToGlobal just holds 0..n-1.
            filteredToGlobal.add(i);
            i++;
        }
    }

    /** 2) Clicou numa categoria de filmes: à direita só os filmes daquela categoria. */
    private void showVodMoviesForCategory(String categoryName) {
        vodRightPane = VOD_PANE_MOVIES;
        // An unknown category gives an empty list, and the adapter is bound with no rows and no
        // focus.
        List<TvChannel> list = moviesByCategory.get(categoryName);
        if (list == null) {
            list = new ArrayList<>();
        }
        displayChannels.clear();
        filteredToGlobal.clear();
        for (int i = 0; i < list.size(); i++) {
            displayChannels.add(list.get(i));
            // Here the mapped index is a position inside the category's list, not an index into
            // channels.
            filteredToGlobal.add(i);
        }
        bindChannelAdapter(0);
    }

    private void bindChannelAdapter(int preferredFocusPos) {
        // A fresh adapter is built over displayChannels on each call instead of notifying the old
        // one.
        channelAdapter = new ChannelListAdapter(displayChannels, this::onChannelRowActivated);
        channelsRecycler.setAdapter(channelAdapter);
        int n = channelAdapter.getItemCount();
        if (n <= 0) {
            return;
        }
        // Clamps the wanted focus into the row range; for example, with 5 rows a request of 7
        // gives 4 and -2 gives 0.
        int pos = Math.max(0, Math.min(preferredFocusPos, n - 1));
        channelAdapter.setFocusedPosition(pos);
        smoothScrollChannelsTo(pos);
    }

    private void onChannelRowActivated(int modelPos) {
        // A row position means different things per mode: under the movie entry it picks a folder
        // or a movie from displayChannels; otherwise it goes through filteredToGlobal to a channel
        // index.
        if (KEY_VOD_FILMES.equals(selectedListKey)) {
            if (vodRightPane == VOD_PANE_CATEGORIES) {
                if (modelPos >= 0 && modelPos < displayChannels.size()) {
                    showVodMoviesForCategory(displayChannels.get(modelPos).title);
                }
                // Opening a folder keeps the guide open; only playing a movie or tuning a channel
                // hides it.
                return;
            }
            if (vodRightPane == VOD_PANE_MOVIES) {
                if (modelPos < 0 || modelPos >= displayChannels.size()) {
                    return;
                }
                userPlayMovie(displayChannels.get(modelPos));
                hideChannelList();
                return;
            }
        }
        if (modelPos < 0 || modelPos >= filteredToGlobal.size()) {
            return;
        }
        userSelectChannel(filteredToGlobal.get(modelPos));
        hideChannelList();
    }

    /**
     * Filtra a lista da direita pela chave de categoria.
     * Filmes: mostra as categorias dos filmes; categoria vazia dos canais volta para "Todos".
     */
    private void applyCategoryFilter(String key) {
        selectedListKey = key;
        // Leaving the movie entry resets the right pane state, so BACK and row activation treat
        // rows as channels again.
        if (!KEY_VOD_FILMES.equals(key)) {
            vodRightPane = VOD_PANE_IDLE;
        }
        displayChannels.clear();
        filteredToGlobal.clear();

        if (KEY_VOD_FILMES.equals(key)) {
            // showVodMovieCategoriesPane clears the lists again itself and sets the pane to the
            // folder view.
            showVodMovieCategoriesPane();
        } else if ("Todos".equals(key)) {
            for (int g = 0; g < channels.size(); g++) {
                displayChannels.add(channels.get(g));
                filteredToGlobal.add(g);
            }
        } else {
            for (int g = 0; g < channels.size(); g++) {
                TvChannel ch = channels.get(g);
                if (normalizeCategory(ch.category).equals(key)) {
                    displayChannels.add(ch);
                    filteredToGlobal.add(g);
                }
            }
        }

        if (displayChannels.isEmpty() && !channels.isEmpty() && !"Todos".equals(key)
                && !KEY_VOD_FILMES.equals(key)) {
            applyCategoryFilter("Todos");
            return;
        }

        final int pos;
        if (KEY_VOD_FILMES.equals(key)) {
            pos = 0;
        } else {
            // Focuses the row of the channel now playing when it is in this filter; for example,
            // currentIndex 12 with filter [3, 12, 20] focuses row 1, and a missing channel gives
            // -1, replaced by row 0.
            int focusPos = filteredToGlobal.indexOf(currentIndex);
            pos = focusPos >= 0 ? focusPos : 0;
        }
        bindChannelAdapter(pos);
    }

    private void smoothScrollChannelsTo(int pos) {
        // Negative positions are ignored, as is a call made before any adapter has been bound.
        if (pos >= 0 && channelAdapter != null) {
            channelsRecycler.smoothScrollToPosition(pos);
        }
    }

    private void smoothScrollCategoriesTo(int pos) {
        if (pos >= 0 && categoryAdapter != null) {
            categoriesRecycler.smoothScrollToPosition(pos);
        }
    }

    private void setupChannelList() {
        buildCategoryMetadata();

        // Maps the clicked position through categoryKeys, moves focus to the channel pane and
        // clears categoryPaneFocused so later keys go to the channel branch.
        categoryAdapter = new CategoryListAdapter(categoryLabels, categoryCounts, position -> {
            if (position >= 0 && position < categoryKeys.size()) {
                applyCategoryFilter(categoryKeys.get(position));
                categoryPaneFocused = false;
                channelsRecycler.requestFocus();
            }
        });
        categoriesRecycler.setLayoutManager(new LinearLayoutManager(this));
        categoriesRecycler.setAdapter(categoryAdapter);
        categoriesRecycler.setItemAnimator(null);

        channelsRecycler.setLayoutManager(new LinearLayoutManager(this));
        channelsRecycler.setItemAnimator(null);

        applyCategoryFilter("Todos");
    }

    private void userSelectChannel(int globalIndex) {
        if (globalIndex < 0 || globalIndex >= channels.size()) {
            return;
        }
        // The movie fields are cleared before updateInfoUi, so the overlay shows the channel
        // rather than the last movie. Out-of-range indices are ignored above.
        vodMode = false;
        currentVodMovie = null;
        vodCurrentStreamUrl = null;
        cancelHlsTimers();
        autoSkipStreak = 0;
        loadAttempt = 1;
        currentIndex = globalIndex;
        updateInfoUi();
        applyPlayerUiForMode();
        startHlsPlaybackFromCurrentChannel();
    }

    /** VOD: usuário escolheu um filme; troca estado VOD e pede a URL ao backend. */
    private void userPlayMovie(TvChannel movie) {
        if (movie == null || destroyed) {
            return;
        }
        // Placeholder "__vodcat__" só serve de cabeçalho de pasta — não é um filme reproduzível.
        if (movie.id != null && movie.id.startsWith("__vodcat__")) {
            return;
        }
        // vodMode is set before the URL arrives, so dispatchKeyEvent ignores live zapping in the
        // meantime.
        vodMode = true;
        // Ativa os controles e o foco do player para o VOD.
        applyPlayerUiForMode();
        currentVodMovie = movie;
        vodCurrentStreamUrl = null;
        // Cancels any pending live timeout or retry so it cannot fire into the movie attempt.
        cancelHlsTimers();
        autoSkipStreak = 0;
        loadAttempt = 1;
        hideStreamError();
        // The reply may arrive later. Both branches are posted to the main thread and checked
        // against currentVodMovie, so a newer pick wins over a slower earlier reply.
        MoviesRepository.fetchMovieHlsAsync(this, movie.id, new MoviesRepository.HlsListener() {
            @Override
            public void onSuccess(String streamUrl) {
                mainHandler.post(() -> {
                    // A reply for a movie that is no longer the current one is dropped.
                    if (destroyed || currentVodMovie != movie) {
                        return;
                    }
                    vodCurrentStreamUrl = streamUrl;
                    // A primeira tentativa conta como 1/3.
                    loadAttempt = 1;
                    beginUnifiedLoadAttempt();
                });
            }

            @Override
            public void onError(String message) {
                mainHandler.post(() -> {
                    if (destroyed || currentVodMovie != movie) {
                        return;
                    }
                    // Puts the state back to live mode and shows the error; no live load is
                    // started from here.
                    vodMode = false;
                    currentVodMovie = null;
                    vodCurrentStreamUrl = null;
                    applyPlayerUiForMode();
                    showStreamError("Filme: " + (message != null ? message : "erro"));
                });
            }
        });
    }

    /** VOD: voltar para a TV; limpa estado VOD e tenta religar no canal atual. */
    private void exitVodAndResumeLive() {
        // Reached through BACK while a movie plays with the guide closed; it reloads the channel
        // at currentIndex, which movie playback left unchanged.
        vodMode = false;
        currentVodMovie = null;
        vodCurrentStreamUrl = null;
        applyPlayerUiForMode();
        hideStreamError();
        cancelHlsTimers();
        autoSkipStreak = 0;
        loadAttempt = 1;
        if (!channels.isEmpty()) {
            updateInfoUi();
            startHlsPlaybackFromCurrentChannel();
        }
    }

    private void showChannelList() {
        if (channels.isEmpty()) {
            return;
        }
        channelListVisible = true;
        cancelInfoOverlayHide();
        channelListOverlay.setVisibility(View.VISIBLE);
        if (infoOverlay != null) {
            infoOverlay.setVisibility(View.GONE);
        }
        // Categories are rebuilt on every open, so a movie catalogue that finished loading after
        // setup appears now.
        buildCategoryMetadata();
        categoryAdapter = new CategoryListAdapter(categoryLabels, categoryCounts, position -> {
            if (position >= 0 && position < categoryKeys.size()) {
                applyCategoryFilter(categoryKeys.get(position));
                categoryPaneFocused = false;
                channelsRecycler.requestFocus();
            }
        });
        categoriesRecycler.setAdapter(categoryAdapter);
        // Selects the playing channel's category and filters to it, so the right pane opens on
        // that channel's row. This uses the live channel even during a movie.
        int liveCategoryPos = categoryIndexForCurrentLiveChannel();
        categoryAdapter.setFocusedPosition(liveCategoryPos);
        smoothScrollCategoriesTo(liveCategoryPos);
        applyCategoryFilter(categoryKeys.get(liveCategoryPos));
        categoryPaneFocused = false;
        // Focus starts in the channel pane, with categoryPaneFocused cleared to match.
        wireChannelListFocusChain();
        channelsRecycler.requestFocus();
    }

    /** Garante foco: Sair → Categorias → Canais (conforme layout). */
    private void wireChannelListFocusChain() {
        if (channelListExitButton == null || categoriesRecycler == null || channelsRecycler == null) {
            return;
        }
        // Only vertical links are set here; moving left and right between the panes is handled in
        // dispatchKeyEvent.
        channelListExitButton.setNextFocusDownId(R.id.categories_recycler_view);
        categoriesRecycler.setNextFocusUpId(R.id.channel_list_exit_button);
        channelsRecycler.setNextFocusUpId(R.id.channel_list_exit_button);
    }

    private void hideChannelList() {
        // Resets the pane state and restarts the info overlay timer, which
        // scheduleInfoOverlayAutoHide skips while the guide is open.
        channelListVisible = false;
        categoryPaneFocused = false;
        vodRightPane = VOD_PANE_IDLE;
        channelListOverlay.setVisibility(View.GONE);
        scheduleInfoOverlayAutoHide();
        // In movie mode this gives focus to the player and its controls; in live mode the view has
        // been made non-focusable.
        playerView.requestFocus();
    }

    /** Atualiza número/título/descrição do overlay (canal ao vivo ou info VOD) e agenda o auto-hide. */
    private void updateInfoUi() {
        if (vodMode && currentVodMovie != null) {
            channelNumberView.setText("VOD");
            channelTitleView.setText(currentVodMovie.title);
            channelCategoryView.setText("Filmes");
            String desc = currentVodMovie.description != null ? currentVodMovie.description : "";
            // A description starting with "Reconectando" is left in place so that message is not
            // overwritten.
            if (channelDescView.getText() == null || !channelDescView.getText().toString().startsWith("Reconectando")) {
                channelDescView.setText(desc.isEmpty() ? "Filme" : desc);
            }
            scheduleInfoOverlayAutoHide();
            return;
        }
        if (currentIndex < 0 || currentIndex >= channels.size()) {
            return;
        }
        TvChannel ch = channels.get(currentIndex);
        // The number is 1-based: index 0 of 40 channels shows "1 / 40".
        channelNumberView.setText((currentIndex + 1) + " / " + channels.size());
        channelTitleView.setText(ch.title);
        channelCategoryView.setText(ch.category);
        if (channelDescView.getText() == null || !channelDescView.getText().toString().startsWith("Reconectando")) {
            // This reads ch.description directly, so channel descriptions must be non-null; an
            // empty one shows "Ao vivo".
            channelDescView.setText(ch.description.isEmpty() ? "Ao vivo" : ch.description);
        }
        scheduleInfoOverlayAutoHide();
    }

    private void cancelInfoOverlayHide() {
        if (hideInfoOverlayRunnable != null) {
            mainHandler.removeCallbacks(hideInfoOverlayRunnable);
            hideInfoOverlayRunnable = null;
        }
    }

    /**
     * Mostra o overlay de info e agenda ocultação automática após {@value #INFO_OVERLAY_HIDE_MS} ms.
     */
    private void scheduleInfoOverlayAutoHide() {
        if (destroyed || channelListVisible || infoOverlay == null) {
            return;
        }
        // Cancelling first means repeated calls extend the window instead of stacking hides; for
        // example, calls at 0 s and 5 s hide the overlay at 13 s.
        cancelInfoOverlayHide();
        infoOverlay.setVisibility(View.VISIBLE);
        hideInfoOverlayRunnable = () -> {
            hideInfoOverlayRunnable = null;
            // Checks again when it fires, because the guide may have opened or the activity may
            // have been destroyed during the delay.
            if (!destroyed && !channelListVisible) {
                infoOverlay.setVisibility(View.GONE);
            }
        };
        mainHandler.postDelayed(hideInfoOverlayRunnable, INFO_OVERLAY_HIDE_MS);
    }

    private void startHlsPlaybackFromCurrentChannel() {
        if (destroyed || channels.isEmpty()) {
            return;
        }
        // Forces live mode before loading, so any movie state is dropped and the view loses its
        // controller.
        vodMode = false;
        currentVodMovie = null;
        vodCurrentStreamUrl = null;
        applyPlayerUiForMode();
        TvChannel ch = channels.get(currentIndex);
        // A blank URL is reported as a failed attempt instead of being loaded, so it goes through
        // the same retry and skip path.
        if (ch.streamUrl == null || ch.streamUrl.trim().isEmpty()) {
            onHlsAttemptFailed("url vazia");
            return;
        }
        loadAttempt = 1;
        beginUnifiedLoadAttempt();
    }

    /** Ponto único de carregamento da URL HLS do canal ou filme atual no {@code player}. */
    private void beginUnifiedLoadAttempt() {
        if (destroyed) {
            return;
        }
        // In movie mode a missing movie or URL counts as a failed attempt, which still consumes
        // one of the three tries.
        if (vodMode) {
            if (currentVodMovie == null) {
                onHlsAttemptFailed("url vazia");
                return;
            }
            if (vodCurrentStreamUrl == null || vodCurrentStreamUrl.trim().isEmpty()) {
                onHlsAttemptFailed("url vazia");
                return;
            }
        } else {
            if (channels.isEmpty()) {
                return;
            }
        }
        // Clears any earlier timeout or pending retry, so only the timer of this attempt is live.
        cancelHlsTimers();

        // Marks this attempt open; onExoReady and the timeout both check the flag, so whichever
        // comes second does nothing.
        awaitingReady = true;

        String url = vodMode ? vodCurrentStreamUrl : channels.get(currentIndex).streamUrl;
        url = url.trim();
        String title = vodMode ? currentVodMovie.title : channels.get(currentIndex).title;

        Log.d(TAG_HLS, "tent. " + loadAttempt + "/" + MAX_HLS_LOAD_ATTEMPTS + " " + title + " -> " + url);
        showHlsBanner("Tentativa " + loadAttempt + "/" + MAX_HLS_LOAD_ATTEMPTS + " — " + title);
        hideStreamError();

        // If READY does not arrive within 5 s the attempt fails; a player error can fail it
        // sooner.
        readyTimeoutRunnable = () -> {
            if (destroyed || !awaitingReady) {
                return;
            }
            Log.w(TAG_HLS, "timeout READY " + HLS_READY_TIMEOUT_MS + "ms");
            onHlsAttemptFailed("timeout READY");
        };
        mainHandler.postDelayed(readyTimeoutRunnable, HLS_READY_TIMEOUT_MS);

        // The timeout is armed before loading. stop() drops the previous stream first, and an
        // exception while loading goes to the same failure path, which also cancels the timeout.
        try {
            player.stop();
            player.setMediaItem(MediaItem.fromUri(url));
            player.prepare();
            player.play();
        } catch (Exception e) {
            Log.e(TAG_HLS, "prepare", e);
            onHlsAttemptFailed(e.getMessage());
        }
    }

    private void onExoReady() {
        // Only the first READY of an open attempt counts; later READY transitions, such as after
        // rebuffering, return early because awaitingReady is already false.
        if (!awaitingReady || destroyed) {
            return;
        }
        awaitingReady = false;
        cancelReadyTimeoutOnly();
        hideHlsBanner();
        hideStreamError();
        // Success clears both counters, so a later failure on this stream starts again at attempt
        // 1 with no skip streak.
        autoSkipStreak = 0;
        loadAttempt = 1;
        if (vodMode && currentVodMovie != null) {
            Log.d(TAG_HLS, "READY OK VOD " + currentVodMovie.title);
            updateInfoUi();
            playerView.showController();
        } else {
            TvChannel ch = channels.get(currentIndex);
            Log.d(TAG_HLS, "READY OK " + ch.title);
            // Unlike updateInfoUi, this replaces the description even when it starts with
            // "Reconectando".
            channelDescView.setText(ch.description.isEmpty() ? "Ao vivo" : ch.description);
        }
        // Exibe o overlay de info por INFO_OVERLAY_HIDE_MS e depois oculta.
        scheduleInfoOverlayAutoHide();
    }

    private void onHlsAttemptFailed(String reason) {
        if (destroyed) {
            return;
        }
        // Closes the attempt first, so a late READY from this load is ignored.
        awaitingReady = false;
        cancelReadyTimeoutOnly();
        Log.w(TAG_HLS, "falha " + reason + " | tent. " + loadAttempt + "/" + MAX_HLS_LOAD_ATTEMPTS);

        // stop() is wrapped so that an exception here cannot keep the retry or skip logic below
        // from running.
        try {
            player.stop();
        } catch (Exception ignored) {
        }

        // Attempts 1 and 2 schedule a retry 5 s later, labelled 2/3 and 3/3. A failure at 3/3
        // resets the counter and then either gives up on the movie or skips the channel. In the
        // worst case that is three 5 s timeouts plus two 5 s gaps, about 25 s per channel.
        if (loadAttempt < MAX_HLS_LOAD_ATTEMPTS) {
            loadAttempt++;
            String title;
            if (vodMode && currentVodMovie != null) {
                title = currentVodMovie.title;
            } else {
                title = channels.get(currentIndex).title;
            }
            showHlsBanner(
                    "Nova tentativa em " + (HLS_RETRY_GAP_MS / 1000) + "s "
                            + "(" + loadAttempt + "/" + MAX_HLS_LOAD_ATTEMPTS + ") — " + title);
            retryRunnable = this::beginUnifiedLoadAttempt;
            mainHandler.postDelayed(retryRunnable, HLS_RETRY_GAP_MS);
        } else {
            hideHlsBanner();
            loadAttempt = 1;
            // A movie that fails three times gets no fallback to live; the error stays on screen
            // and the flags return to live mode.
            if (vodMode) {
                showStreamError("Não foi possível reproduzir o filme.");
                vodMode = false;
                currentVodMovie = null;
                vodCurrentStreamUrl = null;
                applyPlayerUiForMode();
            } else {
                goToNextChannelAfterFailures();
            }
        }
    }

    /** Depois de 3 falhas no mesmo canal: vai ao próximo automaticamente. */
    private void goToNextChannelAfterFailures() {
        if (channels.size() <= 0) {
            return;
        }
        // Counts consecutive channels given up on; any READY or user action resets it. With 4
        // channels, channels 0 to 3 each fail once, and the 4th give-up reaches 4 and stops with
        // an error instead of looping.
        autoSkipStreak++;
        if (autoSkipStreak >= channels.size()) {
            autoSkipStreak = 0;
            showStreamError("Não foi possível reproduzir os canais. Abra a lista (OK) e escolha outro.");
            Log.w(TAG_HLS, "todos os canais falharam nesta rodada");
            return;
        }
        // Wraps from the last channel to the first.
        currentIndex = (currentIndex + 1) % channels.size();
        Log.w(TAG_HLS, "próximo canal índice " + currentIndex);
        updateInfoUi();
        startHlsPlaybackFromCurrentChannel();
    }

    private void cancelReadyTimeoutOnly() {
        if (readyTimeoutRunnable != null) {
            mainHandler.removeCallbacks(readyTimeoutRunnable);
            readyTimeoutRunnable = null;
        }
    }

    private void cancelHlsTimers() {
        // Called before any new attempt or user-driven switch, so a stale timeout or retry cannot
        // act on the new stream.
        cancelReadyTimeoutOnly();
        if (retryRunnable != null) {
            mainHandler.removeCallbacks(retryRunnable);
            retryRunnable = null;
        }
    }

    private void showHlsBanner(String text) {
        hlsBanner.setText(text);
        hlsBanner.setVisibility(View.VISIBLE);
    }

    private void hideHlsBanner() {
        hlsBanner.setVisibility(View.GONE);
    }

    private void showStreamError(String message) {
        streamErrorText.setText(message);
        streamErrorOverlay.setVisibility(View.VISIBLE);
    }

    private void hideStreamError() {
        streamErrorOverlay.setVisibility(View.GONE);
    }

    private void prevChannelUser() {
        // Ignored during a movie, where up and down belong to the player.
        if (vodMode) {
            return;
        }
        if (channels.isEmpty()) {
            return;
        }
        cancelHlsTimers();
        autoSkipStreak = 0;
        loadAttempt = 1;
        // Wraps backwards: from index 0 of 10 it goes to 9. Adding the size keeps the left operand
        // non-negative, since Java's % would give -1.
        currentIndex = (currentIndex - 1 + channels.size()) % channels.size();
        updateInfoUi();
        startHlsPlaybackFromCurrentChannel();
    }

    private void nextChannelUser() {
        if (vodMode) {
            return;
        }
        if (channels.isEmpty()) {
            return;
        }
        cancelHlsTimers();
        autoSkipStreak = 0;
        loadAttempt = 1;
        // Wraps forwards: from index 9 of 10 it goes to 0.
        currentIndex = (currentIndex + 1) % channels.size();
        updateInfoUi();
        startHlsPlaybackFromCurrentChannel();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down events are routed here; key-ups go to the default dispatch.
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return super.dispatchKeyEvent(event);
        }
        // BACK during a movie with the guide closed returns to live TV instead of leaving the
        // activity.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && vodMode && !channelListVisible) {
            exitVodAndResumeLive();
            return true;
        }
        // While the guide is open, keys are handled per pane according to categoryPaneFocused.
        if (channelListVisible && channelAdapter != null) {
            if (categoryPaneFocused && categoryAdapter != null) {
                int cpos = categoryAdapter.getFocusedPosition();
                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_BACK:
                        hideChannelList();
                        return true;
                    case KeyEvent.KEYCODE_DPAD_UP:
                        if (cpos > 0) {
                            categoryAdapter.setFocusedPosition(cpos - 1);
                            smoothScrollCategoriesTo(cpos - 1);
                        }
                        return true;
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        // Moves within the category list and stops at either end, with no
                        // wrap-around.
                        if (cpos < categoryAdapter.getItemCount() - 1) {
                            categoryAdapter.setFocusedPosition(cpos + 1);
                            smoothScrollCategoriesTo(cpos + 1);
                        }
                        return true;
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        categoryPaneFocused = false;
                        channelsRecycler.requestFocus();
                        return true;
                    // OK applies the focused category and hands focus to the channel pane.
                    case KeyEvent.KEYCODE_ENTER:
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                        if (cpos >= 0 && cpos < categoryKeys.size()) {
                            applyCategoryFilter(categoryKeys.get(cpos));
                        }
                        categoryPaneFocused = false;
                        channelsRecycler.requestFocus();
                        return true;
                    // Other keys in the category pane go to the default dispatch.
                    default:
                        return super.dispatchKeyEvent(event);
                }
            }
            int pos = channelAdapter.getFocusedPosition();
            int last = channelAdapter.getItemCount() - 1;
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                    // Under the movie entry, BACK from a movie list goes up one level to the
                    // folders; otherwise it closes the guide.
                    if (KEY_VOD_FILMES.equals(selectedListKey) && vodRightPane == VOD_PANE_MOVIES) {
                        showVodMovieCategoriesPane();
                        bindChannelAdapter(0);
                        channelsRecycler.requestFocus();
                        return true;
                    }
                    hideChannelList();
                    return true;
                case KeyEvent.KEYCODE_DPAD_UP:
                    if (pos > 0) {
                        channelAdapter.setFocusedPosition(pos - 1);
                        smoothScrollChannelsTo(pos - 1);
                    }
                    return true;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (pos < last) {
                        channelAdapter.setFocusedPosition(pos + 1);
                        smoothScrollChannelsTo(pos + 1);
                    }
                    return true;
                // LEFT returns to the category pane; the flag is set here as well as by the focus
                // listener.
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    categoryPaneFocused = true;
                    categoriesRecycler.requestFocus();
                    return true;
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    onChannelRowActivated(pos);
                    return true;
                default:
                    // Unhandled keys fall through to the default dispatch at the end.
                    break;
            }
        }

        if (!channelListVisible) {
            if (vodMode) {
                switch (event.getKeyCode()) {
                    // With the controls visible, OK opens the guide; otherwise the key goes to the
                    // default dispatch.
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                    case KeyEvent.KEYCODE_ENTER:
                        if (playerView != null && playerView.isControllerVisible()) {
                            // Estado “pausado / controles na tela”: OK leva à lista de filmes.
                            showChannelList();
                            return true;
                        }
                        return super.dispatchKeyEvent(event);
                    case KeyEvent.KEYCODE_MENU:
                        showChannelList();
                        return true;
                    default:
                        return super.dispatchKeyEvent(event);
                }
            }
            // In live mode UP is the previous channel and DOWN the next; OK and MENU open the
            // guide.
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    prevChannelUser();
                    return true;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    nextChannelUser();
                    return true;
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_MENU:
                    showChannelList();
                    return true;
                default:
                    break;
            }
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checks for an update on every resume and shows the result on the UI thread;
        // showUpdateDialog refuses to open a second dialog over one already showing. The "no
        // update" and error results are ignored.
        AppUpdateChecker.checkUpdate(this, new AppUpdateChecker.Callback() {
            @Override
            public void onUpdateAvailable(boolean required, String versionName, String downloadUrl,
                                          String releaseNotes) {
                runOnUiThread(() -> showUpdateDialog(required, versionName, downloadUrl, releaseNotes));
            }

            @Override
            public void onNoUpdate() {
            }

            @Override
            public void onError(String message) {
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Resumes only if playback was requested when onStop paused it, so a movie the user paused
        // stays paused.
        if (player != null && resumePlaybackOnStart) {
            player.play();
        }
    }

    @Override
    protected void onStop() {
        // Home or another app in front: no sound or playback in the background.
        if (player != null) {
            // Records whether playback was requested before pausing, for onStart to read.
            resumePlaybackOnStart = player.getPlayWhenReady();
            player.pause();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The flag is set first so callbacks arriving during teardown return early. The listener
        // is removed before release, and the player is set to null, which the null checks in
        // onStart and onStop rely on.
        destroyed = true;
        cancelInfoOverlayHide();
        cancelHlsTimers();
        if (player != null) {
            player.removeListener(playerListener);
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    private void showUpdateDialog(boolean required, String versionName, String downloadUrl, String releaseNotes) {
        // A dialog already on screen is kept; this prevents a second dialog from each resume.
        if (updateDialog != null && updateDialog.isShowing()) {
            return;
        }
        String title = getString(R.string.update_title);
        // A required update uses a fixed message and makes the dialog non-cancelable with no
        // "later" button; an optional one shows the version name, or an empty string when it is
        // null.
        String message = required
                ? getString(R.string.update_required_message)
                : getString(R.string.update_message, versionName != null ? versionName : "");
        if (releaseNotes != null && !releaseNotes.isEmpty()) {
            message += "\n\n" + releaseNotes;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(!required)
                .setPositiveButton(R.string.update_button, (dialog, which) -> {
                    // Without install permission, the button only requests it and returns, so the
                    // user has to press it again once permission is granted.
                    if (!AppUpdateChecker.canRequestInstallPackages(this)) {
                        AppUpdateChecker.requestInstallPermission(this, REQUEST_INSTALL_PACKAGES);
                        return;
                    }
                    AppUpdateChecker.downloadAndInstall(this, downloadUrl);
                });
        if (!required) {
            builder.setNegativeButton(R.string.update_later, (dialog, which) -> dialog.dismiss());
        }
        // The shown dialog is kept so the isShowing check above can see it.
        updateDialog = builder.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
