/*
 * Renders the current chapter of one to three bible texts as HTML in a WebView, moves between
 * chapters, and keeps verse highlighting in step with audio and text-to-speech playback.
 * selectChapter calls buildChapter, which calls buildBilingualVerse and buildVerse; these rebuild
 * the static verse and timing lists synchronously and return the page HTML. selectChapter then
 * posts an "updateChapter" message, and MyHandler dispatches it to the method of that name, which
 * loads the page, sets the toolbar and rebuilds the audio panel. All chapter state is static and
 * shared by the static helpers, the page's JavaScript callbacks and the instance methods. A
 * VerseManager must be constructed first, because the static helpers post through the handler it
 * creates.
 */
package com.jalbeza.bible;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalbeza.audio.AudioLink;
import com.jalbeza.audio.AudioPlayer;
import com.jalbeza.audio.AudioUtil;
import com.jalbeza.audio.AudioView;
import com.jalbeza.audio.DownloadButton;
import com.jalbeza.audio.DownloadTask;
import com.jalbeza.dto.AudioInfo;
import com.jalbeza.dto.BookItem;
import com.jalbeza.dto.CommentInfo;
import com.jalbeza.dto.TimingInfo;
import com.jalbeza.dto.VerseInfo;
import com.jalbeza.setting.AudioSettingView;
import com.jalbeza.setting.BibleConfig;
import com.jalbeza.util.NestedScrollWebView;
import com.jalbeza.util.NetUtil;
import com.jalbeza.util.Util;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class VerseManager {
    /**
     * Current book. In book-number mode it is a value from AudioLink.getBookNumberArray; otherwise
     * it is a 1-based index into the name and chapter-count arrays, read as bookId - 1.
     */
    public static int bookId;
    public static int chapterId;
    /**
     * A pending scroll target. onPageFinished consumes it once, and a verse id of 0 means there is
     * nothing to scroll to.
     */
    public static String needScrollBibleCode;
    public static int needScrollVerseId;
    /**
     * Both codes are reloaded from preferences by every buildChapter call. A null secondBibleCode
     * selects single-bible layout throughout this class.
     */
    public static String firstBibleCode;
    public static String secondBibleCode;
    static String firstBookName;
    static String secondBookName;
    /**
     * These hold verse ids, not row indexes, of the verse last highlighted by audio for the first
     * bible and for any other bible. buildChapter resets both to -1.
     */
    static int lastAudioIndex;
    static int lastAudioSecondIndex;
    /**
     * Row index in verseList of the verse whose note is being edited. clickEdit sets it and
     * afterSaveNote reads it.
     */
    static int lastNoteIndex;
    /**
     * One entry per rendered verse paragraph, in page order, interleaved across bibles, so an
     * index here is the row index the page passes to the click callbacks and receives in
     * scrollToRow. Headings are not stored.
     */
    static List<VerseInfo> verseList = new ArrayList<>();
    /**
     * Per-bible timing lists, one entry per verse, filled only when the bible has a timing map.
     * The third list is filled only when a third bible is set.
     */
    static List<TimingInfo> audioTimeList = new ArrayList<>();
    static List<TimingInfo> audioTimeSecondList = new ArrayList<>();
    static List<TimingInfo> audioTimeThirdList = new ArrayList<>();
    /**
     * Row of the verse last handed to speech. getCurrentSpeakVerse searches from selectedIndex +
     * 1, so -1 restarts at the top of the chapter.
     */
    static int selectedIndex = -1;
    /**
     * Keyed "code_book_chapter". A null value records that the chapter has no real audio, and
     * updateAudioPanel then builds a text-to-speech player for it.
     */
    static HashMap<String, AudioInfo> audioUrlMap = new HashMap<>();
    private Activity mainActivity;
    /**
     * Static and replaced by every constructor call, so static methods post to the handler of the
     * newest manager.
     */
    private static MyHandler myHandler;
    /**
     * Largest positive verse id in the chapter being shown. updateDownloadButton hands it to the
     * audio settings view.
     */
    static int maxVerseId;

    /**
     * Holds the activity and the manager only through weak references, so a queued message does
     * not keep either of them reachable. When either has been collected, the message is dropped.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<Activity> mActivity;
        private final WeakReference<VerseManager> mVerseManager;

        private MyHandler(Activity activity, VerseManager verseManager) {

            mActivity = new WeakReference<Activity>(activity);
            mVerseManager = new WeakReference<VerseManager>(verseManager);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            final Activity activity = mActivity.get();
            final VerseManager verseManager = mVerseManager.get();

            if (activity != null && verseManager != null) {
                Bundle bundle = msg.getData();
                if (bundle == null) {
                    return;
                }
                String action = bundle.getString("action");
                // The target method must accept (Context, Bundle). updateChapter and
                // makeScrollToRow, the two actions posted in this class, both match this
                // signature.
                Class[] argsClass = {Context.class, Bundle.class};
                try {
                    Util.invokeDeclaredMethod(verseManager, action, argsClass, new Object[]{activity, bundle});
                } catch (Exception e) {
                    Log.e("jalbeza", action + ":" + e.getMessage(), e);
                    Toast.makeText(activity, "Error:" + action + " " + e.getClass().getName() + ":" + e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Wires the audio button and the WebView, restores the saved book and chapter, and renders
     * that chapter. It also sets the static handler that every later post goes through.
     */
    public VerseManager(Activity activity) {

        mainActivity = activity;
        myHandler = new MyHandler(mainActivity, this);
        final ImageButton fab = mainActivity.findViewById(R.id.fab_audio_view);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button and the audio layout swap visibility: tapping the button hides it and
                // reveals the players.
                fab.setVisibility(View.GONE);
                View audioLayout = activity.findViewById(R.id.audioLayout);
                audioLayout.setVisibility(View.VISIBLE);
            }
        });

        final WebView webView = mainActivity.findViewById(R.id.verse_web_view);
        webView.setBackgroundColor(Color.TRANSPARENT);

        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);

        webView.getSettings().setJavaScriptEnabled(true);
        // Exposes the @JavascriptInterface methods below to page scripts under the name
        // "jsInterface". The page calls them on a thread other than the UI thread.
        webView.addJavascriptInterface(this, "jsInterface");

        // Both overloads return true, so links inside the chapter page never navigate the WebView
        // away from it.
        webView.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return true;
            }

            public boolean shouldOverrideUrlLoading(WebView view,
                                                    WebResourceRequest request) {
                return true;
            }

            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // The field is cleared before scrolling, so a later page load does not repeat the
                // scroll.
                if (needScrollVerseId > 0) {
                    int verseId = needScrollVerseId;
                    needScrollVerseId = 0;
                    scrollToVerse(activity, needScrollBibleCode, verseId);
                }
            }
        });

        Bitmap bitmap = BitmapFactory.decodeResource(mainActivity.getResources(), R.drawable.background1);
        BitmapDrawable bitmapDrawable = new BitmapDrawable(mainActivity.getResources(), bitmap);
        bitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        webView.setBackground(bitmapDrawable);

        final SharedPreferences settings = mainActivity.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
        bookId = settings.getInt("book", 0);

        // A saved book of 0 means no position was stored. The code then falls back to the first
        // book number of the first bible, or to book 1 when that bible has no number array.
        if (bookId == 0) {
            String code = settings.getString("first_bible_code", null);
            int[] bookIdArray = AudioLink.getBookNumberArray(code);
            if (bookIdArray == null) {
                bookId = 1;
            } else {
                bookId = bookIdArray[0];
            }
        }

        chapterId = settings.getInt("chapter", 1);
        selectChapter(mainActivity, bookId, chapterId);
    }

    /**
     * Returns the next verse of the given bible for speech, lower-cased and stripped of markup,
     * and scrolls the page to it. It returns null when nothing is left. Example: with rows [A1,
     * B1, A2, B2] and selectedIndex -1, successive calls for bible A return rows 0 and then 2. The
     * third call finds nothing and falls through to the repeat-or-next-chapter branch.
     */
    public static String getCurrentSpeakVerse(Context context, String bibleCode) {

        boolean find = false;
        for (int i = selectedIndex + 1; i < verseList.size(); i++) {
            VerseInfo verse = verseList.get(i);
            if (verse.bibleCode.equalsIgnoreCase(bibleCode)) {
                find = true;
                selectedIndex = i;
                break;
            }
        }

        // When the chapter is exhausted, the search restarts from the top. With "audio_repeat" on,
        // it rescans the same chapter and goNext is never called because of the short-circuit.
        // Otherwise goNext loads the next chapter, and buildChapter has already refilled verseList
        // synchronously, so the second scan reads the new chapter.
        if (!find) {
            selectedIndex = -1;
            SharedPreferences sharedPreferences = context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);

            if (sharedPreferences.getBoolean("audio_repeat", false) || goNext(context)) {
                for (int i = selectedIndex + 1; i < verseList.size(); i++) {
                    VerseInfo verse = verseList.get(i);
                    if (verse.bibleCode.equalsIgnoreCase(bibleCode)) {
                        find = true;
                        selectedIndex = i;
                        break;
                    }
                }
            }
        }

        if (find) {
            VerseInfo verseInfo = verseList.get(selectedIndex);
            scrollToVerse(context, bibleCode, verseInfo.verseId);
            String content = verseInfo.content;

            if (verseInfo.verseId == 0) {
                String bookName = bibleCode.equalsIgnoreCase(firstBibleCode) ? firstBookName : secondBookName;
                content = bookName + ". " + content;
            }

            // Apostrophes are dropped, colons become spaces, and bracketed spans such as "[a]"
            // become a space. Then each opening tag, closing tag and the text between them are
            // removed, so "<sup>3</sup>" disappears entirely.
            content = content.replaceAll("'", "")
                    .replaceAll(":", " ")
                    .replaceAll("\\[[^\\]]+\\]", " ");
            content = content.replaceAll("<[^>]+>.*?<[^>]+>", "");
            content = content.toLowerCase();
            return content;
        } else {
            return null;
        }
    }

    /**
     * Steps back one chapter, or to the last chapter of the previous book, and resets the speech
     * position. At the first book it shows a toast and stays put. Example in index mode: book 2,
     * chapter 1 becomes book 1 with chapterCountArray[0] chapters, or the second bible's count for
     * that book when it is larger.
     */
    public static void goPrevious(Context context) {

        if (chapterId > 1) {
            --chapterId;
            selectedIndex = -1;
            selectChapter(context, bookId, chapterId);
        } else {
            int[] chapterCountArray = AudioLink.getChapterCountArray(firstBibleCode);
            String bookName = "";
            // In book-number mode, any bookId at or below the first listed number counts as the
            // first book. The bookName variable here carries the toast text, not a book name.
            if (bookId == 1 || (BibleConfig.useBookNumber && bookId <= AudioLink.getBookNumberArray(firstBibleCode)[0])) {
                bookName = "No Previous Chapter!";
            } else {
                if (BibleConfig.useBookNumber) {
                    int[] bookNumberArray = AudioLink.getBookNumberArray(firstBibleCode);
                    // Finds the entry whose successor is the current book and moves to that entry,
                    // landing on the last chapter by that entry's place in the chapter-count
                    // array.
                    for (int i = 0; i < bookNumberArray.length - 1; i++) {
                        if (bookNumberArray[i + 1] == bookId) {
                            bookId = bookNumberArray[i];
                            chapterId = chapterCountArray[i];
                            break;
                        }
                    }
                } else {
                    --bookId;
                    chapterId = chapterCountArray[bookId - 1];
                    if (secondBibleCode != null) {
                        int[] chapterCountArray2 = AudioLink.getChapterCountArray(secondBibleCode);
                        if (chapterCountArray2[bookId - 1] > chapterId) {
                            chapterId = chapterCountArray2[bookId - 1];
                        }
                    }
                }
                selectedIndex = -1;
                selectChapter(context, bookId, chapterId);
            }
            if (bookName.length() > 0) {
                Toast toast = Toast.makeText(context, bookName, Toast.LENGTH_SHORT);
                toast.show();
            }
        }
    }

    /**
     * Advances one chapter, or to chapter 1 of the next book, and reloads. It returns false, after
     * a toast, when already at the last chapter of the last book. getCurrentSpeakVerse relies on
     * this return value to decide whether to keep speaking. In index mode the chapter limit is the
     * larger of the two bibles' counts for the book.
     */
    public static boolean goNext(Context context) {

        int[] chapterCountArray = AudioLink.getChapterCountArray(firstBibleCode);
        int chapterCount;
        if (BibleConfig.useBookNumber) {
            chapterCount = AudioLink.getChapterCount(firstBibleCode, bookId);
        } else {
            chapterCount = chapterCountArray[bookId - 1];
            if (secondBibleCode != null) {
                int[] chapterCountArray2 = AudioLink.getChapterCountArray(secondBibleCode);
                if (chapterCountArray2[bookId - 1] > chapterCount) {
                    chapterCount = chapterCountArray2[bookId - 1];
                }
            }
        }

        boolean success = true;
        String appendMsg = "";
        if (chapterId < chapterCount) {
            ++chapterId;
        } else {
            if (BibleConfig.useBookNumber) {
                int[] bookNumberArray = AudioLink.getBookNumberArray(firstBibleCode);
                if (bookId == bookNumberArray[bookNumberArray.length - 1]) {
                    appendMsg = "No Next Chapter!";
                    success = false;
                } else {
                    // The last entry was handled above, so the loop only needs to look for a
                    // successor among the entries before it.
                    for (int i = 0; i < bookNumberArray.length - 1; i++) {
                        if (bookId == bookNumberArray[i]) {
                            bookId = bookNumberArray[i + 1];
                            chapterId = 1;
                            break;
                        }
                    }
                }
            } else {
                if (bookId < chapterCountArray.length) {
                    ++bookId;
                    chapterId = 1;
                } else {
                    appendMsg = "No Next Chapter!";
                    success = false;
                }
            }
        }

        if (success) {
            selectedIndex = -1;
            selectChapter(context, bookId, chapterId);
        } else {
            Toast toast = Toast.makeText(context, appendMsg, Toast.LENGTH_SHORT);
            toast.show();
        }

        return success;
    }

    /**
     * With a second bible, returns the 1-based row of the matching verse, or 0 when there is no
     * match. With a single bible, verse id and row coincide, so the id is returned unchanged.
     * Example: for rows [A1, B1, A2, B2], the call ("A", 2) returns 3.
     */
    public int getIndexByVerse(String bibleCode, int verseId) {

        if (secondBibleCode != null) {
            int find = 0;
            for (int i = 0; i < verseList.size(); i++) {
                VerseInfo verseInfo = verseList.get(i);
                if (bibleCode.equals(verseInfo.bibleCode) && verseId == verseInfo.verseId) {
                    find = i + 1;
                    break;
                }
            }
            verseId = find;
        }
        return verseId;
    }

    /**
     * Re-renders the current position. A failure is reported over the network and logged with the
     * bible codes and position instead of propagating.
     */
    public void reloadVerse(Context context) {

        try {
            VerseManager.selectChapter(context, bookId, chapterId);
        } catch (Exception ex) {
            String msg = "first:" + firstBibleCode + " second:" + secondBibleCode + " bid:" + bookId + " cid:" + chapterId;
            NetUtil.INSTANCE.reportException(mainActivity, msg, ex);
            Log.e("jalbeza", msg, ex);
        }
    }

    /**
     * Highlights the verse being heard. currentTime is in milliseconds, while the timing entries
     * are in seconds. The first bible uses the main list, and any other code uses the second list.
     * Nothing happens when no entry covers the time or when the verse is unchanged, so the page is
     * scrolled only once per verse.
     */
    public void processAudioProgress(int currentTime, String bibleCode) {

        int verseIndex = -1;
        int currentIndex = 0;
        List<TimingInfo> audioList;

        if (bibleCode.equalsIgnoreCase(firstBibleCode)) {
            audioList = audioTimeList;
            currentIndex = lastAudioIndex;
        } else {
            audioList = audioTimeSecondList;
            currentIndex = lastAudioSecondIndex;
        }

        if (audioList.size() == 0) {
            return;
        }

        int audioVerseId = -1;
        for (int i = 0; i < audioList.size(); i++) {
            TimingInfo time = audioList.get(i);
            float startFloat = time.start;
            float endFloat = time.end;
            // An end before its start marks an open-ended verse, which is given a 999-second
            // window. Example: start 12.5 and end 15.0 cover 12500 to 14999 ms.
            if (endFloat < startFloat) {
                endFloat = startFloat + 999;
            }
            if (currentTime >= (startFloat * 1000) && currentTime < (endFloat * 1000)) {
                audioVerseId = time.verseId;
                break;
            }
        }

        if (audioVerseId < 0 || audioVerseId == currentIndex) {
            return;
        }

        // verseIndex is stored 1-based, so a found row is at least 1 and scrollToRow receives i.
        // When no row matches, it stays -1 and the check below fails.
        for (int i = 0; i < verseList.size(); i++) {
            VerseInfo verse = verseList.get(i);
            if (verse.bibleCode.equalsIgnoreCase(bibleCode) && verse.verseId == audioVerseId) {
                verseIndex = i + 1;
                break;
            }
        }

        if (verseIndex >= 0 && verseIndex <= verseList.size()) {
            scrollToRow(verseIndex - 1);
            if (bibleCode.equalsIgnoreCase(firstBibleCode)) {
                lastAudioIndex = audioVerseId;
            } else {
                lastAudioSecondIndex = audioVerseId;
            }
        }
    }

    /**
     * Delegates to the page's scrollToRow function, passing a row index into verseList.
     */
    public void scrollToRow(final int rowIndex) {

        final WebView webView = mainActivity.findViewById(R.id.verse_web_view);
        Util.executeJavascript(webView, "javascript:scrollToRow(" + rowIndex + ")");
    }

    /**
     * Finds the row of the given verse, or uses row 0 when it is absent, and posts the scroll
     * through the handler. This lets static callers and bridge-thread callers reach the WebView on
     * the handler's thread.
     */
    public static void scrollToVerse(Context context, String bibleCode, int selectedVerseId) {

        int rowIndex = 0;
        for (int i = 0; i < verseList.size(); i++) {
            VerseInfo verseInfo = verseList.get(i);
            if (verseInfo.verseId == selectedVerseId && verseInfo.bibleCode.equalsIgnoreCase(bibleCode)) {
                rowIndex = i;
                break;
            }
        }

        final Message msg = myHandler.obtainMessage();
        Bundle bundle = new Bundle();
        bundle.putString("action", "makeScrollToRow");
        bundle.putInt("rowIndex", rowIndex);
        msg.setData(bundle);
        msg.sendToTarget();
    }

    void makeScrollToRow(Context context, Bundle bundle) {
        int rowIndex = bundle.getInt("rowIndex");
        scrollToRow(rowIndex);
    }

    /**
     * Completes a note edit started by clickEdit: it marks the row's note icon and caches the new
     * text, so a later clickEdit opens the saved note rather than the default reference.
     */
    public void afterSaveNote(Intent data) {

        final WebView webView = mainActivity.findViewById(R.id.verse_web_view);
        Util.executeJavascript(webView, "javascript:setNoteImage(" + lastNoteIndex + ")");
        VerseInfo verseInfo = verseList.get(lastNoteIndex);
        verseInfo.noteContent = data.getStringExtra("content");
    }

    @JavascriptInterface
    public void onSwipeLeft() {
        // The page calls on its bridge thread, so the chapter lists are rebuilt on the UI thread,
        // which reads them.
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                goPrevious(mainActivity);
            }
        });
    }

    /**
     * At the end of the last book, goNext only shows its "No Next Chapter!" toast.
     */
    @JavascriptInterface
    public void onSwipeRight() {
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                goNext(mainActivity);
            }
        });
    }

    /**
     * selectedVerseIndex is a verseList row sent by the page as text. Any case of "true" sets the
     * bookmark flag passed on to BookmarksActivity.
     */
    @JavascriptInterface
    public void clickBookmark(String selectedVerseIndex, String checked) {

        int verseIndex = Integer.parseInt(selectedVerseIndex);
        boolean isBookmark = "true".equalsIgnoreCase(checked);
        VerseInfo verseInfo = verseList.get(verseIndex);
        // In book-number mode, bookId is a book number, so the name is found by its place.
        String bookName = AudioLink.getBookNameArray(verseInfo.bibleCode)[AudioLink.getBookIndex(verseInfo.bibleCode, bookId)];
        String content = verseList.get(verseIndex).content;
        BookmarksActivity.bookmark(mainActivity, bookName, content, bookId, chapterId, verseInfo.verseId, verseInfo.bibleCode, isBookmark);
    }

    /**
     * When the verse has no note yet, the editor opens with a reference such as "Name 3:16" built
     * from the book name, chapter and verse id.
     */
    @JavascriptInterface
    public void clickEdit(String selectedVerseIndex) {

        lastNoteIndex = Integer.parseInt(selectedVerseIndex);
        VerseInfo verseInfo = verseList.get(lastNoteIndex);
        String bookName = AudioLink.getBookNameArray(verseInfo.bibleCode)[AudioLink.getBookIndex(verseInfo.bibleCode, bookId)];
        String content = verseInfo.noteContent == null ? bookName + " " + chapterId + ":" + verseInfo.verseId : verseInfo.noteContent;
        NotesActivity.showEditNoteDialog(mainActivity, bookId, chapterId, verseInfo.verseId, verseInfo.bibleCode, bookName, content);
    }

    /**
     * Shares the verse with tags removed, in the form "Name chapter:verse" followed by a newline
     * and the text.
     */
    @JavascriptInterface
    public void clickShare(String selectedVerseIndex) {

        int verseIndex = Integer.parseInt(selectedVerseIndex);
        VerseInfo verseInfo = verseList.get(verseIndex);
        String bookName = AudioLink.getBookNameArray(verseInfo.bibleCode)[AudioLink.getBookIndex(verseInfo.bibleCode, bookId)];
        String shareBody = verseInfo.content;
        shareBody = shareBody.replaceAll("<[^>]+>", "");
        shareBody = bookName + " " + chapterId + ":" + verseInfo.verseId + " \n" + shareBody;
        Intent sharingIntent = new Intent();
        sharingIntent.setAction(Intent.ACTION_SEND);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
        sharingIntent.setType("text/plain");
        mainActivity.startActivity(Intent.createChooser(sharingIntent, "Share verse:" + bookName + " " + chapterId + ":" + verseInfo.verseId));
    }

    /**
     * A bible without an audio array starts speech through a local "com.jalbeza.audio" broadcast.
     * Otherwise, the player is stopped if it holds another chapter, paused if it is playing, and
     * the audio view tagged for this bible starts playing.
     */
    @JavascriptInterface
    public void clickPlay(String selectedVerseIndex) {

        int verseIndex = Integer.parseInt(selectedVerseIndex);
        VerseInfo verseInfo = verseList.get(verseIndex);
        BookItem bookItem = AudioLink.bibleMap.get(verseInfo.bibleCode);
        JSONArray jsonArray = bookItem.getAudioArray();

        if (jsonArray == null) {
            Intent intent = new Intent();
            intent.setAction("com.jalbeza.audio");
            intent.putExtra("status", "onClickSpeakPlay");
            intent.putExtra("bibleCode", verseInfo.bibleCode);
            LocalBroadcastManager.getInstance(mainActivity).sendBroadcast(intent);
        } else {
            AudioPlayer audioPlayer = AudioPlayer.getInstance();
            int playerBookId = (Integer) AudioPlayer.paramMap.get("bookId");
            int playerChapterId = (Integer) AudioPlayer.paramMap.get("chapterId");
            if (playerBookId != bookId || playerChapterId != chapterId) {
                audioPlayer.stop();
            }
            // 2 means the player is currently playing
            if (audioPlayer.playerStatus == 2) {
                audioPlayer.pause();
            }

            ViewGroup linearLayout = mainActivity.findViewById(R.id.audioLayout);
            AudioView audioView = linearLayout.findViewWithTag("audio_view_" + verseInfo.bibleCode);
            audioView.startPlayAudio();
        }
    }

    /**
     * Out-of-range rows are ignored. Setting selectedIndex to rowNum - 1 makes the next
     * getCurrentSpeakVerse search start at this row. Recording the verse id as the last audio
     * verse keeps processAudioProgress from scrolling back to it.
     */
    @JavascriptInterface
    public void selectRow(int rowNum) {
        if (rowNum < 0 || rowNum > verseList.size() - 1) {
            return;
        }
        selectedIndex = rowNum - 1;
        VerseInfo verseInfo = verseList.get(rowNum);
        List<TimingInfo> audioList;
        if (verseInfo.bibleCode.equalsIgnoreCase(firstBibleCode)) {
            audioList = audioTimeList;
            lastAudioIndex = verseInfo.verseId;
        } else {
            audioList = audioTimeSecondList;
            lastAudioSecondIndex = verseInfo.verseId;
        }

        // The verse id is compared with the number of timing entries. A larger id leaves the
        // player's start time unchanged.
        if (verseInfo.verseId > audioList.size()) {
            return;
        }

        if (audioList.size() > 0) {
            for (int i = 0; i < audioList.size(); i++) {
                TimingInfo time = audioList.get(i);
                if (time.verseId == verseInfo.verseId) {
                    float startFloat = time.start;
                    ViewGroup linearLayout = mainActivity.findViewById(R.id.audioLayout);
                    AudioView audioView = linearLayout.findViewWithTag("audio_view_" + verseInfo.bibleCode);
                    // The seconds value is stored in milliseconds, so the next playback of this
                    // bible's view starts at the chosen verse.
                    audioView.startPlayTime = (int) (startFloat * 1000.0);
                    break;
                }
            }
        }
    }

    /**
     * Applies stored display preferences to the WebView. A font size outside 10 to 50 is ignored,
     * so the current size is kept. Background index n selects the drawable "background(n+1)", so
     * the default 0 gives the same tile the constructor sets.
     */
    public void updateUISetting() {
        Context context = mainActivity.getApplicationContext();
        SharedPreferences preferences = context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
        int defaultFontSize = preferences.getInt("font_size", 18);
        if (defaultFontSize >= 10 && defaultFontSize <= 50) {
            WebView webView = mainActivity.findViewById(R.id.verse_web_view);
            WebSettings webSettings = webView.getSettings();
            webSettings.setDefaultFontSize(defaultFontSize);
        }
        SharedPreferences sharedPreferences = mainActivity.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
        int background = sharedPreferences.getInt("background", 0);
        int backgroundId = mainActivity.getResources().getIdentifier("background" + (background + 1), "drawable", mainActivity.getPackageName());
        NestedScrollWebView webView = mainActivity.findViewById(R.id.verse_web_view);
        webView.toolbarScroll = preferences.getBoolean("toolbar_scroll", true);
        Bitmap bitmap = BitmapFactory.decodeResource(mainActivity.getResources(), backgroundId);
        BitmapDrawable bitmapDrawable = new BitmapDrawable(mainActivity.getResources(), bitmap);
        bitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        webView.setBackground(bitmapDrawable);
    }

    /**
     * The HTML is built on the caller's thread, and the static lists are updated before this
     * returns. Only the WebView work is deferred, through an "updateChapter" message that carries
     * the page and the position.
     */
    public static void selectChapter(Context context, int bookId, int chapterId) {

        String html = buildChapter(context, bookId, chapterId);
        final Message msg = myHandler.obtainMessage();
        Bundle bundle = new Bundle();
        bundle.putString("action", "updateChapter");
        bundle.putString("template", html);
        bundle.putInt("book", bookId);
        bundle.putInt("chapter", chapterId);

        msg.setData(bundle);
        msg.sendToTarget();

    }

    /**
     * updateUISetting runs before the load so the new page uses the current font size.
     * updateDownloadButton runs last because it reads the audioUrlMap entries and maxVerseId that
     * buildChapter produced.
     */
    void updateChapter(Context context, Bundle bundle) {
        String html = bundle.getString("template");
        int book = bundle.getInt("book");
        int chapter = bundle.getInt("chapter");

        WebView webView = mainActivity.findViewById(R.id.verse_web_view);
        updateUISetting();
        // The asset base URL lets relative references in the template resolve against the bundled
        // html folder.
        webView.loadDataWithBaseURL("file:///android_asset/html/", html, "text/html", "UTF-8", null);
        updateToolbarTitle(book, chapter);
        updateDownloadButton();
    }

    /**
     * Resets the chapter state, saves the position synchronously with commit, and fills the
     * template's #content#, #contentfontsize#, #comment# and #dir# markers. With two bibles the
     * title reads like "Name1(Name2) 3". The page is marked right-to-left when either bible is
     * right-to-left.
     */
    public static String buildChapter(Context context, int newBookId, int newChapterId) {

        bookId = newBookId;
        chapterId = newChapterId;
        lastAudioIndex = lastAudioSecondIndex = -1;
        maxVerseId = 0;
        verseList.clear();
        audioTimeList.clear();
        audioTimeSecondList.clear();

        String template = new String(Util.readFileFromAssets(context, "html/template.html"));
        StringBuilder content = new StringBuilder();

        SharedPreferences settings = context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("book", bookId);
        editor.putInt("chapter", chapterId);
        editor.commit();

        firstBibleCode = settings.getString("first_bible_code", null);
        secondBibleCode = settings.getString("second_bible_code", null);

        String[] bookNameArray = AudioLink.getBookNameArray(firstBibleCode);
        String bookName;

        // In book-number mode, the name is taken from the entry whose number equals bookId. When
        // no entry matches, firstBookName keeps its value from an earlier chapter.
        if (BibleConfig.useBookNumber) {
            int[] bookNumberArray = AudioLink.getBookNumberArray(firstBibleCode);
            for (int i = 0; i < bookNumberArray.length; i++) {
                if (bookNumberArray[i] == bookId) {
                    firstBookName = bookNameArray[i];
                    break;
                }
            }
        } else {
            firstBookName = bookNameArray[bookId - 1];
        }

        List<String> bibleCodeList = new ArrayList<String>();
        bibleCodeList.add(firstBibleCode);

        boolean isRTL = AudioLink.getIsRTL(firstBibleCode);
        bookName = firstBookName;

        if (secondBibleCode != null) {
            bibleCodeList.add(secondBibleCode);
            String[] bookNameArray2 = AudioLink.getBookNameArray(secondBibleCode);
            if (bookNameArray2 == null) {
                bookName = firstBookName;
            } else {
                if (BibleConfig.useBookNumber) {
                    int[] bookNumberArray = AudioLink.getBookNumberArray(secondBibleCode);
                    if (bookNumberArray != null) {
                        for (int i = 0; i < bookNumberArray.length; i++) {
                            if (bookNumberArray[i] == bookId) {
                                secondBookName = bookNameArray2[i];
                                break;
                            }
                        }
                    }
                } else {
                    secondBookName = bookNameArray2[bookId - 1];
                }
                bookName = firstBookName + "(" + secondBookName + ")";
            }
            if (!isRTL) {
                isRTL = AudioLink.getIsRTL(secondBibleCode);
            }
        }

        String title = bookName + " " + chapterId;
        content.append("<h3 class='title'>" + title + "</h3>");

        List<BookmarksActivity.BookmarkInfo> bookmarkList = BookmarksActivity.getBookmarkList(context, bookId, chapterId, bibleCodeList);
        List<NotesActivity.NoteInfo> noteList = NotesActivity.getNoteList(context, bookId, chapterId, bibleCodeList);

        buildBilingualVerse(context, bookId, chapterId, content, firstBibleCode, secondBibleCode, bookmarkList, noteList);

        List<CommentInfo> commentList = AudioLink.getCommentList(context, firstBibleCode, bookId, chapterId);
        StringBuilder comment = new StringBuilder();
        // Each footnote paragraph carries an m attribute of the form "code_marker", which ties it
        // to the bible and marker it annotates.
        for (int i = 0; commentList != null && i < commentList.size(); i++) {
            CommentInfo commentInfo = commentList.get(i);
            comment.append("<p m='" + firstBibleCode + "_" + commentInfo.marker + "'>" + commentInfo.content + "</p>");
        }

        if (secondBibleCode != null) {
            commentList = AudioLink.getCommentList(context, secondBibleCode, bookId, chapterId);
            for (int i = 0; commentList != null && i < commentList.size(); i++) {
                CommentInfo commentInfo = commentList.get(i);
                comment.append("<p m='" + secondBibleCode + "_" + commentInfo.marker + "'>" + commentInfo.content + "</p>");
            }
        }

        String html = template
                .replace("#content#", content.toString())
                .replace("#contentfontsize#", "1.2em")
                .replace("#comment#", comment.toString());

        if (isRTL) {
            String dir = "lang=\"ar\" xml:lang=\"ar\" dir=\"rtl\"";
            html = html.replace("#dir#", dir);
        } else {
            html = html.replace("#dir#", "");
        }

        return html;
    }

    /**
     * Opens a cursor for each selected bible on the current chapter, records each bible's audio
     * info in audioUrlMap, and appends the verses to content interleaved by position. A bible's
     * order column defaults to rowid and its text column to "content". The first bible's column
     * can instead come from AudioUtil.getContentColumnName. A configured column overrides either
     * default.
     */
    static void buildBilingualVerse(Context context, Integer bookId, Integer chapterId,
                                    StringBuilder content,
                                    String first_bible_code,
                                    String second_bible_code,
                                    List<BookmarksActivity.BookmarkInfo> bookmarkList,
                                    List<NotesActivity.NoteInfo> noteList) {

        SharedPreferences settings = context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);

        boolean handled;
        Map<Integer, Float[]> timingMap;
        String orderBy;
        Cursor cursor;
        Cursor cursor2;
        SQLiteDatabase db = null;
        SQLiteDatabase db2 = null;
        Object result;
        String tableName;
        String audioUrlKey = String.join("_", first_bible_code, String.valueOf(bookId), String.valueOf(chapterId));
        AudioInfo audioInfo = VerseManager.getAudioUrl(context, bookId, chapterId, first_bible_code);
        audioUrlMap.put(audioUrlKey, audioInfo);
        boolean noAudioUrl = audioInfo == null;

        String audioType = settings.getString("audio_type_" + first_bible_code, null);
        BookItem bookItem = AudioLink.bibleMap.get(first_bible_code);
        timingMap = AudioLink.getAudioTimeMap(context, first_bible_code, audioType, bookId, chapterId);

        orderBy = bookItem.getOrderBy();
        if (orderBy == null || orderBy.equalsIgnoreCase("")) {
            orderBy = "rowid";
        }
        tableName = bookItem.getTableName(context);
        String selectColumn = null;
        result = Util.invokeStaticMethod("getContentColumnName", AudioUtil.class, new Class[]{Context.class, String.class}, new Object[]{context, tableName});
        if (result != null) {
            selectColumn = result.toString();
        } else {
            selectColumn = "content";
        }

        String contentColumn = AudioLink.bibleMap.get(first_bible_code).getColumn();
        if (contentColumn == null || contentColumn.length() <= 0) {
            contentColumn = selectColumn;
        }

        db = AudioLink.getDatabase(context, first_bible_code);
        cursor = db.rawQuery("select verse_id," + contentColumn + " from " + tableName + " where book_id= " + bookId + " and chapter_id = " + chapterId + " order by " + orderBy, null);
        boolean noAudioUrl2 = false;
        Map<Integer, Float[]> timingMap2 = null;
        if (second_bible_code != null) {
            audioUrlKey = String.join("_", second_bible_code, String.valueOf(bookId), String.valueOf(chapterId));
            audioInfo = VerseManager.getAudioUrl(context, bookId, chapterId, second_bible_code);
            audioUrlMap.put(audioUrlKey, audioInfo);
            noAudioUrl2 = audioInfo == null;
            bookItem = AudioLink.bibleMap.get(second_bible_code);
            contentColumn = bookItem.getColumn();
            if (contentColumn == null || contentColumn.length() == 0) {
                contentColumn = "content";
            }

            orderBy = bookItem.getOrderBy();
            if (orderBy == null || orderBy.equalsIgnoreCase("")) {
                orderBy = "rowid";
            }

            tableName = bookItem.getTableName(context);
            audioType = settings.getString("audio_type_" + second_bible_code, null);
            timingMap2 = AudioLink.getAudioTimeMap(context, second_bible_code, audioType, bookId, chapterId);
            String queryString = "select verse_id," + contentColumn + " from " + tableName + " where book_id= " + bookId + " and chapter_id = " + chapterId + " order by " + orderBy;
            db2 = AudioLink.getDatabase(context, second_bible_code);
            cursor2 = db2.rawQuery(queryString, null);
        } else {
            cursor2 = null;
        }

        boolean noAudioUrl3 = false;
        String third_bible_code = settings.getString("third_bible_code", null);
        Cursor cursor3 = null;
        // The third bible is queried through db2, the second bible's database, ordered by verse_id
        // and without a timing map.
        if (third_bible_code != null) {
            audioUrlKey = String.join("_", third_bible_code, String.valueOf(bookId), String.valueOf(chapterId));
            audioInfo = VerseManager.getAudioUrl(context, bookId, chapterId, third_bible_code);
            audioUrlMap.put(audioUrlKey, audioInfo);
            noAudioUrl3 = audioInfo == null;
            bookItem = AudioLink.bibleMap.get(third_bible_code);
            tableName = bookItem.getTableName(context);
            cursor3 = db2.rawQuery("select verse_id,content from " + tableName + " where book_id= " + bookId + " and chapter_id = " + chapterId + " order by verse_id", null);
        }

        // Interleave one verse from each cursor per pass until every cursor is exhausted
        do {
            // Each pass takes at most one verse from each cursor. Heading rows, whose id is 0 or
            // less, stay in verseHtml until the next verse of that cursor is appended, so a
            // heading lands just before its verse. The loop ends after a pass in which no cursor
            // produced a verse. Example: with 3 and 2 verses, the passes emit A1 B1, A2 B2, A3,
            // then an empty pass ends the loop.
            StringBuilder verseHtml = new StringBuilder();
            handled = true;
            while (cursor != null && cursor.moveToNext()) {
                handled = buildVerse(context, cursor, chapterId, "First", timingMap, audioTimeList, first_bible_code, bookmarkList, noteList, content, verseHtml, noAudioUrl);
                if (handled) {
                    handled = false;
                    break;
                }
            }

            verseHtml = new StringBuilder();
            while (cursor2 != null && cursor2.moveToNext()) {
                handled = buildVerse(context, cursor2, chapterId, "Second", timingMap2, audioTimeSecondList, second_bible_code, bookmarkList, noteList, content, verseHtml, noAudioUrl2);
                if (handled) {
                    handled = false;
                    break;
                }
            }

            verseHtml = new StringBuilder();
            while (cursor3 != null && cursor3.moveToNext()) {
                handled = buildVerse(context, cursor3, chapterId, "Third", null, audioTimeThirdList, third_bible_code, bookmarkList, noteList, content, verseHtml, noAudioUrl3);
                if (handled) {
                    handled = false;
                    break;
                }
            }
        } while (!handled);

        // Cursors are closed before their databases, after every row has been read.
        if (cursor != null) {
            cursor.close();
        }
        if (cursor2 != null) {
            cursor2.close();
        }
        if (cursor3 != null) {
            cursor3.close();
        }
        if (db != null) {
            db.close();
        }
        if (db2 != null) {
            db2.close();
        }
    }

    /**
     * Reads one row as (verse id, text) and lets AudioUtil.convertVerse replace the text when it
     * returns a value. A verse with an id above 0 is appended to content and verseList and gets a
     * timing entry, 0 to 0 when untimed. It returns true. Any other row only adds an <h4> heading
     * to verseHtml and returns false. Example output: "<p class='bookmark sync second'
     * bc='X'><span>5</span>&nbsp;text</p>".
     */
    static boolean buildVerse(Context context, Cursor cursor, int chapterId, String tag,
                              Map<Integer, Float[]> timingMap,
                              List<TimingInfo> timingList,
                              String bibleCode,
                              List<BookmarksActivity.BookmarkInfo> bookmarkList,
                              List<NotesActivity.NoteInfo> noteList,
                              StringBuilder content,
                              StringBuilder verseHtml,
                              boolean noAudioUrl) {
        float startFloat;
        float endFloat;
        Object result;
        int verseId = cursor.getInt(0);
        String verse = cursor.getString(1);
        result = Util.invokeStaticMethod("convertVerse", AudioUtil.class, new Class[]{Context.class, String.class, String.class}, new Object[]{context, bibleCode, verse});
        if (result != null) {
            verse = (String) result;
        }

        if (verseId > 0) {
            if (verseId > maxVerseId) {
                maxVerseId = verseId;
            }
            if (timingMap != null) {
                Float timeArray[] = timingMap.get(verseId);
                if (timeArray == null) {
                    startFloat = endFloat = 0;
                } else {
                    startFloat = timeArray[0];
                    endFloat = timeArray[1];
                }
                timingList.add(new TimingInfo(verseId, startFloat, endFloat));
            }
            VerseInfo verseInfo = new VerseInfo(verseId, bibleCode);
            List<String> classes = new ArrayList();
            for (int i = 0; i < bookmarkList.size(); i++) {
                BookmarksActivity.BookmarkInfo bookmarkInfo = bookmarkList.get(i);
                if (bookmarkInfo.verseId == verseId && bookmarkInfo.bibleCode.equals(bibleCode)) {
                    classes.add("bookmark");
                    break;
                }
            }
            for (int i = 0; i < noteList.size(); i++) {
                NotesActivity.NoteInfo noteInfo = noteList.get(i);
                if (noteInfo.verseId == verseId && noteInfo.bibleCode.equals(bibleCode)) {
                    classes.add("underline");
                    verseInfo.noteContent = noteInfo.content;
                    break;
                }
            }
            // "sync" is added when the bible has a timing map or no real audio URL. The bible tag
            // is added only for non-first bibles, as "second" or "third".
            if (timingMap != null || noAudioUrl) {
                classes.add("sync");
            }
            if (!tag.equalsIgnoreCase("first")) {
                classes.add(tag.toLowerCase());
            }
            verseHtml.append("<p" + (classes.isEmpty() ? "" : " class='" + TextUtils.join(" ", classes) + "'") + " bc='" + bibleCode + "'><span>" + verseId + "</span>&nbsp;");
            verseHtml.append(verse);
            verseHtml.append("</p>");
            content.append(verseHtml.toString());
            verseInfo.content = verse;
            verseList.add(verseInfo);
            return true;
        } else {
            verseHtml.append("<h4>" + verse + "</h4>");
            return false;
        }
    }

    /**
     * Abbreviated names are used when the first bible has them. In book-number mode, both names
     * are looked up through the first bible's number array, and the subtitle includes the chapter.
     * In index mode the subtitle is the second bible's book name alone.
     */
    void updateToolbarTitle(Integer bookId, Integer chapterId) {

        Toolbar toolbar = mainActivity.findViewById(R.id.toolBar);
        String bookName;
        String[] bookNameArray = AudioLink.getBookNameAbbrArray(firstBibleCode);
        if (bookNameArray == null) {
            bookNameArray = AudioLink.getBookNameArray(firstBibleCode);
        }

        if (BibleConfig.useBookNumber) {
            int[] bookNumberArray = AudioLink.getBookNumberArray(firstBibleCode);
            for (int i = 0; i < bookNumberArray.length; i++) {
                if (bookNumberArray[i] == bookId) {
                    bookName = bookNameArray[i];
                    toolbar.setTitle(bookName + " " + chapterId);
                    break;
                }
            }
        } else {
            bookName = bookNameArray[bookId - 1];
            toolbar.setTitle(bookName + " " + chapterId);
        }

        if (secondBibleCode == null) {
            toolbar.setSubtitle(null);
        } else {
            String[] bookNameArray2 = AudioLink.getBookNameArray(secondBibleCode);
            if (BibleConfig.useBookNumber) {
                int[] bookNumberArray = AudioLink.getBookNumberArray(firstBibleCode);
                for (int i = 0; i < bookNumberArray.length; i++) {
                    if (bookNumberArray[i] == bookId) {
                        bookName = bookNameArray2[i];
                        toolbar.setSubtitle(bookName + " " + chapterId);
                        break;
                    }
                }
            } else {
                bookName = bookNameArray2[bookId - 1];
                toolbar.setSubtitle(bookName);
            }
        }
    }

    AudioView buildAudioView(String bibleCode, int audioPlayerType, int orderIndex) {
        AudioView audioView = new AudioView(mainActivity, null);
        audioView.buildView(audioPlayerType);
        ViewGroup linearLayout = mainActivity.findViewById(R.id.audioLayout);
        int count = linearLayout.getChildCount();

        // An orderIndex past the last child appends the view. Any other value inserts it at that
        // position.
        if (orderIndex > count) {
            linearLayout.addView(audioView);
        } else {
            linearLayout.addView(audioView, orderIndex);
        }
        return audioView;
    }

    /**
     * Configures a real-audio player for the current chapter. A "NONE" URL hides it. The start
     * time is reset to the beginning. A file at the older per-bible path is moved to the current
     * file name. The download button shows done when the file exists, and spins when a running
     * download belongs to this bible.
     */
    void updateRealAudioView(AudioView audioView, String audioUrl, String fileName, String audioName, String bibleCode) {
        if ("NONE".equalsIgnoreCase(audioUrl)) {
            audioView.setVisibility(View.GONE);
        } else {
            audioView.setVisibility(View.VISIBLE);
        }

        String filePath = AudioLink.getLocalFilePath(mainActivity);

        audioView.bibleCode = bibleCode;
        audioView.bookId = bookId;
        audioView.chapterId = chapterId;
        audioView.filePath = filePath;
        audioView.downloadUrl = audioUrl;
        audioView.fileName = fileName;
        audioView.startPlayTime = 0;

        TextView musicLabel = audioView.findViewById(R.id.music_label);
        if (audioName != null) {
            musicLabel.setText(audioName);
        }

        File audioFile = new File(filePath, audioView.fileName);
        try {
            File oldFile = new File(AudioLink.getLocalFilePathOld(mainActivity, bibleCode));
            if (oldFile.exists()) {
                //Move file
                oldFile.renameTo(audioFile);
            }
        } catch (Exception ex) {
            Log.e("jalbeza", "move file:" + fileName + " error");
        }

        DownloadButton downloadButton = audioView.findViewById(R.id.audioDownload);
        if (audioFile.exists()) {
            downloadButton.setDownloadSuccess();
        } else {
            downloadButton.reset();
        }

        if (DownloadTask.isDownloading) {
            String downloadBibleCode = (String) DownloadTask.paramMap.get("bibleCode");
            if (audioView.bibleCode.equalsIgnoreCase(downloadBibleCode)) {
                downloadButton.startSpin();
            }
        }
    }

    /**
     * Ensures the player in slot orderIndex matches this bible's audio kind: text-to-speech when
     * audioUrlMap has no info, real audio otherwise. An existing child is reused only when another
     * child follows it, such as the settings view, and its type matches. A child of the wrong type
     * is removed and replaced.
     */
    void updateAudioPanel(Activity mainActivity, int bookId, int chapterId, String bibleCode, int orderIndex) {
        String audioUrlKey = String.join("_", bibleCode, String.valueOf(bookId), String.valueOf(chapterId));
        AudioInfo audioInfo = VerseManager.audioUrlMap.get(audioUrlKey);
        int audioPlayerType;
        if (audioInfo == null) {
            audioPlayerType = BibleConfig.AUDIO_TYPE_TTS;
        } else {
            audioPlayerType = BibleConfig.AUDIO_TYPE_REAL;
        }

        ViewGroup linearLayout = mainActivity.findViewById(R.id.audioLayout);
        AudioView audioView = null;
        //filter audio view
        int count = linearLayout.getChildCount();
        if (count > orderIndex + 1) {
            View item = linearLayout.getChildAt(orderIndex);
            if (item instanceof AudioView) {
                AudioView currentAudioView = (AudioView) item;
                if (currentAudioView.getAudioType() != audioPlayerType) {
                    //delete
                    linearLayout.removeView(item);
                } else {
                    audioView = currentAudioView;
                }
            }
        }

        if (audioView == null) {
            audioView = buildAudioView(bibleCode, audioPlayerType, orderIndex);
        }

        // The tag is how clickPlay and selectRow find this bible's player.
        audioView.setTag("audio_view_" + bibleCode);
        audioView.bibleCode = bibleCode;

        if (audioPlayerType == BibleConfig.AUDIO_TYPE_REAL) {
            updateRealAudioView(audioView, audioInfo.getAudioUrl(), audioInfo.getFileName(), audioInfo.getAudioLabel(), bibleCode);
        } else {
            String name = AudioLink.bibleMap.get(bibleCode).getName();
            TextView musicLabel = audioView.findViewById(R.id.music_label);
            musicLabel.setText(name);
        }
    }

    public void updateDownloadButton() { //when update chapter

        updateAudioPanel(mainActivity, bookId, chapterId, firstBibleCode, 0);
        ViewGroup linearLayout = mainActivity.findViewById(R.id.audioLayout);
        if (secondBibleCode == null) {
            // Slots 1 and 2 hold the second and third bibles' players. With one bible, their audio
            // views are removed and the settings view is kept. The walk goes from the last child
            // back to slot 1, so that a removal moves no child that is still to be looked at.
            for (int i = linearLayout.getChildCount() - 1; i >= 1; i--) {
                View child = linearLayout.getChildAt(i);
                if (child.getTag().toString().startsWith("audio_view_")) {
                    linearLayout.removeView(child);
                }
            }
        } else {
            // Slot 2 holds the third bible's player, and without a third bible an audio view found
            // there is removed.
            updateAudioPanel(mainActivity, bookId, chapterId, secondBibleCode, 1);
            SharedPreferences sharedPreferences = mainActivity.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
            String third_bible_code = sharedPreferences.getString("third_bible_code", null);
            if (third_bible_code == null) {
                if (linearLayout.getChildCount() > 2) {
                    View child = linearLayout.getChildAt(2);
                    if (child.getTag().toString().startsWith("audio_view_")) {
                        linearLayout.removeView(child);
                    }
                }
            } else {
                updateAudioPanel(mainActivity, bookId, chapterId, third_bible_code, 2);
            }
        }
        // The settings view is created once and added after the players. It receives the chapter's
        // highest verse id each time the panel is rebuilt.
        AudioSettingView audioSettingsView = linearLayout.findViewWithTag("AudioSettingView");
        if (audioSettingsView == null) {
            audioSettingsView = new AudioSettingView(mainActivity, linearLayout, null);
            audioSettingsView.setTag("AudioSettingView");
            linearLayout.addView(audioSettingsView);
        }
        audioSettingsView.maxVerseId = maxVerseId;
    }

    /**
     * Resolves the chapter's audio URL for one bible and returns null when there is none. With an
     * audio array, the first entry is used when no per-bible type is stored or the array has a
     * single entry; otherwise the entry whose "code" matches the stored type is used. When there
     * is no array, the book item's own audio name and code are used.
     */
    public static AudioInfo getAudioUrl(Context context, int bookId, int chapterId, String bibleCode) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
        int audioPlayerType = sharedPreferences.getInt("audio_type", BibleConfig.AUDIO_TYPE_REAL);
        AudioInfo audio = null;
        String audioUrl = null;
        String audioUrlProject = null;
        String audioName = null;
        BookItem bookItem = AudioLink.bibleMap.get(bibleCode);
        if (bookItem == null) {
            return audio;
        }
        JSONArray jsonArray = bookItem.getAudioArray();
        String audioType = sharedPreferences.getString("audio_type_" + bibleCode, null);
        if (jsonArray == null && bookItem.getAudioUrl() == null) {
            return audio;
        }
        try {
            if (jsonArray != null) {
                JSONObject audioObj = null;
                if (audioType == null || jsonArray.length() == 1) {
                    audioObj = jsonArray.getJSONObject(0);
                } else {
                    //search
                    audioObj = null;
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject obj = jsonArray.getJSONObject(i);
                        String code = obj.optString("code");
                        if (audioType.equalsIgnoreCase(code)) {
                            audioObj = obj;
                            break;
                        }
                    }
                }
                if (audioObj == null) {
                    return audio;
                }
                audioUrl = audioObj.optString("url");
                audioUrlProject = audioObj.optString("code");
                audioName = audioObj.optString("name");
            }

            // optString yields a string rather than null, so audioUrl is still null here only when
            // the bible has no audio array.
            if (audioUrl == null) {
                if (bookItem.getAudioUrl() != null) {
                    audioUrl = bookItem.getAudioUrl();
                    audioName = bookItem.getName();
                    audioUrlProject = bibleCode;
                }
            }

            // The value is used as part of a method name: for "Xyz", a static getXyzAudio(Context,
            // Integer, Integer) is tried on AudioLink for English bibles, and then on AudioUtil
            // when the first call returns null.
            String url = null;
            if (AudioLink.bibleMap.get(bibleCode).getLanguage().equalsIgnoreCase("English")) {
                url = (String) Util.invokeStaticMethod("get" + audioUrl + "Audio", AudioLink.class, new Class[]{Context.class, Integer.class, Integer.class}, new Object[]{context, bookId, chapterId});
            }
            if (url == null) {
                url = (String) Util.invokeStaticMethod("get" + audioUrl + "Audio", AudioUtil.class, new Class[]{Context.class, Integer.class, Integer.class}, new Object[]{context, bookId, chapterId});
            }

            if (url == null) {
                return audio;
            }
            audioUrl = url;
            // Local files are named per book, chapter and audio code, for example
            // "bible_1_3_CODE.mp3".
            String fileName = "bible_" + bookId + "_" + chapterId + "_" + audioUrlProject + ".mp3";
            audio = new AudioInfo();
            audio.setAudioUrl(audioUrl);
            audio.setFileName(fileName);
            audio.setAudioLabel(audioName);
        } catch (Throwable ex) {
            Log.e("jalbeza", "getAudioUrl:" + bibleCode + " error", ex);
        }
        return audio;
    }

    /**
     * Uses the fixed Protestant chapter counts rather than the bible's own arrays. Example: (2, 1)
     * gives {1, PROTESTANT_CHAPTER_COUNT_ARRAY[0]}, and (1, 1) gives null.
     */
    public static int[] getPreviousBookChapterId(int bookId, int chapterId) {
        int preBookId = 0;
        int preChapterId = 0;
        if (chapterId > 1) {
            preBookId = bookId;
            preChapterId = chapterId - 1;
        } else if (bookId > 1) {
            preBookId = bookId - 1;
            preChapterId = Util.PROTESTANT_CHAPTER_COUNT_ARRAY[preBookId - 1];
        }

        if (preBookId > 0) {
            return new int[]{preBookId, preChapterId};
        } else {
            return null;
        }
    }

    /**
     * Example: the last chapter of book 1 gives {2, 1}. The last chapter of the final book in the
     * Protestant table gives null.
     */
    public static int[] getNextBookChapterId(int bookId, int chapterId) {
        int chapterCount = Util.PROTESTANT_CHAPTER_COUNT_ARRAY[bookId - 1];
        int nextBookId = 0;
        int nextChapterId = 0;

        int bookCount = Util.PROTESTANT_CHAPTER_COUNT_ARRAY.length;

        if (chapterId < chapterCount) {
            nextChapterId = chapterId + 1;
            nextBookId = bookId;
        } else if (bookId < bookCount) {
            nextBookId = bookId + 1;
            nextChapterId = 1;
        }

        if (nextBookId > 0) {
            return new int[]{nextBookId, nextChapterId};
        } else {
            return null;
        }

    }

    /**
     * Looks up audio for the chapter after the given one in Protestant numbering, for the same
     * bible.
     */
    public static Object[] getNextAudioUrl(Context context, int bookId, int chapterId, String bibleCode) {
        int[] bookChapter = getNextBookChapterId(bookId, chapterId);
        if (bookChapter == null) {
            return null;
        }
        int nextBookId = bookChapter[0];
        int nextChapterId = bookChapter[1];
        AudioInfo audioInfo = getAudioUrl(context, nextBookId, nextChapterId, bibleCode);
        // Layout is {book, chapter, url, file name, label}, or null when the next chapter has no
        // audio.
        if (audioInfo == null) {
            return null;
        }
        return new Object[]{nextBookId, nextChapterId, audioInfo.getAudioUrl(), audioInfo.getFileName(), audioInfo.getAudioLabel()};
    }
}
