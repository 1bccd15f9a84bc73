/*
 * Reads Bible verses aloud through one TextToSpeech engine held in static fields, driven by
 * "speak", "init", "stop" and "close" start intents. Each intent first replaces the static
 * bibleCode, which picks the locale and the next verse. Engine creation is asynchronous: a speak
 * call made before the engine exists stores its verse, and onInit speaks it once the language and
 * completion listener are set. Each finished utterance calls onSpeakVerseFinished, which asks
 * VerseManager for the next verse and speaks it. Reading thus continues verse after verse until
 * isSpeaking is cleared or no verse is returned. Engine failures are broadcast as "onAudioError"
 * on "com.jalbeza.audio".
 */
package com.jalbeza.audio;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalbeza.bible.VerseManager;
import com.jalbeza.util.Util;

import java.util.HashMap;
import java.util.Locale;

public class SpeakPlayService extends Service {
    /**
     * Shared by every method and by the init callback. It is null until initTTS runs, and null
     * again after close.
     */
    static TextToSpeech textToSpeech;
    /**
     * Set from each start intent, so the last intent decides whose locale and verses are used. The
     * lookups in AudioLink.bibleMap expect it to be a known code.
     */
    public static String bibleCode;

    /**
     * True from a speak request until stop or close. onSpeakVerseFinished checks it to decide
     * whether to read on.
     */
    public static boolean isSpeaking;
    /** A verse asked for before the engine was ready, which onInit speaks. */
    static String pendingVerse, pendingUtteranceId;

    public SpeakPlayService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        close();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Intents without an action are ignored. START_NOT_STICKY means a killed service is not
        // recreated to resume work.
        if (intent==null || intent.getAction()==null) {
            return START_NOT_STICKY;
        }
        final Context context = this;
        final String action = intent.getAction();

        // Replaced on every intent, including stop and close, which may carry no bibleCode.
        bibleCode = intent.getStringExtra("bibleCode");

