/*
 * Simulates a user and the device around the app under Robolectric. The constructor resets static
 * state, seeds preferences and the media and speech fakes, and launches the main screen; idle()
 * then pumps the main looper and plays the device's part until nothing more is pending. The screen
 * on top is tracked in current, with the main controller kept apart, so open() and back() move
 * between screens and pass results. Inputs find views in the visible window and end with idle().
 * screen() renders what is visible as text and consumes toasts, opened intents and spoken text, so
 * each appears once.
 */
package com.jalbeza.bible;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.jalbeza.audio.AudioView;
import com.jalbeza.audio.DownloadTask;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Runs the app under Robolectric, its host here, as a user would: it launches MainNewActivity,
 * taps what the screen shows, and does the device's part (the services that the app starts, the
 * screens it opens and their results, the media player's clock, the speech engine's end of an
 * utterance). The start program and the tests both drive the app through it.
 */
public class AppDriver {
    /** The duration that the device reports for each sample chapter file. */
    public static final int CHAPTER_AUDIO_MS = 60000;
    public final Application app = RuntimeEnvironment.getApplication();
    public final ActivityController<MainNewActivity> controller;
    public final MainNewActivity main;
    /**
     * The screen on top; main when no other screen is open.
     */
    public Activity current;
    /**
     * The intent that started the screen on top, handed back as the request when back() returns
     * its result.
     */
    Intent currentIntent;
    /**
     * One service instance per class, created on its first start and reused by every later start.
     */
    final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Descriptions of intents aimed outside the app's own package prefix; screen() prints and then
     * clears them.
     */
    public final List<String> opened = new ArrayList<>();
    /**
     * Index of the first toast that screen() has not yet printed.
     */
    int toastsSeen;
    final DrawerLayout drawer;
    /**
     * Kept up to date by a drawer listener, so idle() knows while the drawer is still sliding.
     */
    int drawerState = DrawerLayout.STATE_IDLE;
    /**
     * The last page object whose load was finished, compared by identity so that each load is
     * finished once.
     */
    Object pageLoaded;
    /**
     * The engine instance last bound by idle(); each new instance is bound only once.
     */
    TextToSpeech speechReady;
    /**
     * The app's utterance listener, taken from the engine so that only utteranceDone() reports an
     * end.
     */
    android.speech.tts.UtteranceProgressListener speechListener;

