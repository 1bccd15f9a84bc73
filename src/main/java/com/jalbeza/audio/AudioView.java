/*
 * Shows a chapter's audio bar and turns taps on its buttons into commands. The TTS layout only
 * broadcasts speak play and stop requests. The regular layout drives the shared AudioPlayer
 * singleton, starts AudioPlayService with "audio" or "download" intents, and seeks the player from
 * the seek bar. The caller fills the public chapter fields, then calls buildView once before any
 * tap. Play and download go through canListen, which checks a billing flag in the "BIBLE"
 * preferences and otherwise shows a dialog for chapters beyond the first three of book 1. Batch
 * downloads step through chapters by counting down the shared DownloadTask.downloadIndex.
 */
package com.jalbeza.audio;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalbeza.bible.R;
import com.jalbeza.setting.BibleConfig;
import com.jalbeza.util.Util;

/**
 * 音频播放view
 * Dependent on LocalBroadcastManager
 */
public class AudioView extends LinearLayout implements View.OnClickListener {
    /**
     * Player bar for one chapter. bookId, chapterId, bibleCode and downloadUrl must be set before
     * playing. The controls reach AudioPlayer, AudioPlayService and other views through local
     * broadcasts with action "com.jalbeza.audio".
     */
    private int audioType;
    /**
     * Book and chapter numbers are sent with every play and download intent. canListen also
     * compares them against the free range.
     */
    public int bookId;
    public int chapterId;
    /**
     * Compared, ignoring case, with the bibleCode that the player keeps in AudioPlayer.paramMap,
     * so seeking and resuming only act on the track this view belongs to.
     */
    public String bibleCode;
    /**
     * A null URL makes startPlayAudio stop with a toast. Otherwise the URL is passed to the
     * service whenever the player is not already on this track.
     */
    public String downloadUrl;
    public String filePath;
    public String fileName;
    /**
     * Handed to each DownloadTask that downloadChapter starts.
     */
    public DownloadListener downloadListener;

    /**
     * Sent to AudioPlayService as "startPlayTime" with every play request.
     */
    public int startPlayTime;

    public int getAudioType()
    {
        return audioType;
    }

    /**
     * Children are laid out in one horizontal row, centered both ways. No layout is inflated here;
     * buildView does that.
     */
    public AudioView(Context context, AttributeSet attrs) {
        super(context,attrs);
        //使子元素在view中居中
        this.setOrientation(LinearLayout.HORIZONTAL);
        this.setGravity(Gravity.CENTER_VERTICAL|Gravity.CENTER_HORIZONTAL);
    }

    /**
     * Must be called once after construction: it inflates the layout for the given type into this
     * view and wires its buttons. The TTS layout has only play and stop, and these just broadcast
     * to listeners of "com.jalbeza.audio".
     */
    public void buildView(int audioType) {
        // Kept so getAudioType can tell callers which layout was built.
        this.audioType = audioType;
        LayoutInflater inflater = LayoutInflater.from(getContext());
        if (audioType==BibleConfig.AUDIO_TYPE_TTS) {
            inflater.inflate(R.layout.audio_tts_player, this, true);
            //必须调用
            this.initSpeakView();
        }
        else {
            inflater.inflate(R.layout.audio_player, this, true);
            //必须调用
            this.initAudioView();
        }
    }

