package com.jalbeza.audio;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.jalbeza.dto.BookItem;
import com.jalbeza.dto.CommentInfo;
import com.jalbeza.util.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The Bible versions (assets config/bible.json), their texts, footnotes and audio timings
 * (assets db/*.tsv, loaded once into the database bible.db), and where chapter audio is found.
 */
public class AudioLink {
    public static final String DEFAULT_AUDIO_HOST = "http://android.bibleapp.example/audio";
    public static Map<String, BookItem> bibleMap = new LinkedHashMap<>();
    public static List<Map<String, String>> billingList = new ArrayList<>();

    /**
     * Both collections are cleared before filling, so a second call replaces their contents rather
     * than appending. A missing or malformed key ends in IllegalStateException. If that key is
     * billing, bibleMap is already filled and billingList stays empty.
     */
    public static void initBibleConfig(Context context) {
        try {
            JSONObject config = new JSONObject(new String(Util.readFileFromAssets(context, "config/bible.json"), StandardCharsets.UTF_8));
            bibleMap.clear();
            JSONArray bibles = config.getJSONArray("bibles");
            for (int i = 0; i < bibles.length(); i++) {
                bibleMap.put(bibles.getJSONObject(i).getString("code"), new BookItem(bibles.getJSONObject(i)));
            }
            billingList.clear();
            JSONArray billing = config.getJSONArray("billing");
            for (int i = 0; i < billing.length(); i++) {
                Map<String, String> product = new HashMap<>();
                JSONObject item = billing.getJSONObject(i);
                for (Iterator<String> keys = item.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    product.put(key, item.getString(key));
                }
                billingList.add(product);
            }
        } catch (JSONException e) {
            throw new IllegalStateException("config/bible.json", e);
        }
    }

    public static String getLanguage(String code) {
        return bibleMap.get(code).getLanguage();
    }

    public static boolean getIsRTL(String code) {
        return bibleMap.get(code).isRTL();
    }

    public static String[] getBookNameArray(String code) {
        return strings(code, "books");
    }

    public static String[] getBookNameAbbrArray(String code) {
        return strings(code, "abbr");
    }

    /** The chapters of each book; the standard table unless the version gives its own. */
    public static int[] getChapterCountArray(String code) {
        int[] counts = ints(code, "chapters");
        return counts == null ? Util.PROTESTANT_CHAPTER_COUNT_ARRAY : counts;
    }

    /** The version's book numbers, or null when its books are numbered 1..66. */
    public static int[] getBookNumberArray(String code) {
        return ints(code, "book_numbers");
    }

    /**
     * Reads the count at the book's list position. For example, a version with book numbers [40,
     * 41] and bookId 41 reads the second count.
     */
    public static int getChapterCount(String code, int bookId) {
        return getChapterCountArray(code)[getBookIndex(code, bookId)];
    }

    /** A book's place in the version's lists: where its book numbers list bookId, else bookId - 1. */
    public static int getBookIndex(String code, int bookId) {
        int[] numbers = getBookNumberArray(code);
        for (int i = 0; numbers != null && i < numbers.length; i++) {
            if (numbers[i] == bookId) {
                return i;
            }
        }
        // This is reached without book numbers, or when bookId is not among them, and treats books
        // as 1-based: bookId 1 gives index 0.
        return bookId - 1;
    }

    /**
     * Null for an unknown code; otherwise whatever BookItem.getArray returns for the key. strings
     * and ints pass a null on unchanged.
     */
    static JSONArray array(String code, String key) {
        BookItem bible = bibleMap.get(code);
        return bible == null ? null : bible.getArray(key);
    }

    static String[] strings(String code, String key) {
        JSONArray array = array(code, key);
        if (array == null) {
            return null;
        }
        String[] values = new String[array.length()];
        for (int i = 0; i < values.length; i++) {
            values[i] = array.optString(i);
        }
        return values;
    }

    static int[] ints(String code, String key) {
        JSONArray array = array(code, key);
        if (array == null) {
            return null;
        }
        int[] values = new int[array.length()];
        for (int i = 0; i < values.length; i++) {
            // optInt does not throw on odd entries: an entry that is not a number becomes 0.
            values[i] = array.optInt(i);
        }
        return values;
    }

    /** The database that holds every version's table; built from the assets on first use. */
    public static synchronized SQLiteDatabase getDatabase(Context context, String code) {
        // code is not used here; every version's rows live in the one file, and the queries filter
        // by code.
        File file = context.getDatabasePath("bible.db");
        // The build goes into a .new file that is renamed only after every asset has loaded and
        // committed, so bible.db exists only when complete. A leftover .new from an interrupted
        // build is deleted first, and synchronized keeps two threads from building at once.
        if (!file.exists()) {
            file.getParentFile().mkdirs();
            File building = new File(file.getPath() + ".new");
            building.delete();
            SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(building, null);
            db.beginTransaction();
            try {
                // One transaction around all inserts keeps loading fast. An IOException rolls
                // everything back and skips the rename.
                for (String name : context.getAssets().list("db")) {
                    load(context, db, name);
                }
                db.setTransactionSuccessful();
            } catch (IOException e) {
                throw new IllegalStateException("assets db", e);
            } finally {
                db.endTransaction();
                db.close();
            }
            building.renameTo(file);
        }
        // Each call opens a new read-only handle, which the caller must close.
        return SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
    }

    /** Loads db/NAME.tsv into the table NAME: its first line declares the columns, each further line is a row. */
    static void load(Context context, SQLiteDatabase db, String fileName) {
        String[] lines = new String(Util.readFileFromAssets(context, "db/" + fileName), StandardCharsets.UTF_8).split("\n");
        // The table is named by the file name up to its first dot, e.g. timing.tsv loads into
        // table timing.
        String table = fileName.substring(0, fileName.indexOf('.'));
        String[] columns = lines[0].split("\t");
        // Columns are declared without types, so every value is stored as the text bound below.
        db.execSQL("create table " + table + " (" + String.join(", ", columns) + ")");
        // One placeholder per column: three columns give (?, ?, ?).
        SQLiteStatement insert = db.compileStatement("insert into " + table + " values (?" + ", ?".repeat(columns.length - 1) + ")");
        for (int i = 1; i < lines.length; i++) {
            // Skips blank lines, such as the one after a trailing newline.
            if (lines[i].isEmpty()) {
                continue;
            }
            // The -1 limit keeps trailing empty fields, so "a\t\t" yields three values instead of
            // one.
            String[] values = lines[i].split("\t", -1);
            insert.clearBindings();
            for (int j = 0; j < columns.length; j++) {
                insert.bindString(j + 1, values[j]);
            }
            insert.executeInsert();
        }
        insert.close();
    }

    public static List<CommentInfo> getCommentList(Context context, String code, int bookId, int chapterId) {
        List<CommentInfo> list = new ArrayList<>();
        SQLiteDatabase db = getDatabase(context, code);
        // Ordering by rowid returns footnotes in the order of their lines in the asset.
        Cursor cursor = db.rawQuery("select marker, content from comment where code = ? and book_id = ? and chapter_id = ? order by rowid",
                new String[]{code, String.valueOf(bookId), String.valueOf(chapterId)});
        while (cursor.moveToNext()) {
            CommentInfo comment = new CommentInfo();
            comment.marker = cursor.getString(0);
            comment.content = cursor.getString(1);
            list.add(comment);
        }
        cursor.close();
        db.close();
        return list;
    }

    /**
     * Each verse's start and end in seconds in the chapter's audio of the given audio entry (the
     * version's first when null); null when the chapter has no timings.
     */
    public static Map<Integer, Float[]> getAudioTimeMap(Context context, String code, String audioType, int bookId, int chapterId) {
        JSONArray audioArray = bibleMap.get(code).getAudioArray();
        // Without an audio type the version's first audio entry is used. When the version has no
        // audio array, the result is null.
        if (audioType == null && audioArray != null) {
            audioType = audioArray.optJSONObject(0).optString("code");
        }
        if (audioType == null) {
            return null;
        }
        Map<Integer, Float[]> map = new HashMap<>();
        SQLiteDatabase db = getDatabase(context, code);
        Cursor cursor = db.rawQuery("select verse_id, start_time, end_time from timing where code = ? and audio_type = ? and book_id = ? and chapter_id = ?",
                new String[]{code, audioType, String.valueOf(bookId), String.valueOf(chapterId)});
        while (cursor.moveToNext()) {
            // Keyed by verse_id; a repeated verse keeps its last row.
            map.put(cursor.getInt(0), new Float[]{cursor.getFloat(1), cursor.getFloat(2)});
        }
        cursor.close();
        db.close();
        // Null rather than an empty map when no row matched.
        return map.isEmpty() ? null : map;
    }

    /** Where downloaded chapter audio is kept. */
    public static String getLocalFilePath(Context context) {
        File dir = new File(context.getFilesDir(), "audio");
        // The folder is created on every call, so callers can write into it directly.
        dir.mkdirs();
        return dir.getPath();
    }

    /** Where an earlier version of the app kept a version's downloaded audio. */
    public static String getLocalFilePathOld(Context context, String code) {
        return new File(context.getExternalFilesDir(null), code + ".mp3").getPath();
    }

    public static String getKJVAudio(Context context, Integer bookId, Integer chapterId) {
        return audioUrl(context, "kjv", bookId, chapterId);
    }

    public static String getKJVSlowAudio(Context context, Integer bookId, Integer chapterId) {
        return audioUrl(context, "kjv_slow", bookId, chapterId);
    }

    /** A chapter's audio on the audio host, which the preference audio_host may name. */
    static String audioUrl(Context context, String folder, int bookId, int chapterId) {
        String host = context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE).getString("audio_host", DEFAULT_AUDIO_HOST);
        // For example, folder kjv, book 1 and chapter 2 give host/kjv/1_2.mp3.
        return host + "/" + folder + "/" + bookId + "_" + chapterId + ".mp3";
    }
}