    /** Launches the app with its audio host setting pointed at the given address. */
    public AppDriver(String audioHost) {
        // Statics are reset first, because Robolectric runs every test in one JVM and the app's
        // statics would otherwise carry over from an earlier driver.
        newProcess();
        // Toasts shown before this launch are counted as seen, so screen() prints only this
        // session's toasts.
        toastsSeen = shadowOf(app).getShownToasts().size();
        // commit() writes at once, so the setting is in place before the activity is created
        // below.
        prefs().edit().putString("audio_host", audioHost).commit();
        // Every media source reports a duration of CHAPTER_AUDIO_MS and a preparation delay of
        // zero.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(CHAPTER_AUDIO_MS, 0));
        // The device has a speech engine, which speaks English and Spanish.
        android.content.ComponentName engine = new android.content.ComponentName("com.example.tts", "com.example.tts.Engine");
        // The engine is registered as a service that answers the speech-service intent in the
        // default category, and it is named as the default synthesizer, so the platform has an
        // engine to bind.
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(engine);
        try {
            android.content.IntentFilter filter = new android.content.IntentFilter(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            shadowOf(app.getPackageManager()).addIntentFilterForService(engine, filter);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.TTS_DEFAULT_SYNTH, engine.getPackageName());
        // Its voices are regional variants, so a plain language and country is answered as available by country.
        ShadowTextToSpeech.addLanguageAvailability(new Locale("en", "US", "voice"));
        ShadowTextToSpeech.addLanguageAvailability(new Locale("es", "ES", "voice"));
        // setup() creates, starts and resumes the activity and makes it visible.
        controller = Robolectric.buildActivity(MainNewActivity.class).setup();
        main = controller.get();
        current = main;
        drawer = main.findViewById(R.id.drawer);
        drawer.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerStateChanged(int newState) {
                drawerState = newState;
            }
        });
        // Runs what the launch posted, including started services and the first page load.
        idle();
    }

    /** The app starts in a new process: its static state is as a first load leaves it. */
    static void newProcess() {
        // LocalBroadcastManager keeps one instance tied to the first application context; clearing
        // it gives the new application its own manager and receivers.
        ReflectionHelpers.setStaticField(androidx.localbroadcastmanager.content.LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(com.jalbeza.audio.AudioPlayer.class, "instance", null);
        // The player's parameters are set explicitly: no bible code, book 0 and chapter 0.
        com.jalbeza.audio.AudioPlayer.paramMap.remove("bibleCode");
        com.jalbeza.audio.AudioPlayer.paramMap.put("bookId", 0);
        com.jalbeza.audio.AudioPlayer.paramMap.put("chapterId", 0);
        DownloadTask.isDownloading = DownloadTask.isCancelling = false;
        DownloadTask.downloadIndex = 0;
        DownloadTask.paramMap.clear();
        ReflectionHelpers.setStaticField(com.jalbeza.audio.SpeakPlayService.class, "textToSpeech", null);
        com.jalbeza.audio.SpeakPlayService.isSpeaking = false;
        ReflectionHelpers.setStaticField(VerseManager.class, "selectedIndex", -1);
        VerseManager.needScrollVerseId = 0;
    }

    public android.content.SharedPreferences prefs() {
        return app.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
    }

    /** Lets the main thread run what is due, runs the services that the app started, and opens the screens it started. */
    public void idle() {
        // At most 20 rounds, so a chain of services or screens that keeps starting new ones stops
        // here instead of looping forever.
        for (int round = 0; round < 20; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            // The drawer slides as the screen draws its frames, which the host does not draw by itself.
            for (int frame = 0; drawerState != DrawerLayout.STATE_IDLE && frame < 100; frame++) {
                // Each frame moves the clock by 16 ms; at most 100 frames, or 1.6 s, are run for
                // one slide.
                ShadowLooper.idleMainLooper(16, java.util.concurrent.TimeUnit.MILLISECONDS);
                drawer.computeScroll();
            }
            pageFinished();
            TextToSpeech speech = speech();
            // Compared by identity: only a newly created engine is initialised and has its
            // listener taken.
            if (speech != null && speech != speechReady) {
                speechReady = speech;
                // Until it is bound, a device's engine drops what it is asked to speak.
                shadowOf(speech).clearLastSpokenText();
                // onInit with SUCCESS is what a bound engine reports, and it is called once per
                // engine.
                shadowOf(speech).getOnInitListener().onInit(TextToSpeech.SUCCESS);
                // An utterance takes its time: its end is told only at utteranceDone(), not at once.
                speechListener = shadowOf(speech).getUtteranceProgressListener();
                // With the listener detached, the app hears nothing until utteranceDone() calls
                // it.
                speech.setOnUtteranceProgressListener(null);
            }
            // One service and one activity are taken per round; the rest wait until the looper has
            // run again in the next round.
            Intent service = shadowOf(app).getNextStartedService();
            Intent activity = shadowOf(app).getNextStartedActivity();
            // Done only when nothing was started and the screen on top is not closing.
            if (service == null && activity == null && !current.isFinishing()) {
                return;
            }
            if (service != null) {
                runService(service);
            }
            if (activity != null) {
                open(activity);
            }
            // A child screen that finished itself, as after setResult and finish, is left through
            // back() so that its result reaches the main screen.
            if (current != main && current.isFinishing()) {
                back();
            }
        }
    }

    /** The web view's part: a page that was loaded has finished loading. */
    void pageFinished() {
        // The shadow WebView never reports the end of a load by itself, so each new
        // loadDataWithBaseURL call gets one onPageFinished with a fixed asset URL, and the looper
        // then runs what that posts.
        android.webkit.WebView webView = main.findViewById(R.id.verse_web_view);
        Object page = shadowOf(webView).getLastLoadDataWithBaseURL();
        if (page != null && page != pageLoaded) {
            pageLoaded = page;
            shadowOf(webView).getWebViewClient().onPageFinished(webView, "file:///android_asset/html/");
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    void runService(Intent intent) {
        try {
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            Service service = services.get(cls);
            if (service == null) {
                // Created, with onCreate called, only once per class; services are never destroyed
                // here, so their state lasts as long as the driver.
                service = (Service) Robolectric.buildService((Class) cls, intent).create().get();
                services.put(cls, service);
            }
            // Every start passes flags 0 and start id 1.
            service.onStartCommand(intent, 0, 1);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    void open(Intent intent) {
        // Implicit intents and classes outside the com.jalbeza prefix are not launched; they are
        // only recorded for screen().
        String target = intent.getComponent() == null ? null : intent.getComponent().getClassName();
        if (target == null || !target.startsWith("com.jalbeza")) {
            opened.add(describe(intent));
        } else if (target.equals(MainNewActivity.class.getName())) {
            // Returning to the main screen closes whatever screen is on top and restarts main
            // before the new intent is delivered.
            if (current != main) {
                current.finish();
                current = main;
                controller.restart();
            }
            controller.newIntent(intent).resume();
        } else {
            try {
                currentIntent = intent;
                // Main is paused and stopped only when it is the screen being covered.
                if (current == main) {
                    controller.pause().stop();
                }
                // The activity is built from the intent, so it sees the same extras that the app
                // put in.
                current = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(target), intent).setup().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Example: a chooser titled Share that wraps a SEND intent with the text hi gives
     * android.intent.action.CHOOSER | TITLE: Share | TEXT: hi | android.intent.action.SEND. Each
     * extra key is cut after its last dot, and the wrapped intent's action follows its extras.
     */
    static String describe(Intent intent) {
        Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        StringBuilder text = new StringBuilder(intent.getAction() + (intent.getData() == null ? "" : " " + intent.getData()));
        for (Intent i : inner == null ? new Intent[]{intent} : new Intent[]{intent, inner}) {
            for (String key : new String[]{Intent.EXTRA_TITLE, Intent.EXTRA_SUBJECT, Intent.EXTRA_TEXT}) {
                if (i.getStringExtra(key) != null) {
                    text.append(" | ").append(key.substring(key.lastIndexOf('.') + 1)).append(": ").append(i.getStringExtra(key));
                }
            }
            if (i != intent) {
                text.append(" | ").append(i.getAction()).append(i.getData() == null ? "" : " " + i.getData());
            }
        }
        return text.toString();
    }

    /** Leaves the screen on top, handing its result to the main screen. */
    public void back() {
        // On the main screen there is nothing to leave and no result to deliver.
        if (current == main) {
            return;
        }
        Activity child = current;
        child.finish();
        current = main;
        controller.restart();
        // The request handed back is currentIntent, the intent of the child opened most recently.
        shadowOf(main).receiveResult(currentIntent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        // Main is restarted before the result and resumed after it, the order in which a device
        // delivers onActivityResult.
        controller.resume();
        idle();
    }

    public Toolbar toolbar() {
        return main.findViewById(R.id.toolBar);
    }

    public VerseManager verses() {
        return main.getVerseManager();
    }

    /** Taps the toolbar's drawer button. */
    public void openDrawer() {
        // The drawer button is the first ImageButton found in the toolbar.
        find(toolbar(), android.widget.ImageButton.class).performClick();
        idle();
    }

    /** The toolbar's menu item, as the toolbar holds it. */
    public void menu(int itemId) {
        toolbar().getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    /** The page as last loaded. */
    public String page() {
        // Fails with a NullPointerException before the first page load.
        return shadowOf((android.webkit.WebView) main.findViewById(R.id.verse_web_view)).getLastLoadDataWithBaseURL().data;
    }

    public String lastScript() {
        return shadowOf((android.webkit.WebView) main.findViewById(R.id.verse_web_view)).getLastEvaluatedJavascript();
    }

    /** The page's verse rows: their classes, then their text. */
    public List<String> rows() {
        List<String> rows = new ArrayList<>();
        // Only the part before the comment div is read. Example: <p class='sel'
        // bc='1'><sup>3</sup>In&nbsp;the</p> gives [sel] [3]In the. A row with no class gets no
        // bracket prefix, and other tags are dropped.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("<p( class='([^']*)')? bc='[^']*'>(.*?)</p>").matcher(page().split("<div id=\"comment\">")[0]);
        while (m.find()) {
            rows.add((m.group(2) == null ? "" : "[" + m.group(2) + "] ") + m.group(3).replaceAll("<sup[^>]*>(.*?)</sup>", "[$1]").replaceAll("<[^>]+>", "").replace("&nbsp;", " "));
        }
        return rows;
    }

    /** The page's action on a verse row, as its script calls the app: clickBookmark, clickEdit, clickShare, clickPlay, selectRow, onSwipeLeft, onSwipeRight. */
    public void js(String action, String... args) throws Exception {
        // selectRow takes an int, so its argument is parsed. Every other action is looked up as a
        // public VerseManager method with one String parameter per argument; for example, js
        // clickBookmark 3 calls clickBookmark("3").
        if (action.equals("selectRow")) {
            verses().selectRow(Integer.parseInt(args[0]));
        } else {
            Class<?>[] types = new Class<?>[args.length];
            java.util.Arrays.fill(types, String.class);
            // A failure inside the action arrives wrapped in an InvocationTargetException.
            VerseManager.class.getMethod(action, types).invoke(verses(), (Object[]) args);
        }
        idle();
    }

    /** The window the user sees: the latest dialog while it shows, else the screen on top. */
    public View window() {
        // The shadow keeps the latest dialog even after it closes, hence the isShowing check.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            return dialog.getWindow().getDecorView();
        }
        // While the drawer is open, the menu list counts as the window, so taps reach only its
        // rows.
        if (current == main && drawer.isDrawerOpen(android.view.Gravity.START)) {
            return main.findViewById(R.id.menu_list);
        }
        return current.getWindow().getDecorView();
    }

    /** Taps the view or list row that shows the text (a row whose text starts with it), or a button described by it. */
    public void tap(String text) {
        if (!tap(window(), text)) {
            throw new IllegalArgumentException("nothing shows \"" + text + "\"");
        }
        idle();
    }

    /**
     * Searches depth first and stops at the first match; hidden views and everything under them
     * are skipped.
     */
    boolean tap(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        // Spinners are treated as plain views. List rows are built fresh from the adapter, with no
        // recycled view, so a row need not be on screen to be tapped.
        if (view instanceof AdapterView && !(view instanceof android.widget.Spinner)) {
            AdapterView<?> list = (AdapterView<?>) view;
            Adapter adapter = list.getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                View row = adapter.getView(i, null, (ViewGroup) view);
                if (tapInside(row, text)) {
                    return true;
                }
                String shown = texts(row);
                // texts() ends each label with a space, so a prefix match lets tap Genesis hit a
                // row that shows Genesis 50.
                if (shown.startsWith(text)) {
                    list.performItemClick(row, i, adapter.getItemId(i));
                    return true;
                }
            }
            return false;
        }
        // && binds tighter than ||: a TextView needs its whole text to match, while any view
        // matches through an equal content description.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) || text.equals(view.getContentDescription())) {
            view.performClick();
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (tap(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** A clickable label inside a row (a chapter number in the catalog). */
    boolean tapInside(View row, String text) {
        // Only TextViews with a click listener count, and their whole text must match; prefix
        // matching on rows is left to tap().
        if (row instanceof TextView && row.hasOnClickListeners() && text.contentEquals(((TextView) row).getText())) {
            return row.performClick();
        }
        if (row instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) row).getChildCount(); i++) {
                if (tapInside(((ViewGroup) row).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void type(String text) {
        // Writes to the first EditText found depth first in the window.
        find(window(), EditText.class).setText(text);
    }

    /** Sets the first seek bar of the window to a value, as a drag that ends there. */
    public void seek(int value) {
        SeekBar seekBar = find(window(), SeekBar.class);
        // setProgress reports the change as not coming from the user, so the end of a drag is
        // signalled to the listener directly.
        seekBar.setProgress(value);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        idle();
    }

    public static <T extends View> T find(View view, Class<T> type) {
        // The view itself is returned when it matches, so the search is pre-order and yields the
        // first match.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Lets the given time pass on the device. */
    public void wait(int millis) throws InterruptedException {
        // The app's own threads run in real time, so some of it passes too.
        Thread.sleep(Math.min(millis, 500));
        // Example: wait(30000) sleeps 500 ms of real time but moves the main looper's clock by the
        // full 30 s.
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
        idle();
    }

    /** Waits for a running download to end. */
    public void awaitDownload() throws InterruptedException {
        // Always runs at least one round, so a download that has just started is seen. It then
        // runs 20 ms rounds while a download is running, up to 500 rounds (about 10 s), after
        // which it returns with no error.
        for (int i = 0; i < 500 && (i == 0 || DownloadTask.isDownloading); i++) {
            Thread.sleep(20);
            idle();
        }
    }

    public TextToSpeech speech() {
        // The engine the app created last, or null before it has created one.
        return ShadowTextToSpeech.getLastTextToSpeechInstance();
    }

    /** The speech engine has finished speaking its utterance. */
    public void utteranceDone() {
        // The utterance id is always verse; before an engine has been bound, the listener is null.
        speechListener.onDone("verse");
        idle();
    }

    public Notification notification() {
        // Only the notification posted with id 1 is checked; null when there is none.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    /** Taps the notification's first action. */
    public void notificationAction() throws Exception {
        // Sends the first action's PendingIntent; idle() then runs the service or screen that it
        // starts.
        notification().actions[0].actionIntent.send();
        idle();
    }

    /**
     * Renders a view as text. Example: a checked switch labelled Night gives (on) Night, and a
     * seek bar at 19100 of 60000 gives [19100/60000]. List rows each go on their own line after a
     * dash, with inner newlines shown as a slash.
     */
    static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof AbsListView) {
            StringBuilder text = new StringBuilder();
            Adapter adapter = ((AbsListView) view).getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                text.append("\n  - ").append(texts(adapter.getView(i, null, (ViewGroup) view)).trim().replace("\n", " / "));
            }
            return text.toString();
        }
        if (view instanceof android.widget.Spinner) {
            return "[" + ((android.widget.Spinner) view).getSelectedItem() + "] ";
        }
        // Checked before TextView, because every CompoundButton is a TextView.
        if (view instanceof android.widget.CompoundButton) {
            return (((android.widget.CompoundButton) view).isChecked() ? "(on) " : "(off) ") + ((TextView) view).getText() + " ";
        }
        if (view instanceof TextView) {
            return ((TextView) view).getText() + " ";
        }
        if (view instanceof SeekBar) {
            return "[" + ((SeekBar) view).getProgress() + "/" + ((SeekBar) view).getMax() + "] ";
        }
        StringBuilder text = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return text.toString();
    }

    /** What the user sees now. */
    public String screen() {
        StringBuilder out = new StringBuilder();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A screen above main is shown only as its class name and its texts; otherwise the main
        // screen's toolbar, page, audio panel, menu and ad follow.
        if (current != main) {
            out.append("screen ").append(current.getClass().getSimpleName()).append(": ").append(texts(current.getWindow().getDecorView())).append('\n');
        } else {
            Toolbar toolbar = toolbar();
            out.append("toolbar: ").append(toolbar.getTitle()).append(toolbar.getSubtitle() == null ? "" : " | " + toolbar.getSubtitle())
                    .append(main.getSupportActionBar().isShowing() ? "" : " (scrolled away)").append('\n');
            for (String row : rows()) {
                out.append("  ").append(row).append('\n');
            }
            if (lastScript() != null) {
                out.append("page script: ").append(lastScript()).append('\n');
            }
            View window = window();
            // The catalog is printed only while window() returns an ExpandableListView, which is
            // the drawer's menu list when the drawer is open.
            if (window instanceof ExpandableListView) {
                out.append("catalog:").append(texts(window)).append('\n');
            }
            ViewGroup panel = main.findViewById(R.id.audioLayout);
            out.append("audio panel").append(panel.getVisibility() == View.VISIBLE ? "" : " (hidden)").append(":\n");
            for (int i = 0; i < panel.getChildCount(); i++) {
                View child = panel.getChildAt(i);
                // Audio type 0 prints as the speech player, any other audio type as the audio
                // player, and a child that is not an AudioView as settings.
                String kind = child instanceof AudioView ? ((AudioView) child).getAudioType() == 0 ? "speech player" : "audio player" : "settings";
                out.append("  ").append(kind).append(": ").append(texts(child)).append('\n');
            }
            Menu menu = toolbar.getMenu();
            out.append("menu:");
            for (int i = 0; i < menu.size(); i++) {
                if (menu.getItem(i).isVisible()) {
                    out.append(" [").append(menu.getItem(i).getTitle()).append("]");
                }
            }
            out.append('\n');
            if (main.getFragmentManager().findFragmentByTag("adFragmentTag") != null) {
                out.append("ad: ").append(texts(main.getFragmentManager().findFragmentByTag("adFragmentTag").getView())).append('\n');
            }
        }
        if (dialog != null && dialog.isShowing()) {
            out.append("dialog: ").append(texts(dialog.getWindow().getDecorView())).append('\n');
        }
        List<Toast> toasts = shadowOf(app).getShownToasts();
        // Advancing toastsSeen means each toast is printed by only one call.
        for (; toastsSeen < toasts.size(); toastsSeen++) {
            out.append("toast: ").append((Object) ReflectionHelpers.getField(shadowOf(toasts.get(toastsSeen)), "text")).append('\n');
        }
        for (String intent : opened) {
            out.append("opens: ").append(intent).append('\n');
        }
        // Cleared after printing, like the spoken text below, so the next screen shows only what
        // is new.
        opened.clear();
        TextToSpeech speech = speech();
        if (speech != null && shadowOf(speech).getLastSpokenText() != null) {
            android.os.Bundle params = ReflectionHelpers.getField(speech, "mParams");
            // Rate and pitch are stored in hundredths, so a stored 150 prints as 1.5.
            out.append("speaks: ").append(shadowOf(speech).getLastSpokenText()).append(" (rate ").append(params.getInt("rate") / 100f)
                    .append(", pitch ").append(params.getInt("pitch") / 100f).append(")\n");
            shadowOf(speech).clearLastSpokenText();
        }
        if (notification() != null) {
            out.append("notification: ").append(notification().extras.getString(Notification.EXTRA_TITLE))
                    .append(" [").append(notification().actions[0].title).append("]\n");
        }
        return out.toString();
    }
}
