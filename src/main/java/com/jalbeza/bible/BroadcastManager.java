/*
 * Dispatches the screen's local broadcasts first by action and then by the "status" extra. A
 * "note" action goes to VerseManager.afterSaveNote, and a billing action records a paid purchase
 * in the "BIBLE" preferences and tells the user. Every other intent is an audio or speech status
 * for one version, whose panel is found inside audioLayout by the tag "audio_view_" plus its
 * bibleCode. Speech clicks start SpeakPlayService, audio statuses update that panel's button and
 * seek bar, progress in the shown chapter moves VerseManager's highlight, and a finished chapter
 * continues in playNextChapter.
 */
package com.jalbeza.bible;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Toast;

import com.jalbeza.audio.AudioButton;
import com.jalbeza.audio.AudioPlayService;
import com.jalbeza.audio.AudioPlayer;
import com.jalbeza.audio.AudioView;
import com.jalbeza.audio.SpeakPlayService;
import com.jalbeza.dto.AudioInfo;
import com.jalbeza.util.Util;

/**
 * Receives the app's local broadcasts: the audio and speech statuses ("com.jalbeza.audio"), a
 * saved note ("note") and a purchase's result ("com.jalbeza.billing").
 */
public class BroadcastManager extends BroadcastReceiver {
    /**
     * The screen whose views are updated and from which services are started; it must contain
     * R.id.audioLayout, because every status broadcast looks it up.
     */
    private final Activity activity;
    private final VerseManager verseManager;

    public BroadcastManager(Activity activity, VerseManager verseManager) {
        this.activity = activity;
        this.verseManager = verseManager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("note".equals(intent.getAction())) {
            verseManager.afterSaveNote(intent);
            return;
        }
        // Only a paid result is stored; a failed one leaves any earlier "billing" flag as it was
        // and only shows the toast.
        if ("com.jalbeza.billing".equals(intent.getAction())) {
            boolean paid = intent.getBooleanExtra("paid", false);
            if (paid) {
                activity.getSharedPreferences("BIBLE", Context.MODE_PRIVATE).edit().putBoolean("billing", true).apply();
            }
            Toast.makeText(activity, paid ? "Thank you! Ads are removed." : "Purchase not completed.", Toast.LENGTH_LONG).show();
            return;
        }
        // String.valueOf turns a missing status into the text "null", which matches no case, so
        // such an intent falls through the switch and does nothing instead of failing on a null
        // switch value.
        String status = String.valueOf(intent.getStringExtra("status"));
        String bibleCode = intent.getStringExtra("bibleCode");
        View audioLayout = activity.findViewById(R.id.audioLayout);
        // With no bibleCode no panel is looked up; the audio cases then skip their view updates,
        // but the progress check and the end-of-chapter step still run.
        AudioView audioView = bibleCode == null ? null : (AudioView) audioLayout.findViewWithTag("audio_view_" + bibleCode);
        switch (status) {
            case "onClickSpeakPlay":
                // Nothing is spoken when VerseManager returns no verse for that version.
                String verse = VerseManager.getCurrentSpeakVerse(activity, bibleCode);
                if (verse != null) {
                    activity.startService(new Intent(activity, SpeakPlayService.class).setAction("speak")
                            .putExtra("bibleCode", bibleCode).putExtra("verse", verse).putExtra("utteranceId", bibleCode));
                }
                break;
            case "onClickSpeakStop":
                activity.startService(new Intent(activity, SpeakPlayService.class).setAction("stop").putExtra("bibleCode", bibleCode));
                break;
            case "onAudioPlay":
            case "onAudioStop":
                if (audioView != null) {
                    AudioButton button = audioView.findViewById(R.id.audioPlay);
                    // Play and stop share this branch: the button shows pause while audio plays
                    // and play once it stops.
                    if (status.equals("onAudioPlay")) {
                        button.showPause();
                    } else {
                        button.showPlay();
                    }
                }
                break;
            case "onAudioProgress":
                int currentTime = intent.getIntExtra("currentTime", 0);
                if (audioView != null) {
                    SeekBar seekBar = audioView.findViewById(R.id.music_progress);
                    // The max is reset from the duration extra on every tick, so a new chapter's
                    // length takes effect at once; a missing duration sets it to 0.
                    seekBar.setMax(intent.getIntExtra("duration", 0));
                    seekBar.setProgress(currentTime);
                }
                // The highlight moves only when the audio's book and chapter equal the ones
                // VerseManager is showing; progress of any other chapter only moves the seek bar.
                if (intent.getIntExtra("bookId", 0) == VerseManager.bookId && intent.getIntExtra("chapterId", 0) == VerseManager.chapterId) {
                    verseManager.processAudioProgress(currentTime, bibleCode);
                }
                break;
            case "onAudioComplete":
                playNextChapter(intent, audioView);
                break;
            case "onAudioError":
            // Both error statuses show the errorMessage extra as a long toast.
            case "onError":
                Toast.makeText(activity, intent.getStringExtra("errorMessage"), Toast.LENGTH_LONG).show();
                break;
            case "onClickPaidVersion":
                Util.goPaidVersion(activity);
                break;
        }
    }

    /**
     * At the end of a chapter's audio, opens the same chapter again when "Repeat chapter" (audio_repeat)
     * is on, else the next one, and plays its audio where it may be heard.
     */
    void playNextChapter(Intent intent, AudioView audioView) {
        String bibleCode = intent.getStringExtra("bibleCode");
        int bookId = intent.getIntExtra("bookId", 0);
        int chapterId = intent.getIntExtra("chapterId", 0);
        Object[] next;
        // With repeat on, the same book and chapter are looked up again and packed in the same
        // four-slot form that getNextAudioUrl returns: book id, chapter id, download URL and file
        // name.
        if (activity.getSharedPreferences("BIBLE", Context.MODE_PRIVATE).getBoolean("audio_repeat", false)) {
            AudioInfo audioInfo = VerseManager.getAudioUrl(activity, bookId, chapterId, bibleCode);
            next = audioInfo == null ? null : new Object[]{bookId, chapterId, audioInfo.getAudioUrl(), audioInfo.getFileName()};
        } else {
            next = VerseManager.getNextAudioUrl(activity, bookId, chapterId, bibleCode);
        }
        // Playback ends here when there is no following chapter, no panel for the version, or
        // canListen rejects the chapter; for example, next = {2, 1, url, name} plays only if
        // canListen(2, 1) is true.
        if (next == null || audioView == null || !audioView.canListen((Integer) next[0], (Integer) next[1])) {
            return;
        }
        // The chapter is opened on screen first, then AudioPlayService is started with its
        // download URL and file name under the same bibleCode.
        VerseManager.selectChapter(activity, (Integer) next[0], (Integer) next[1]);
        activity.startService(new Intent(activity, AudioPlayService.class).setAction("audio")
                .putExtra("bookId", (Integer) next[0]).putExtra("chapterId", (Integer) next[1]).putExtra("bibleCode", bibleCode)
                .putExtra("downloadUrl", (String) next[2]).putExtra("fileName", (String) next[3]));
    }
}