        switch (action) {
            case "speak":
                final String verse = intent.getStringExtra("verse");
                final String utteranceId = intent.getStringExtra("utteranceId");
                //发声朗读
                SpeakPlayService.speak(context, verse, utteranceId);
                break;
            case "init":
                // init applies the stored speed and pitch, creating the engine first if none is
                // usable.
                this.setSpeedAndPitch(context);
                break;
            case "stop":
                this.stop();
                break;
            case "close":
                this.close();
                break;
        }
        return START_NOT_STICKY;
    }

    /**
     * Does nothing when there is no engine or no locale.
     */
    public synchronized void setLocale(Locale locale) {
        if (textToSpeech!=null && locale!=null) {
            textToSpeech.setLanguage(locale);
        }
    }

    /**
     * 初始化speech
     * @param context
     */
    public static synchronized void initTTS(final Context context) {
        // A new engine is made when none exists or it reports no default engine, and the old one is
        // shut down. Setup finishes later in onInit, which sets the language and the completion
        // listener, then speaks the verse that waited for it.
        if (textToSpeech==null || textToSpeech.getDefaultEngine()==null) {
            if (textToSpeech!=null) {
                textToSpeech.shutdown();
            }
            textToSpeech = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    if (status == TextToSpeech.SUCCESS) {
                        // 设置语言区域
                        String bibleLocale = AudioLink.bibleMap.get(bibleCode).getLocale();
                        Locale locale = null;
                        if (bibleLocale==null){
                            //采用默认的local
                            Object localeObject = Util.getBuildConfigValue("LOCALE");
                            if (localeObject==null) {
                                locale = Locale.ENGLISH;
                            } else {
                                String lang = localeObject.toString();
                                String[] langs = lang.split("-");
                                if (langs.length<2) {
                                    locale = new Locale(lang);
                                } else {
                                    locale = new Locale(langs[0], langs[1]);
                                }
                            }
                        } else {
                            String[] langs = bibleLocale.split("-");
                            if (langs.length<2) {
                                locale = new Locale(bibleLocale);
                            } else {
                                locale = new Locale(langs[0], langs[1]);
                            }
                        }
                        int result = textToSpeech.setLanguage(locale);
                        // 测试当前language data是否可用:
                        if (result!=TextToSpeech.LANG_AVAILABLE && result!=TextToSpeech.LANG_COUNTRY_AVAILABLE) {
                            Intent statusIntent = new Intent();
                            statusIntent.setAction("com.jalbeza.audio");
                            statusIntent.putExtra("status", "onAudioError");
                            statusIntent.putExtra("errorMessage", "TextToSpeech not available!");
                            LocalBroadcastManager.getInstance(context).sendBroadcast(statusIntent);
                        } else {
                            // API 15 and up use UtteranceProgressListener, older versions the
                            // completion listener, and both lead to onSpeakVerseFinished.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                                textToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                                    @Override
                                    public void onStart(String utteranceId) {

                                    }

                                    @Override
                                    public void onError(String utteranceId) {
                                    }

                                    @Override
                                    public void onDone(String utteranceId) {
                                        onSpeakVerseFinished(context, utteranceId);
                                    }
                                });
                            }
                            else {
                                // 监听朗读完成。播放一段朗读结束后,再朗读下一段
                                textToSpeech.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {
                                    @Override
                                    public void onUtteranceCompleted(String utteranceId) {
                                        onSpeakVerseFinished(context, utteranceId);
                                    }
                                });
                            }
                            // The pending verse is spoken only if no stop or close came in the
                            // meantime, and it is cleared either way.
                            if (pendingVerse!=null && isSpeaking) {
                                speak(context, pendingVerse, pendingUtteranceId);
                            }
                            pendingVerse = null;
                        }
                    } else {
                        Intent statusIntent = new Intent();
                        statusIntent.setAction("com.jalbeza.audio");
                        statusIntent.putExtra("status", "onAudioError");
                        statusIntent.putExtra("errorMessage", "TextToSpeech not available! Please install Text To Speech engine.");
                        LocalBroadcastManager.getInstance(context).sendBroadcast(statusIntent);
                    }
                }
            });
        }

    }

    /**
     * 设置speed和pitch
     * @param context
     */
    public static synchronized void setSpeedAndPitch(Context context) {
        if (textToSpeech==null || textToSpeech.getDefaultEngine()==null) {
            SpeakPlayService.initTTS(context);
        }
        SharedPreferences settings = context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
        // Speed runs from 0 to 100 with 50 as normal. Below 50 it scales down linearly, so 25
        // gives 0.5. Above 50 it rises faster, so 75 gives 2.0 and 100 gives 3.0. Values of 0, 50
        // or out of range give 1.0.
        int speed = settings.getInt("tts_speed", 0);
        float speedRate = 1f;
        if (speed>0 && speed<50) {
            speedRate = speed * 1f / 50f;
        } else if(speed>50 && speed<=100) {
            speedRate = (speed-25f) / 25f;
        }
        int pitch = settings.getInt("tts_pitch", 0);
        float pitchRate = 1f;
        // Pitch is linear with 50 as normal, so 25 gives 0.5 and 100 gives 2.0. A value of 0 or
        // out of range keeps 1.0.
        if (pitch>0 && pitch<=100) {
            pitchRate = pitch * 1f / 50f;
        }
        textToSpeech.setPitch(pitchRate);
        textToSpeech.setSpeechRate(speedRate);
    }

    /**
     * 经文朗读完成
     * @param context
     * @param utteranceId
     */
    static synchronized void onSpeakVerseFinished(Context context,String utteranceId) {
        // A stop or close between verses ends the chain here.
        if (!isSpeaking) {
            return;
        }

        // The same utteranceId is reused for the next verse, and a null verse ends the reading.
        String currentSpeakVerse = VerseManager.getCurrentSpeakVerse(context, bibleCode);
        if (currentSpeakVerse!=null) {
            SpeakPlayService.speak(context, currentSpeakVerse, utteranceId);
        }
    }

    /**
     * 朗读经文
     * @param context
     * @param verse
     * @param utteranceId
     */
    public static synchronized void speak(Context context, String verse, String utteranceId) {
        if (textToSpeech==null) {
            // The engine binds asynchronously and drops what it is asked before then, so the
            // verse waits for onInit.
            isSpeaking = true;
            pendingVerse = verse;
            pendingUtteranceId = utteranceId;
            SpeakPlayService.initTTS(context);
            return;
        } else {
            // The language is reset only when the Bible's locale differs from the engine's current
            // one, e.g. after bibleCode changed. A Bible with no locale keeps whatever is set.
            Locale oldLocale = textToSpeech.getLanguage();
            String bibleLocale = AudioLink.bibleMap.get(bibleCode).getLocale();
            if (bibleLocale != null) {
                String[] langs = bibleLocale.split("-");
                Locale locale = null;
                if (langs.length < 2) {
                    locale = new Locale(bibleLocale);
                } else {
                    locale = new Locale(langs[0], langs[1]);
                }
                if (!locale.equals(oldLocale)) {
                    textToSpeech.setLanguage(locale);
                }
            }
        }

        //朗读
        setSpeedAndPitch(context);

        // QUEUE_FLUSH drops anything still being spoken, so each call replaces the verse before
        // it.
        isSpeaking = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Bundle speakBundle = null;
            // The utteranceId goes into the params so completion callbacks receive it. API 21 and
            // up take a Bundle, earlier versions a HashMap.
            if (utteranceId!=null) {
                speakBundle = new Bundle();
                speakBundle.putString("utteranceId", utteranceId);
            }
            textToSpeech.speak(verse, TextToSpeech.QUEUE_FLUSH, speakBundle, utteranceId);
        } else {
            HashMap<String, String> map = null;
            if (utteranceId!=null) {
                map = new HashMap<>();
                map.put("utteranceId", utteranceId);
            }
            textToSpeech.speak(verse, TextToSpeech.QUEUE_FLUSH, map);
        }
    }

    /**
     * 停止朗读
     */
    public void stop() {
        // Clearing isSpeaking keeps the completion callback from chaining into the next verse. The
        // engine is kept for reuse.
        isSpeaking = false;
        if (textToSpeech!=null) {
            textToSpeech.stop();
        }
    }

    /**
     * 关闭播放
     */
    public void close() {
        // The engine is released and nulled, so the next speak or init creates a new one. The
        // lock keeps a verse that has just finished from speaking on an engine being closed.
        synchronized (SpeakPlayService.class) {
            isSpeaking = false;
            if (textToSpeech!=null) {
                textToSpeech.stop();
                textToSpeech.shutdown();
                textToSpeech = null;
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

}
