/*
 * Receives start commands from the app and from the notification. It reads the bookId, chapterId
 * and bibleCode extras and hands the work to the AudioPlayer singleton or to the AudioView showing
 * that version. Playing a new chapter prefers a file already kept under AudioLink.getLocalFilePath
 * over its URL. Downloads run as a batch: DownloadTask.downloadIndex counts it, and a listener
 * chains each finished chapter to the next. The service never binds, and START_NOT_STICKY keeps
 * the system from restarting it.
 */
package com.jalbeza.audio;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.view.View;
import android.widget.Toast;

import com.jalbeza.bible.MainNewActivity;
import com.jalbeza.bible.R;
import com.jalbeza.bible.VerseManager;
import com.jalbeza.dto.AudioInfo;

import java.io.File;

/**
 * Plays chapter audio ("audio"), downloads it ("download"), and toggles play and pause from the
 * notification ("toggle").
 */
public class AudioPlayService extends Service {
    /** A batch downloads the chapter asked for and the one after it (see AudioView.downloadChapter). */
    static final int BATCH_COUNT = 3;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || intent.getAction() == null) {
            return START_NOT_STICKY;
        }
        int bookId = intent.getIntExtra("bookId", 0);
        int chapterId = intent.getIntExtra("chapterId", 0);
        String bibleCode = intent.getStringExtra("bibleCode");
        AudioPlayer player = AudioPlayer.getInstance();
        switch (intent.getAction()) {
            case "audio":
                String fileName = intent.getStringExtra("fileName");
                String downloadUrl = intent.getStringExtra("downloadUrl");
                int startPlayTime = intent.getIntExtra("startPlayTime", 0);
                // Both extras mark a new track. Otherwise the command resumes the current track,
                // first seeking when a start time in ms is given.
                if (fileName != null && downloadUrl != null) {
                    File file = new File(AudioLink.getLocalFilePath(this), fileName);
                    player.playNew(this, file.exists() ? file.getPath() : downloadUrl, bookId, chapterId, bibleCode, startPlayTime);
                } else {
                    if (startPlayTime > 0) {
                        player.mediaPlayer.seekTo(startPlayTime);
                    }
                    player.play(this);
                }
                break;
            case "download":
                download(bookId, chapterId, bibleCode);
                break;
            case "toggle":
                // Only playing (2) and paused (3) switch; in any other state the notification is
                // just redrawn.
                if (player.playerStatus == 2) {
                    player.pause();
                } else if (player.playerStatus == 3) {
                    player.play(this);
                }
                MediaNotificationManager.getInstance().updatePlayButton(this, true);
                break;
        }
        return START_NOT_STICKY;
    }

    /** Starts a batch download at the given chapter, in the player view that shows that version. */
    void download(int bookId, int chapterId, String bibleCode) {
        // The view is looked up in MainNewActivity.app's audio layout by the tag audio_view_ plus
        // the version code.
        View audioLayout = MainNewActivity.app.findViewById(R.id.audioLayout);
        final AudioView audioView = audioLayout.findViewWithTag("audio_view_" + bibleCode);
        AudioInfo audioInfo = VerseManager.getAudioUrl(this, bookId, chapterId, bibleCode);
        if (audioView == null || audioInfo == null) {
            return;
        }
        final DownloadButton button = audioView.findViewById(R.id.audioDownload);
        // Replaces any earlier listener of this view, so only the latest batch hears results.
        audioView.downloadListener = new DownloadListener() {
            @Override
            public void onProgress(int percent) {
                button.setProgress(percent);
            }

            @Override
            public void onFinished(boolean success) {
                // The finished chapter is read from DownloadTask.paramMap rather than from the
                // view, whose chapter may have changed meanwhile.
                int book = (Integer) DownloadTask.paramMap.get("bookId");
                int chapter = (Integer) DownloadTask.paramMap.get("chapterId");
                if (!success) {
                    // Zero ends the batch. The button returns to Download only when the view still
                    // shows the failed chapter; otherwise stopSpin restores the label that the
                    // button's own state calls for.
                    DownloadTask.downloadIndex = 0;
                    if (audioView.bookId == book && audioView.chapterId == chapter) {
                        button.reset();
                    } else {
                        button.stopSpin();
                    }
                    Toast.makeText(audioView.getContext(), "Download failed.", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (audioView.bookId == book && audioView.chapterId == chapter) {
                    button.setDownloadSuccess();
                }
                button.stopSpin();
                // The next chapter arrives as book, chapter, URL and file name, in that order.
                // Null stops the chain.
                Object[] next = VerseManager.getNextAudioUrl(audioView.getContext(), book, chapter, bibleCode);
                if (next != null) {
                    audioView.downloadChapter((Integer) next[0], (Integer) next[1], (String) next[2], (String) next[3]);
                }
            }
        };
        // Set before the first chapter starts, so the batch count begins full.
        DownloadTask.downloadIndex = BATCH_COUNT;
        audioView.downloadChapter(bookId, chapterId, audioInfo.getAudioUrl(), audioInfo.getFileName());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
