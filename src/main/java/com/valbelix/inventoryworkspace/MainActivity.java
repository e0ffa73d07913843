/*
 * Runs the whole app from one Activity. onCreate builds the Vault-backed session, the device lock,
 * the Google and browser sign-in links, the sign-out cleanup, the gestures and the guided tour;
 * render then picks the welcome, the locked welcome or the open store. Once a user is signed in
 * and unlocked, loadStores fetches the bootstrap, saves the workspaces and the selection into the
 * Vault session, and openStore creates the Store and syncs it. The screen parts build pages with
 * column, text and button and pass them to show, which sets page; sync, the gestures, the ads and
 * the tour all read page. background runs work on a thread pool and hands results back on the UI
 * thread.
 */
package com.valbelix.inventoryworkspace;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;

/** The launcher: creates the app's parts, sets them going and shows their screens. */
public final class MainActivity extends Activity {
    /**
     * Every background result and every timer of the lock, the browser link and the cleanup is
     * posted through this main-looper handler, so UI state is only touched on the main thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * A cached pool gives each background task a thread; onDestroy shuts it down.
     */
    private final ExecutorService work = Executors.newCachedThreadPool();
    /** The unlocked session's idle clock; a recreate (a rotation) hands it on, so it stays unlocked. */
    private CustomerIdle idle;
    private Vault vault;
    private CustomerLock lock;
    private NativeGoogleLink google;
    private NativeGoogleUi chooser;
    private AuthLink browser;
    private NativeGoogleCleanup cleanup;
    private NativeGoogleCleanupWorker cleaner;
    /**
     * The cancellation signal of the latest Google credential clear; cancelClear cancels this one
     * only.
     */
    private android.os.CancellationSignal clearing;
    /** Sign-in waits for the Google cleanup of the last sign-out to end. */
    private boolean awaitingCleanup;
    private final PersonalOwnerSetup ownSetup = new PersonalOwnerSetup();
    private CustomerAds.Controller ads;
    /** The guided tour: its steps, its coach card and the controls that the screens name. */
    private final GuidedSetup tour = new GuidedSetup();
    private NativeTourOverlay overlay;
    private final java.util.Map<String, View> anchors = new java.util.HashMap<>();
    /** The dialogs that tour steps are done in, the last one on top. */
    private final java.util.List<AlertDialog> dialogs = new java.util.ArrayList<>();
    /**
     * The page:step id of the newest scheduled tour refresh; a posted refresh compares against it
     * to learn whether a later one replaced it.
     */
    private String tourScheduled = "";
    /** The store's screens, one part of the app each. */
    final InventoryScreens inventory = new InventoryScreens(this);
    final SellingScreens selling = new SellingScreens(this);
    final ReportScreens reports = new ReportScreens(this);
    final TeamScreens team = new TeamScreens(this);
    final LocalStoreScreens localStores = new LocalStoreScreens(this);
    final PlanScreens plans = new PlanScreens(this);
    private StrolWelcome welcome;
    /**
     * Either "", "locked" or "welcome"; render rebuilds the welcome view only when this changes.
     */
    private String welcomeMode = "";
    /**
     * The latest sign-in or sign-out message, shown on the signed-out welcome.
     */
    private String notice = "";
    /** The open store, its bootstrap answer and the page that shows. */
    Store store;
    /**
     * Null means not loaded. loadStores sets an empty object while the request runs, so render
     * does not start a second load in the meantime.
     */
    private JSONObject bootstrap;
    /**
     * The name passed to the last show(), or "" when no store page is up.
     */
    String page = "";
    private PullRefreshGesture pull;
    private StoreSwipeGesture swipe;
    /**
     * True between onResume and onPause; the welcome animation, the tour and the ads use it.
     */
    private boolean resumed;
    /**
     * Set when a sync is asked for while another runs, so a second sync follows the first.
     */
    private boolean syncAgain;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Opening the local stores runs their start-up migration and retries every store erasure
        // that an earlier run confirmed but did not finish (StoreDirectory's pending purges).
        try (LocalStores stores = new LocalStores(this)) { stores.pendingCleanup(); }
        vault = new Vault(this);
        // A CustomerIdle handed over by onRetainNonConfigurationInstance is reused; otherwise, on
        // a first start, a new idle clock begins.
        idle = getLastNonConfigurationInstance() instanceof CustomerIdle
                ? (CustomerIdle) getLastNonConfigurationInstance() : new CustomerIdle();
        // The lock measures time with elapsedRealtime, which keeps counting in deep sleep and
        // ignores wall-clock changes. Its timers run on the ui handler, and it gets render as its
        // callback.
        lock = new CustomerLock(this, this::render, idle, new CustomerLock.Runtime() {
            @Override public long now() { return SystemClock.elapsedRealtime(); }
            @Override public void schedule(Runnable callback, long delay) { ui.postDelayed(callback, delay); }
            @Override public void cancel(Runnable callback) { ui.removeCallbacks(callback); }
        });
        ads = CustomerAds.create(this);
        overlay = new NativeTourOverlay(this, () -> tour.active() && overlay.isShowing(), this::home);
        // The tour step comes back only on a recreate; without a saved value it stays
        // GuidedSetup.OFF.
        if (state != null) tour.restore(state.getInt("tour", GuidedSetup.OFF));
        google = new NativeGoogleLink(googleRuntime, vault);
        browser = new AuthLink(browserRuntime, vault);
        cleaner = new NativeGoogleCleanupWorker(ui::post);
        // The second argument runs when the cleanup changes state: it redraws the welcome and
        // starts any sign-in that was waiting for the cleanup to end.
        cleanup = new NativeGoogleCleanup(cleanupRuntime, () -> {
            render();
            // A sign-in asked for while the last sign-out was finishing starts once it ends.
            if (awaitingCleanup && !cleanup.busy()) { awaitingCleanup = false; signIn(); }
        });
        // Both thresholds are given in density-independent pixels and converted; at density 2.0
        // the pull needs 128 px and the swipe 560 px.
        float slop = ViewConfiguration.get(this).getScaledTouchSlop();
        pull = new PullRefreshGesture(slop, 64f * getResources().getDisplayMetrics().density);
        swipe = new StoreSwipeGesture(slop, 280f * getResources().getDisplayMetrics().density);
        // A sign-in cut off by a restart resumes. A saved native_flow restores the Google flow. A
        // session with a request_id but no token is a browser link still waiting, so its polling
        // starts again.
        JSONObject saved = session();
        if (saved.has("native_flow")) google.restore(saved.optJSONObject("native_flow"));
        else if (saved.optString("token").isEmpty() && !saved.optString("request_id").isEmpty()) browser.begin(saved);
        // The lock is bound to the session's scope, which is "" when signed out.
        lock.account(scope(session()));
        render();
    }

    /** The Vault's session slot; empty when signed out. */
    JSONObject session() {
        // A Vault read failure is treated as signed out: an empty object comes back instead of an
        // exception.
        try { return vault.load(); } catch (IOException unreadable) { return new JSONObject(); }
    }

    /** The lock's account scope: origin + "\n" + account_id, or "" without a signed-in account. */
    static String scope(JSONObject session) {
        // For example, origin "o" and account_id "a" with a token give "o\na"; with no token the
        // result is "" even if account_id is set. Callers compare scopes to notice that the
        // account changed.
        return session.optString("token").isEmpty() ? "" : session.optString("origin") + "\n" + session.optString("account_id");
    }

    /**
     * Built from the session as it stands at each call, so the latest origin and token are always
     * used.
     */
    Api api() { JSONObject session = session(); return new Api(session.optString("origin"), session.optString("token")); }

    /** Whether the device lock is open for the signed-in account. */
    boolean unlocked() { return lock.unlocked(); }

    /** Runs task off the UI thread and hands its result or failure back on the UI thread. */
    <T> void background(Callable<T> task, BiConsumer<T, Exception> done) {
        // Only Exception is caught. The result and the failure are copied to effectively final
        // locals for the posted lambda, and done is skipped once the activity is destroyed, so
        // late results are dropped.
        work.execute(() -> {
            T result = null; Exception failure = null;
            try { result = task.call(); } catch (Exception error) { failure = error; }
            T value = result; Exception error = failure;
            ui.post(() -> { if (!isDestroyed()) done.accept(value, error); });
        });
    }

    /**
     * The clocks and network calls NativeGoogleLink needs; start and exchange each run as a
     * background POST with an empty token and report through the given Completion.
     */
    private final NativeGoogleLink.Runtime googleRuntime = new NativeGoogleLink.Runtime() {
        @Override public long elapsed() { return SystemClock.elapsedRealtime(); }
        @Override public long wall() { return System.currentTimeMillis(); }
        @Override public void choose(String clientId, String nonce, NativeGoogleLink.Selection completion) {
            // Uses the chooser that signIn created just before google.begin.
            chooser.choose(clientId, nonce, completion);
        }
        // chooser may still be null here, since a flow can be restored in onCreate before any
        // signIn made one.
        @Override public void cancelChooser() { if (chooser != null) chooser.cancel(); }
        @Override public void start(String origin, String challenge, NativeGoogleLink.Completion completion) {
            background(() -> new Api(origin, "").post("/v1/auth/google/start",
                    Json.make("challenge", challenge)), completion::complete);
        }
        @Override public void exchange(JSONObject flow, String credential, NativeGoogleLink.Completion completion) {
            // The exchange sends the flow's request_id and verifier together with the Google ID
            // token from the chooser.
            background(() -> new Api(flow.optString("origin"), "").post("/v1/auth/google/exchange",
                    Json.make("request_id", flow.optString("request_id"), "verifier", flow.optString("verifier"),
                            "id_token", credential)), completion::complete);
        }
    };

    /**
     * Polling for the browser link: AuthLink schedules each try on the ui handler, and each try is
     * a background POST carrying the flow's request_id and verifier.
     */
    private final AuthLink.Runtime browserRuntime = new AuthLink.Runtime() {
        @Override public long now() { return System.currentTimeMillis(); }
        @Override public void schedule(Runnable action, long delayMillis) { ui.postDelayed(action, delayMillis); }
        @Override public void cancel(Runnable action) { ui.removeCallbacks(action); }
        @Override public void poll(JSONObject flow, AuthLink.Completion completion) {
            background(() -> new Api(flow.optString("origin"), "").post("/v1/auth/link/poll",
                    Json.make("request_id", flow.optString("request_id"), "verifier", flow.optString("verifier"))),
                    completion::complete);
        }
    };

    private final NativeGoogleCleanup.Runtime cleanupRuntime = new NativeGoogleCleanup.Runtime() {
        @Override public long elapsed() { return SystemClock.elapsedRealtime(); }
        @Override public void schedule(Runnable action, long delayMilliseconds) { ui.postDelayed(action, delayMilliseconds); }
        @Override public void cancel(Runnable action) { ui.removeCallbacks(action); }
        @Override public void clear(NativeGoogleCleanup.Completion completion) {
            // Each clear gets a new signal, stored in clearing, so cancelClear reaches the clear
            // that runs now.
            android.os.CancellationSignal signal = new android.os.CancellationSignal();
            clearing = signal;
            cleaner.clear(done -> {
                // Where NativeGoogleUi cannot be created, the clear reports done with null at once
                // instead of leaving the cleanup waiting.
                try { NativeGoogleUi.create(MainActivity.this).clear(signal, done); }
                catch (IllegalStateException unavailable) { done.complete(null); }
            }, completion);
        }
        @Override public void cancelClear() {
            // cancelClear cancels through the worker; a null signal means no clear was ever
            // started, and nothing happens.
            android.os.CancellationSignal signal = clearing;
            if (signal != null) cleaner.cancel(signal::cancel);
        }
    };

    private final NativeGoogleLink.Observer googleObserver = new NativeGoogleLink.Observer() {
        @Override public void changed() {
            // When an approval is waiting, the lock is first bound to the scope of the session now
            // saved and only then given the approval, so the verification applies to the new
            // account.
            NativeGoogleLink.Approval approval = google.takeApproval();
            if (approval != null) {
                lock.account(scope(session()));
                lock.verifiedGoogle(approval);
            }
            notice = google.message();
            render();
        }
        @Override public void failed(String message) { notice = message; render(); }
    };

    private final AuthLink.Observer browserObserver = () -> {
        // A browser approval also rebinds the lock to the new session's scope before the redraw.
        if (browser.approved() != null) lock.account(scope(session()));
        notice = browser.message();
        render();
    };

    /** "Continue with Google": the native chooser where the build has one, else the browser link. */
    private void signIn() {
        // A browser link already in progress reopens the browser and retries its poll instead of
        // starting a new flow.
        if (browser.pending()) { openBrowser(); browser.retry(); return; }
        // While the last sign-out's Google clear is still running, sign-in waits; the cleanup
        // callback set up in onCreate calls signIn again when it ends.
        if (!cleanup.allowsSignIn()) { awaitingCleanup = true; notice = cleanup.message(); render(); return; }
        try {
            // create throws IllegalStateException where the native chooser is unavailable, and the
            // browser link is used instead.
            chooser = NativeGoogleUi.create(this);
        } catch (IllegalStateException unavailable) {
            beginBrowserLink();
            return;
        }
        // A refusal from begin shows as the welcome's notice instead of failing.
        try { google.begin(BuildConfig.ORIGIN); }
        catch (RuntimeException refused) { notice = refused.getMessage(); render(); }
    }

    private void beginBrowserLink() {
        // Thirty-two random bytes give a 43-character unpadded base64url verifier. Only its
        // SHA-256 challenge, also 43 characters, is sent to start; the verifier is kept in the
        // flow and goes out later with each poll.
        byte[] random = new byte[32];
        new SecureRandom().nextBytes(random);
        String verifier = Base64.getUrlEncoder().withoutPadding().encodeToString(random);
        background(() -> {
            String challenge = Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest
                    .getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)));
            String origin = Rules.endpoint(BuildConfig.ORIGIN);
            JSONObject started = new Api(origin, "").post("/v1/auth/link/start", Json.make("challenge", challenge));
            JSONObject flow = Json.make("origin", origin, "request_id", started.optString("request_id"),
                    "verifier", verifier, "expires_at", started.optLong("expires_at"));
            // Locking on Vault.class makes the check and the save one step: if a session appeared
            // meanwhile, the flow is not written over it and the task fails.
            synchronized (Vault.class) {
                if (session().length() > 0) throw new IllegalStateException("Current account changed.");
                vault.save(flow);
            }
            return flow;
        }, (flow, error) -> {
            // Any failure, whether the network or the session check, shows the same reachability
            // notice.
            if (error != null) { notice = "Cannot reach the account service. Check Wi-Fi or mobile data."; render(); return; }
            // Polling starts before the browser opens, so the approval is picked up once the user
            // returns.
            browser.begin(flow);
            openBrowser();
        });
    }

    private void openBrowser() {
        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(browser.browserUrl()))); }
        catch (RuntimeException noBrowser) { notice = "No browser is available to complete sign-in."; render(); }
    }

    /** Shows what the current state calls for: welcome, the locked welcome, or the open store. */
    void render() {
        JSONObject session = session();
        // Signed in means only that the session holds a non-empty token.
        boolean signedIn = !session.optString("token").isEmpty();
        // Signed in and unlocked: the welcome stops and is dropped. A null bootstrap starts a
        // load; a loaded bootstrap with no page shows home; otherwise the current page stays.
        if (signedIn && lock.unlocked()) {
            welcomeMode = "";
            if (welcome != null) { welcome.running(false); welcome = null; }
            if (bootstrap == null) loadStores(); else if (page.isEmpty()) home();
            return;
        }
        String mode = signedIn ? "locked" : "welcome";
        // The welcome view is rebuilt only when the mode changes, so frequent render calls from
        // lock ticks and auth observers just update its notice.
        if (!mode.equals(welcomeMode)) {
            // Locked or signed out, the store closes; unlocking loads the account's stores again.
            closeStore();
            bootstrap = null;
            welcomeMode = mode;
            page = "";
            if (welcome != null) welcome.running(false);
            // The locked welcome's main action asks the lock to open; the signed-out one's starts
            // sign-in.
            welcome = new StrolWelcome(this, signedIn, 0L, () -> {}, signedIn ? lock::request : this::signIn,
                    () -> startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS)),
                    () -> openPage("/terms"), () -> openPage("/privacy"), () -> openPage("/help"));
            setContentView(welcome);
            // The new welcome's animation runs only while the activity is resumed.
            welcome.running(resumed);
        }
        // Locked, the lock's message shows; signed out, the sign-in notice shows. The busy flag is
        // on while the Google flow or the sign-out cleanup runs.
        welcome.notice(signedIn ? lock.message() : notice, google.busy() || cleanup.busy());
        welcome.pendingAuth(browser.pending());
    }

    private void openPage(String path) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Rules.endpoint(BuildConfig.ORIGIN) + path)));
    }

    /** GET /v1/bootstrap, then the deleted stores' purge, then the chosen store opens. */
    void loadStores() {
        JSONObject session = session();
        // The empty object marks loading, so render does not start another load while this one
        // runs.
        bootstrap = new JSONObject();
        background(() -> {
            JSONObject answer = api().get("/v1/bootstrap");
            String origin = session.optString("origin"), account = session.optString("account_id");
            // Stores the bootstrap reports as deleted for this account have their markers purged
            // and are forgotten in the Vault before the session is saved.
            JSONArray deleted = StoreDeletion.bootstrap(answer, account);
            StoreDeletion.purgeMarkers(this, account, origin, deleted);
            for (int index = 0; index < deleted.length(); index++)
                vault.forgetWorkspace(origin, account, Json.at(deleted, index).optString("id"));
            JSONObject next = session();
            JSONArray workspaces = answer.optJSONArray("workspaces");
            Json.put(next, "workspaces", workspaces == null ? new JSONArray() : workspaces);
            String selected = next.optString("selected_workspace");
            // The saved selection stays only if it is listed and active; otherwise the first
            // active store is chosen, or "" when there is none. For example, a selected store now
            // marked "suspended" gives way to the first active one.
            if (!listed(workspaces, selected)) selected = firstActive(workspaces);
            Json.put(next, "selected_workspace", selected);
            vault.save(next);
            return answer;
        }, (answer, error) -> {
            // Clearing bootstrap on failure lets Retry or a later render load again.
            if (error != null) { bootstrap = null; showMessage("Stores could not load. " + error.getMessage(), this::loadStores); return; }
            bootstrap = answer;
            String selected = session().optString("selected_workspace");
            // With no store to open, pending invitations come first, and then the own-store setup.
            if (selected.isEmpty()) team.invitations(this::ownStoreSetup); else openStore(selected);
        });
    }

    /**
     * True only for a row with the same id and status "active"; a null list gives false.
     */
    private static boolean listed(JSONArray workspaces, String id) {
        if (workspaces != null) for (int index = 0; index < workspaces.length(); index++)
            if (id.equals(Json.at(workspaces, index).optString("id"))
                    && "active".equals(Json.at(workspaces, index).optString("status"))) return true;
        return false;
    }

    private static String firstActive(JSONArray workspaces) {
        if (workspaces != null) for (int index = 0; index < workspaces.length(); index++)
            if ("active".equals(Json.at(workspaces, index).optString("status")))
                return Json.at(workspaces, index).optString("id");
        return "";
    }

    /** Opens a server store after checking the account's active membership in it. */
    void openStore(String workspaceId) {
        JSONObject session = session();
        try {
            // activeMembership throws when the account has no active membership in this store.
            // closeStore comes after that check, so a refused switch keeps the current store open.
            JSONObject membership = InvitationActions.activeMembership(bootstrap, session, workspaceId);
            closeStore();
            store = new Store(this, session.optString("account_id"), workspaceId, false, session.optString("origin"));
            // The role defaults to "member"; home shows Delete store only for "owner".
            store.setMeta("role", membership.optString("role", "member"));
            store.setMeta("actor_name", session.optJSONObject("account").optString("name"));
            Json.put(session, "selected_workspace", workspaceId);
            vault.save(session);
        } catch (Exception refused) {
            showMessage(refused.getMessage(), this::loadStores);
            return;
        }
        home();
        // The store opens on home first, and then a sync fetches its latest state.
        sync();
    }

    void closeStore() {
        // Every path that replaces or drops the open store goes through here so the old one is
        // closed.
        if (store != null) store.close();
        store = null;
    }

    /** PersonalOwnerSetup with SubscriptionScreen's OwnSetup, then the create call. */
    private void ownStoreSetup() {
        JSONObject session = session();
        // The setup is tied to this scope; createOwnStore checks it is still active for the
        // current account before posting.
        ownSetup.begin(scope(session));
        // A first run with a new store takes the guided tour.
        if (!tour.active()) tour.start(false, true, true);
        SubscriptionPresentation.Model model = new SubscriptionPresentation.Model(null, new JSONArray(), true,
                true, false, false, false, System.currentTimeMillis() / 1000);
        SubscriptionPresentation.State state = new SubscriptionPresentation.State();
        state.bind(scope(session));
        // setContentView here bypasses show(), so page is set and the tour scheduled by hand.
        page = "stores";
        setContentView(new SubscriptionScreen(this, model, state, dark(), theme("palette"),
                new SubscriptionScreen.OwnSetup(session.optJSONObject("account").optString("email"), true,
                        this::createOwnStore), plainActions(this::signOut)));
        scheduleTour();
    }

    private void createOwnStore() {
        // A tap after the setup ended, or after the account changed, does nothing.
        if (!ownSetup.active(scope(session()))) return;
        // The setup's token is sent as the create call's request_id.
        String token = ownSetup.token();
        background(() -> api().post("/v1/workspaces", Json.make("request_id", token, "name", "My store")),
                (created, error) -> {
                    if (error != null) { showMessage(error.getMessage(), this::ownStoreSetup); return; }
                    ownSetup.end();
                    tour("store");
                    // The new store is saved as selected and the stores reload; loadStores keeps
                    // that selection when the bootstrap lists the store as active. A failed save
                    // is ignored, and loadStores then falls back to the first active store.
                    bootstrap = null;
                    JSONObject session = session();
                    Json.put(session, "selected_workspace", created.optJSONObject("workspace").optString("id"));
                    try { vault.save(session); } catch (IOException ignored) { }
                    loadStores();
                });
    }

    /** The own-store setup screen's actions: back, and the Plan page's payment history, which comes back here; retry reloads it. */
    private SubscriptionScreen.Actions plainActions(Runnable back) {
        return new SubscriptionScreen.Actions() {
            @Override public void back() { back.run(); }
            @Override public void opened() {}
            @Override public void retry() { ownStoreSetup(); }
            @Override public void history() { plans.history(MainActivity.this::ownStoreSetup); }
            @Override public void recovery() {}
            @Override public void trial() {}
            @Override public void unsubscribe() {}
            @Override public void quote(String plan, String period) {}
        };
    }

    /** A page of plain views: a title, text lines and buttons. */
    LinearLayout column() {
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        // The padding is 16 density-independent pixels; at density 3.0 that is 48 px on every
        // side.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        column.setPadding(pad, pad, pad, pad);
        return column;
    }

    TextView text(LinearLayout parent, String value) {
        TextView view = new TextView(this);
        view.setText(value);
        // The colour goes through color(), so the text follows the chosen theme and palette.
        view.setTextColor(color(0xFF0B1B43));
        parent.addView(view);
        return view;
    }

    Button button(LinearLayout parent, String label, Runnable action) {
        Button view = new Button(this);
        view.setText(label);
        // The button is returned so callers can change its listener or enable it later.
        view.setOnClickListener(clicked -> action.run());
        parent.addView(view);
        return view;
    }

    /** Shows content as the named page, scrollable, in the chosen theme. */
    void show(String name, View content) {
        // page is set first so that ads.obscured and the tour refresh see the new page.
        page = name;
        // Ads are obscured on every page except home.
        ads.obscured(!"home".equals(name));
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(color(0xFFFFFFFF));
        scroll.addView(content);
        setContentView(scroll);
        scheduleTour();
    }

    /** Names a control of the page shown, for the tour's coach card to point at. */
    void anchor(String name, View view) { anchors.put(name, view); }

    /** A screen reports an event (GuidedSetup.event); the tour moves on when it is the step's. */
    void tour(String event) { if (tour.event(event)) scheduleTour(); }

    /** Reports the event once the user types into the field. */
    void tourOnType(TextView field, String event) {
        field.addTextChangedListener(new android.text.TextWatcher() {
            @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence text, int start, int before, int count) {}
            @Override public void afterTextChanged(android.text.Editable text) { tour(event); }
        });
    }

    /** Shows a dialog that tour steps are done in; its Cancel, back key or outside tap steps the tour back (GuidedSetup.cancelDialog). */
    AlertDialog tourDialog(AlertDialog.Builder builder, String name) {
        // Cancel, the back key and an outside tap all go through cancel. Setting the negative
        // button here replaces any that the builder already had.
        Runnable cancel = () -> { tour.cancelDialog(name); scheduleTour(); };
        AlertDialog dialog = builder.setNegativeButton("Cancel", (shown, which) -> cancel.run())
                .setOnCancelListener(shown -> cancel.run()).show();
        // Kept so showTour can place the coach card in the dialog's window; dialogs that are no
        // longer showing are removed there.
        dialogs.add(dialog);
        scheduleTour();
        return dialog;
    }

    /** Refreshes the tour's card once the page is laid out, if nothing replaced it meanwhile. */
    private void scheduleTour() {
        // An id such as "inventory:4" names the page and step this refresh is for.
        String id = page + ":" + tour.step();
        tourScheduled = id;
        // Posted so the card is placed after the page is laid out. TutorialRefresh.keep gets
        // whether the activity is finishing or resumed, whether page and step still match the id,
        // and whether a newer refresh replaced this one; when it refuses and the tour is off, the
        // card hides.
        ui.post(() -> {
            if (TutorialRefresh.keep(true, isFinishing(), overlay != null, true, resumed,
                    id.equals(page + ":" + tour.step()), !id.equals(tourScheduled), !tour.active(),
                    tourScheduled, id, page + ":" + tour.step())) showTour();
            else if (!tour.active() && overlay != null) overlay.hide();
        });
    }

    /**
     * Indexed by the tour step, each row a card title and its text, so the order must match
     * GuidedSetup's step numbers.
     */
    private static final String[][] STEPS = {
        { "Create your store", "Continue to create your own store." },
        { "Business profile", "Choose your store's currency in its business profile." },
        { "Name", "Type the product's name." },
        { "Unit", "Choose how the product is counted." },
        { "Price", "Enter the product's price." },
        { "Save", "Save the product." },
        { "Stock", "Open the product's stock." },
        { "Quantity", "Type how many you have." },
        { "Review", "Review the stock change." },
        { "Apply", "Apply the stock change." },
        { "Sell", "Open a product to add it to the cart." },
        { "Cart quantity", "Type how many to sell." },
        { "Add to cart", "Add the line to the cart." },
        { "Cart", "Review the cart." },
        { "Review sale", "Check every line before confirming." },
        { "Confirm", "Confirm the sale." },
        { "Invoice", "Here is the sale's invoice. Close it when done." },
        { "Sales", "Open sales to see today's sales." },
        { "Range", "Choose the report's dates." },
        { "Report", "Here is the sales report. Close it when done." },
        { "Done", "" },
        { "Save profile", "Save the business profile." },
    };

    /** Shows the current step's card on the page it belongs to, pointing at the control it names. */
    private void showTour() {
        int step = tour.step();
        // Home also carries what a "more" menu would: the business profile and the reports.
        String source = "home".equals(page) && !TutorialControls.page(step, page, page) ? "more" : tourPage(step);
        // The card hides when the tour is off or the step does not belong to this page as resolved
        // above.
        if (!tour.active() || !TutorialControls.page(step, page, source)) { overlay.hide(); return; }
        String field = TutorialControls.field(step);
        boolean named = !field.isEmpty();
        if (field.isEmpty()) field = !"more".equals(source) ? source : step == GuidedSetup.PROFILE ? "profile" : "report";
        View anchor = anchors.get(field);
        Window window = getWindow();
        // A control in a dialog takes the card into the dialog's window; a step that names no control, while its
        // dialog shows, points at the action of the dialog on top; a control whose dialog is gone is pointed at by none.
        dialogs.removeIf(dialog -> !dialog.isShowing());
        // An anchor that lives in a showing dialog moves the card into that dialog's window.
        for (AlertDialog dialog : dialogs)
            if (anchor != null && anchor.getRootView() == dialog.getWindow().getDecorView()) window = dialog.getWindow();
        if (!named && !dialogs.isEmpty()) {
            window = dialogs.get(dialogs.size() - 1).getWindow();
            anchor = dialogs.get(dialogs.size() - 1).getButton(AlertDialog.BUTTON_POSITIVE);
        } else if (anchor != null && window == getWindow() && anchor.getRootView() != getWindow().getDecorView()) anchor = null;
        overlay.show(window, anchor, tour.chapter(), STEPS[step][0],
                STEPS[step][1], "Next", this::tourNext, () -> { tour.stop(); overlay.hide(); });
    }

    /** The page the tour takes this one for: products are opened for the cart on the cart page, in steps given to Home. */
    private String tourPage(int step) {
        // For example, on "cart" with a step that belongs to home and not to the cart page, the
        // tour treats the page as "home".
        return "cart".equals(page) && !TutorialControls.page(step, page, page) && TutorialControls.page(step, "home", "home")
                ? "home" : page;
    }

    /** Next opens the page where the current step is done. */
    private void tourNext() {
        int step = tour.step();
        // Does nothing without an open store or when this page already serves the step; otherwise
        // the first page that serves it opens, with sales as the last choice.
        if (store == null || TutorialControls.page(step, page, tourPage(step))) return;
        if (TutorialControls.page(step, "home", "home")) home();
        else if (TutorialControls.page(step, "customize", "customize")) inventory.profile();
        else if (TutorialControls.page(step, "inventory", "inventory")) inventory.inventory();
        else if (TutorialControls.page(step, "cart", "cart")) selling.cart();
        else selling.sales();
    }

    @Override
    public Object onRetainNonConfigurationInstance() { return idle; }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // Stored under "tour" and read back in onCreate.
        out.putInt("tour", tour.step());
    }

    /** The saved theme mode (light, dark or phone) and palette (classic or gold). */
    String theme(String key) {
        // Defaults to CustomerTheme.PHONE for "mode" and to CustomerTheme.CLASSIC for any other
        // key.
        return getSharedPreferences("theme", MODE_PRIVATE).getString(key, "mode".equals(key) ? CustomerTheme.PHONE : CustomerTheme.CLASSIC);
    }

    boolean dark() {
        // The saved mode is combined with whether the system is in night mode, so the phone
        // setting follows it.
        return CustomerTheme.dark(theme("mode"), (getResources().getConfiguration().uiMode
                & android.content.res.Configuration.UI_MODE_NIGHT_MASK) == android.content.res.Configuration.UI_MODE_NIGHT_YES);
    }

    /** A classic palette colour as the chosen theme shows it. */
    int color(int classic) { return CustomerTheme.normal(classic, dark(), theme("palette")); }

    /** Settings: light, dark or follow the phone, and the Classic or Black & Gold palette. */
    void settings() {
        LinearLayout column = column();
        text(column, "Theme: " + CustomerTheme.label(theme("mode")) + " · " + CustomerTheme.paletteLabel(theme("palette")));
        for (String mode : new String[] { CustomerTheme.LIGHT, CustomerTheme.DARK, CustomerTheme.PHONE })
            button(column, CustomerTheme.label(mode), () -> saveTheme("mode", mode));
        for (String palette : new String[] { CustomerTheme.CLASSIC, CustomerTheme.GOLD })
            button(column, CustomerTheme.paletteLabel(palette), () -> saveTheme("palette", palette));
        button(column, "Back", this::home);
        show("settings", column);
    }

    private void saveTheme(String key, String value) {
        // apply writes in the background but updates the in-memory preferences at once, so
        // settings() shows the new choice straight away.
        getSharedPreferences("theme", MODE_PRIVATE).edit().putString(key, value).apply();
        settings();
    }

    void showMessage(String message, Runnable retry) {
        LinearLayout column = column();
        // A null message shows a generic line; Retry runs the caller's action, and Sign out is
        // always offered.
        text(column, message == null ? "Something went wrong." : message);
        button(column, "Retry", retry);
        button(column, "Sign out", this::signOut);
        show("message", column);
    }

    /** The open store's Home page: its name, sync state and the store's controls. */
    void home() {
        // Does nothing with no open store.
        if (store == null) return;
        LinearLayout column = column();
        text(column, store.name());
        text(column, syncState());
        button(column, "Sync", this::sync);
        button(column, "Stores", this::storeList);
        button(column, "Plan", plans::open);
        button(column, "Settings", this::settings);
        inventory.menu(column);
        selling.menu(column);
        reports.menu(column);
        team.menu(column);
        // Held work is conflicted plus rejected outbox entries; the button appears only when there
        // are any.
        int held = store.count("conflict") + store.count("rejected");
        if (held > 0) button(column, "Held work (" + held + ")", this::heldWork);
        // Only the owner sees Delete store.
        if ("owner".equals(store.meta("role", "member"))) button(column, "Delete store", this::deleteStore);
        button(column, "Sign out", this::signOut);
        ads.screen(column);
        show("home", column);
        // Ad state is refreshed after show, so it sees page as "home".
        ads();
    }

    /** Tells the trial ads what they may do: the trial, foreground, network, lock and content. */
    void ads() {
        // The access entry decides whether the store is on a trial; there is none without an open
        // store.
        JSONObject entry = store == null ? null : CustomerAccess.entry(this, store.origin, store.accountId, store.workspaceId);
        android.net.ConnectivityManager network = getSystemService(android.net.ConnectivityManager.class);
        ads.state(entry != null && "trial".equals(entry.optJSONObject("projection").optString("status")), resumed,
                network != null && network.getActiveNetwork() != null, lock.unlocked(), store != null, "home".equals(page));
    }

    String syncState() {
        String error = store.meta("sync_error", "");
        // For example: "3 pending · 0 conflict · 1 rejected" and then "Last sync: never", or the
        // sync error in place of the last sync.
        return store.count("pending") + " pending · " + store.count("conflict") + " conflict · "
                + store.count("rejected") + " rejected\n"
                + (error.isEmpty() ? "Last sync: " + store.meta("last_sync", "never") : error);
    }

    /** Runs Sync for the open store; its result shows on the UI thread. */
    void sync() {
        if (store == null) return;
        // The store is captured so that a result for a store that was since replaced does not
        // touch the new one.
        Store current = store;
        boolean started = new Sync(this).run(current, session(), message -> ui.post(() -> {
            boolean again = syncAgain;
            syncAgain = false;
            // An IllegalStateException from name() means the store was erased; the store closes,
            // the bootstrap is reset and render loads the stores again.
            if (store == current) try { store.name(); }
            catch (IllegalStateException erased) { closeStore(); bootstrap = null; page = ""; render(); return; }
            // A queued request runs a fresh sync; otherwise the same page is rebuilt with what the
            // sync brought.
            if (again) sync();
            else if (store == current) reopen();
        }));
        // A sync asked for while another runs follows it, so it sees the latest changes.
        if (!started && new Sync(this).busy()) syncAgain = true;
        // When no sync started, home is redrawn with the current sync state.
        if (!started) home();
    }

    /** Shows a pull-to-refresh page again after a sync, with what the sync brought. */
    private void reopen() {
        // Only the pages listed here are rebuilt; any other page stays as it is.
        switch (page) {
            case "home": home(); break;
            case "inventory": inventory.inventory(); break;
            case "categories": inventory.categories(); break;
            case "fields": inventory.fields(); break;
            case "activity": team.history(); break;
            case "losses": selling.losses(); break;
            case "sales": selling.sales(); break;
            default: break;
        }
    }

    /** The store list drawer: every store of the account, and switching to one. */
    void storeList() {
        LinearLayout column = column();
        text(column, "Stores");
        JSONArray workspaces = session().optJSONArray("workspaces");
        if (workspaces != null) for (int index = 0; index < workspaces.length(); index++) {
            JSONObject row = Json.at(workspaces, index);
            // Only active stores are listed; a row with no name shows its id.
            if (!"active".equals(row.optString("status"))) continue;
            String id = row.optString("id");
            button(column, row.optString("name", id) + (store != null && id.equals(store.workspaceId) ? " ✓" : ""),
                    () -> openStore(id));
        }
        localStores.menu(column);
        // Refresh closes the store and reloads the bootstrap from scratch.
        button(column, "Refresh stores", () -> { closeStore(); bootstrap = null; loadStores(); });
        button(column, "Back", this::home);
        show("stores", column);
    }

    /** Held changes, with keeping the server version or reviewing a held checkout. */
    void heldWork() {
        LinearLayout column = column();
        text(column, "Held changes");
        JSONArray outbox = store.outbox(false);
        for (int index = 0; index < outbox.length(); index++) {
            JSONObject entry = Json.at(outbox, index), operation = entry.optJSONObject("operation");
            // Only conflicted or rejected entries are listed, with the checkout under review when
            // there is one.
            if (!Arrays.asList("conflict", "rejected").contains(entry.optString("status"))) continue;
            String id = entry.optString("id"), checkout = store.reviewCheckoutFor(id);
            text(column, operation.optString("action") + " " + operation.optString("entity_type") + " · "
                    + entry.optString("status") + (checkout.isEmpty() ? "" : " · checkout " + checkout)
                    + "\n" + entry.optString("error"));
            button(column, "Keep the server version", () -> {
                // A refusal is toasted, and the page is rebuilt either way to show what is left.
                try { store.useServer(id); } catch (RuntimeException refused) { toast(refused.getMessage()); }
                heldWork();
            });
        }
        button(column, "Back", this::home);
        show("held", column);
    }

    void toast(String message) { android.widget.Toast.makeText(this, message, android.widget.Toast.LENGTH_LONG).show(); }

    /** The owner deletes the open store after typing its name. */
    void deleteStore() {
        EditText typed = new EditText(this);
        typed.setHint("Type the store name");
        new AlertDialog.Builder(this).setTitle("Delete " + store.name() + "?").setView(typed)
                .setPositiveButton("Delete", (dialog, which) -> {
                    // confirm throws IllegalArgumentException when the typed text does not match,
                    // and nothing is sent.
                    try { LocalStores.confirm(store.name(), typed.getText().toString()); }
                    catch (IllegalArgumentException refused) { toast(refused.getMessage()); return; }
                    // Deletion may not start while a sync runs; the finally block below always
                    // ends it, whether the task fails or succeeds.
                    if (!Sync.beginStoreDeletion()) { toast("Wait for the running sync, then try again."); return; }
                    // The store and session are captured now, so the task works on this store even
                    // if the open store changes.
                    Store deleting = store;
                    JSONObject session = session();
                    background(() -> {
                        try {
                            JSONObject receipt = api().post("/v1/workspaces/delete",
                                    Json.make("workspace_id", deleting.workspaceId));
                            // Without a receipt that confirms this workspace, the task fails and
                            // nothing local is erased.
                            if (!StoreDeletion.receipt(receipt, deleting.workspaceId))
                                throw new IOException("Deletion was not confirmed; the store is kept.");
                            // Local data is erased only after the server has confirmed the
                            // deletion.
                            Store.eraseConfirmed(this, deleting.origin, deleting.accountId, deleting.workspaceId);
                            vault.forgetWorkspace(session.optString("origin"), deleting.accountId, deleting.workspaceId);
                            return receipt;
                        } finally { Sync.endStoreDeletion(); }
                    }, (receipt, error) -> {
                        if (error != null) { toast(error.getMessage()); return; }
                        // The stores reload from a fresh bootstrap on the render that follows.
                        store = null; bootstrap = null; page = "";
                        render();
                    });
                }).setNegativeButton("Cancel", null).show();
    }

    /** Revokes the token on the service, clears the Google credential state and the session. */
    void signOut() {
        JSONObject session = session();
        // The store closes first, so a sync still running can't mark it blocked after the revoke.
        closeStore();
        background(() -> {
            // The revoke is attempted only when a token exists; any failure gives false, and
            // having no token gives true.
            try { if (!session.optString("token").isEmpty()) api().post("/v1/auth/signout", new JSONObject()); }
            catch (Exception offline) { return false; }
            return true;
        }, (revoked, error) -> {
            bootstrap = null; page = "";
            // The local sign-out happens whether or not the revoke worked: the vault is cleared,
            // the lock is unbound and the Google cleanup begins. The notice tells which case it
            // was.
            try { vault.clear(); } catch (IOException ignored) { }
            CustomerAccess.changed();
            lock.account("");
            cleanup.begin();
            notice = Boolean.TRUE.equals(revoked) ? "Signed out; server session revocation confirmed."
                    : "Signed out on this device. The server session could not be revoked now.";
            render();
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // Other code reads SyncJob.appActive as the app's foreground flag; it is true only between
        // onResume and onPause.
        SyncJob.appActive = true;
        lock.resume();
        google.resume(googleObserver);
        browser.resume(browserObserver);
        if (welcome != null) welcome.running(true);
        ads();
    }

    @Override
    protected void onPause() {
        resumed = false;
        SyncJob.appActive = false;
        google.pause();
        browser.pause(browserObserver);
        lock.pause();
        if (welcome != null) welcome.running(false);
        ads();
        // super.onPause comes last, after the lock, the links and the ads have seen the pause.
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        closeStore();
        google.close();
        cleanup.close();
        cleaner.close();
        ads.close();
        overlay.close();
        // shutdownNow interrupts running tasks; background's isDestroyed check drops any result
        // that still arrives.
        work.shutdownNow();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        // The first handler that claims the request ends the search; unclaimed results go to the
        // platform.
        if (lock.result(request, result) || inventory.result(request, result, data)
                || plans.result(request, result, data)) return;
        super.onActivityResult(request, result, data);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Every touch is reported to the lock first, on every page.
        lock.interaction();
        if (store != null && PullRefreshGesture.page(page)) {
            View root = getWindow().getDecorView();
            float x = event.getX(), y = event.getY();
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // A pull can begin only when the page is scrolled to the top.
                    pull.begin(x, y, !root.canScrollVertically(-1));
                    swipe.begin(x, y, false, true);
                    break;
                case MotionEvent.ACTION_MOVE:
                    pull.move(x, y, true, event.getPointerCount());
                    swipe.move(x, y, true, event.getPointerCount());
                    break;
                case MotionEvent.ACTION_UP:
                    boolean refresh = pull.release(x, y, true, event.getPointerCount());
                    boolean open = swipe.release(x, y, true, event.getPointerCount());
                    // When both gestures complete, refresh wins; a completed gesture consumes the
                    // up event so the view below does not also see it as a tap.
                    if (refresh) { sync(); return true; }
                    if (open) { storeList(); return true; }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    pull.cancel();
                    swipe.cancel();
                    break;
                default:
                    break;
            }
        }
        return super.dispatchTouchEvent(event);
    }

    public void orderLine(String label, TextView summary, Supplier priceKind, EditText input,
            TextView total, JSONObject item, Button[] buttons) {
        // Forwards to the selling screens unchanged.
        selling.orderLine(label, summary, priceKind, input, total, item, buttons);
    }
}