    /**
     * 初始化speak
     */
    void initSpeakView(){
        AudioButton audioPlay = this.findViewById(R.id.audioPlay);
        audioPlay.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The speak buttons send only the status and bibleCode. This view keeps no
                // speaking state, so the receiver decides what to speak.
                Intent statusIntent = new Intent();
                statusIntent.setAction("com.jalbeza.audio");
                statusIntent.putExtra("status", "onClickSpeakPlay");
                statusIntent.putExtra("bibleCode", bibleCode);
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(statusIntent);
            }
        });
        AudioButton audioStop = this.findViewById(R.id.audioStop);
        audioStop.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent statusIntent = new Intent();
                statusIntent.setAction("com.jalbeza.audio");
                statusIntent.putExtra("status", "onClickSpeakStop");
                statusIntent.putExtra("bibleCode", bibleCode);
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(statusIntent);
            }
        });
    }


    /**
     * 初始化常规播放audio
     */
    void initAudioView(){
        // All three buttons share this view's onClick, which tells them apart by id.
        AudioButton audioPlay = this.findViewById(R.id.audioPlay);
        audioPlay.setOnClickListener(this);
        AudioButton audioStop = this.findViewById(R.id.audioStop);
        audioStop.setOnClickListener(this);
        DownloadButton audioDownload = this.findViewById(R.id.audioDownload);
        audioDownload.setOnClickListener(this);

        SeekBar seekbar = this.findViewById(R.id.music_progress);
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Seeking happens only when the thumb is released. It also requires the loaded
                // track to be this view's Bible and the player status to be 2 or 3. A player with
                // no bibleCode in paramMap is left alone.
                String code = (String)AudioPlayer.paramMap.get("bibleCode");
                if (code != null) {
                    AudioPlayer player = AudioPlayer.getInstance();
                    if ((AudioView.this.bibleCode.equalsIgnoreCase(code))
                            && (player.playerStatus == 2 || player.playerStatus == 3)) {
                        int duration = player.mediaPlayer.getDuration();
                        if (duration>0 && seekBar.getMax()>0) {
                            // Maps the thumb to a time in the track. For example, duration 120000
                            // ms, progress 50 and max 100 give 60000 ms. A position of 0 is not
                            // sought.
                            int position = duration * seekBar.getProgress() / seekBar.getMax();
                            if (position > 0) {
                                player.mediaPlayer.seekTo(position);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * 播放音频
     */
    public void startPlayAudio(){
        // Without a URL, or where the chapter is not free, the play button is put back to its play
        // state, so it doesn't stay showing pause.
        if (downloadUrl==null) {
            ((AudioButton)findViewById(R.id.audioPlay)).showPlay();
            Toast.makeText(getContext(), "No audio of this chapter.", Toast.LENGTH_LONG).show();
            return;
        }
        if (!canListen()) {
            ((AudioButton)findViewById(R.id.audioPlay)).showPlay();
            return;
        }
        AudioPlayer player = AudioPlayer.getInstance();

        Intent intent = new Intent(getContext().getApplicationContext(), AudioPlayService.class);
        intent.setAction("audio");
        intent.putExtra("bookId", bookId);
        intent.putExtra("chapterId", chapterId);
        intent.putExtra("bibleCode", bibleCode);
        //判断采用本地文件还是download
        if (player.audioUrl==null || player.playerStatus==0){
            intent.putExtra("fileName", fileName);
            intent.putExtra("downloadUrl", downloadUrl);
        }
        else if (!player.audioUrl.equalsIgnoreCase(downloadUrl) && !player.audioUrl.endsWith(fileName)) {
            intent.putExtra("fileName", fileName);
            intent.putExtra("downloadUrl", downloadUrl);
        }

        intent.putExtra("startPlayTime", startPlayTime);
        // The service does the loading and playing, so this method returns at once.
        getContext().startService(intent);
    }

    /**
     * 判断是否可以免费播放当前章
     * @return
     */
    public boolean canListen(){
        return canListen(bookId, chapterId);
    }

    /**
     * 判断是否可以免费播放指定的章
     * @param bookId
     * @param chapterId
     * @return
     */
    public boolean canListen(int bookId, int chapterId){
        // A true "billing" flag in the "BIBLE" preferences lets every chapter play with no dialog.
        if (getContext().getSharedPreferences("BIBLE", Context.MODE_PRIVATE).getBoolean("billing", false)){
            return true;
        }
        // Only book 1, chapters 3 and below, pass without the dialog. For example, book 1 chapter
        // 3 passes, while book 1 chapter 4 or any chapter of book 2 opens it.
        if ((bookId==1 && chapterId>3) || bookId>1) {
            AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
            alert.setCancelable(true);
            alert.setTitle("Get Full & Ad Free Version?");
            alert.setMessage("After display Ads you can listen audio.\nOr you can install the Pro version, there is no Ads and can play continuously.");
            alert.setPositiveButton("Pro Version", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent statusIntent = new Intent();
                    statusIntent.setAction("com.jalbeza.audio");
                    statusIntent.putExtra("status", "onClickPaidVersion");
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(statusIntent);
                }
            });
            // Free Play only asks the ads module, through reflection, to show an interstitial. It
            // does not start playback itself.
            alert.setNeutralButton("Free Play", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //显示免广告的点击播放
                    Util.invokeStaticMethod("showInterstitial", "com.jalbeza.adsmodule.AdFragment",
                            new Class[]{Context.class, Boolean.class}, new Object[]{getContext(), true});
                }
            });
            alert.setNegativeButton("Cancel", null);
            alert.show();
            // The toast advertising the full version is skipped when the build config flag NO_PAID
            // is true.
            if (!Util.getBoolConfigValue("NO_PAID")) {
                Toast.makeText(getContext(), "In full version, you can play continuously and no Ads.", Toast.LENGTH_LONG).show();
            }
            // With AUDIO_FREE set, the dialog still shows but true is returned and playback goes
            // ahead. Without it, false tells the caller to stop.
            if (!Util.getBoolConfigValue("AUDIO_FREE")) {
                return false;
            }
        }
        return true;
    }

    /**
     * 批量下载下一章
     * @param bookId
     * @param chapterId
     * @param downloadUrl
     * @param fileName
     */
    public void downloadChapter(int bookId, int chapterId, String downloadUrl, String fileName){
        // Each chapter of a batch is checked, so a locked chapter returns here and the batch goes
        // no further.
        if (!this.canListen(bookId, chapterId)) {
            return;
        }

        // A request while a task runs acts as a cancel: the counter is zeroed so no next chapter
        // starts, and the running task is cancelled.
        if (DownloadTask.isDownloading) {
            DownloadTask.downloadIndex = 0;
            DownloadTask.cancelTask();
            return;
        }
        // downloadIndex counts the chapters left, and each call spends one. For example, with 3
        // left, the calls reaching 2 and 1 start tasks, and the call reaching 0 stops the spinner
        // and shows the completion toast.
        DownloadTask.downloadIndex --;
        DownloadButton audioDownload = this.findViewById(R.id.audioDownload);
        if (DownloadTask.downloadIndex > 0) {
            DownloadTask task = new DownloadTask();
            audioDownload.tag=this.getId();
            task.downloadListener = downloadListener;
            // The chapter goes into the static DownloadTask.paramMap shared by all tasks, so it
            // describes the latest task started.
            DownloadTask.paramMap.put("bookId", bookId);
            DownloadTask.paramMap.put("chapterId", chapterId);
            DownloadTask.paramMap.put("bibleCode", bibleCode);
            task.fileName = fileName;
            task.filePath = AudioLink.getLocalFilePath(getContext());
            task.downloadUrl = downloadUrl;

            // 执行下载
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                task.execute();
            }
        } else {
            audioDownload.stopSpin();
            Toast.makeText(getContext(), "Batch download complete!", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onClick(View v) {
        AudioPlayer player = AudioPlayer.getInstance();

        // Stop always returns the play button to its play state before stopping the shared player.
        if (v.getId()==R.id.audioStop) {
            ((AudioButton) this.findViewById(R.id.audioPlay)).showPlay();
            player.stop();
        }
        else if (v.getId()==R.id.audioPlay) {
            //播放或暂停
            AudioButton button = (AudioButton)v;
            // The play button acts by player status: 2 pauses, 1 stops, 3 resumes or switches
            // chapter, and 0 starts this chapter. Other values do nothing.
            if (player.playerStatus==2) {
                player.pause();
                //更新播放按钮
                MediaNotificationManager.getInstance().updatePlayButton(getContext(),true);
                //更新列表播放图标的状态
                Intent statusIntent = new Intent();
                statusIntent.setAction("com.jalbeza.audio");
                // A pause is reported as "onAudioStop", so list views drop their playing icon for
                // this bibleCode.
                statusIntent.putExtra("status", "onAudioStop");
                statusIntent.putExtra("bibleCode", bibleCode);
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(statusIntent);

            } else if (player.playerStatus==1) {
                //恢复状态
                player.stop();
                //更新列表播放图标的状态
                Intent statusIntent = new Intent();
                statusIntent.setAction("com.jalbeza.audio");
                statusIntent.putExtra("status", "onAudioStop");
                statusIntent.putExtra("bibleCode", bibleCode);
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(statusIntent);

            } else if (player.playerStatus==3) {
                // 继续播放
                int bookIdPlay = (Integer) AudioPlayer.paramMap.get("bookId");
                int chapterIdPlay = (Integer) AudioPlayer.paramMap.get("chapterId");
                String codePlay = (String) AudioPlayer.paramMap.get("bibleCode");
                // Playback resumes only when the paused track is this view's chapter and Bible.
                // Otherwise the player is reset off the UI thread and this chapter starts 150 ms
                // later on the UI thread, which shows its toasts and dialog.
                if (bookIdPlay==bookId && chapterIdPlay==chapterId && bibleCode.equalsIgnoreCase(codePlay)) {
                    player.play(getContext());
                    button.showPause();
                    button.startSpin();
                } else {
                    new Thread(){
                        @Override
                        public void run() {
                            // Any throwable, such as an interrupted sleep, is caught and dropped,
                            // and startPlayAudio is then not posted.
                            try {
                                player.resetMediaPlayer();
                                Thread.sleep(150);
                                post(new Runnable() {
                                    @Override
                                    public void run() {
                                        startPlayAudio();
                                    }
                                });
                            } catch (Throwable ex) {
                            }
                        }
                    }.start();
                }
                //更新播放按钮
                MediaNotificationManager.getInstance().updatePlayButton(getContext(), true);
            } else if (player.playerStatus==0) {
                // The button shows pause before startPlayAudio runs. startPlayAudio puts it back
                // to play if there is no URL or the chapter is locked.
                button.showPause();
                this.startPlayAudio();
            }
        }
        else if (v.getId()==R.id.audioDownload) {
            DownloadButton audioDownload = (DownloadButton)v;

            // While a download runs, tapping cancels it. A tap during cancelling only shows a
            // toast, so cancelTask is not called twice.
            if (DownloadTask.isDownloading) {
                if (DownloadTask.isCancelling) {
                    Toast.makeText(getContext(), "Is cancelling download task.", Toast.LENGTH_SHORT).show();
                } else {
                    DownloadTask.cancelTask();
                    audioDownload.reset();
                }
            } else {
                // With no download running, the service is asked to download this chapter. No
                // canListen check is made on this path.
                Intent intent = new Intent(getContext().getApplicationContext(), AudioPlayService.class);
                intent.setAction("download");
                intent.putExtra("bookId", bookId);
                intent.putExtra("chapterId", chapterId);
                intent.putExtra("bibleCode", bibleCode);
                getContext().startService(intent);
            }
        }
    }
}
