/*
 * Keeps bookmarks, and through the same helpers notes, in user.db, one row per verse and version
 * in a table named after the kind. The activity loads all bookmarks and lists each as its
 * reference plus its text stripped of markup. The picked bookmark is returned to the caller; a
 * long press deletes the row and relists. The static helpers serve other screens: bookmark adds or
 * removes one verse, and getBookmarkList gives a chapter's bookmarks for the versions shown.
 */
package com.jalbeza.bible;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The bookmark list. Picking a bookmark returns its book, chapter, verse and bibleCode; a long
 * press removes it, and the result code 100 then makes the page reload.
 */
public class BookmarksActivity extends BaseActivity {
    /**
     * Becomes 100 after the first removal and stays so, so opening a bookmark afterwards also
     * returns 100.
     */
    int resultCode = RESULT_OK;
    List<BookmarkInfo> items = new ArrayList<>();

    public static class BookmarkInfo {
        public int bookId;
        public int chapterId;
        public int verseId;
        public String bibleCode;
        public String bookName;
        public String content;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        show(load());
    }

    List<BookmarkInfo> load() {
        return query(this, "bookmark", null, null);
    }

    void show(List<BookmarkInfo> list) {
        items = list;
        List<String> labels = new ArrayList<>();
        for (BookmarkInfo info : list) {
            // Superscripts are dropped with their contents, other tags only as tags:
            // In<sup>1</sup> the <b>beginning</b> becomes In the beginning.
            labels.add(info.bookName + " " + info.chapterId + ":" + info.verseId + "\n" + info.content.replaceAll("<sup[^>]*>.*?</sup>|<[^>]+>", ""));
        }
        ListView listView = findViewById(R.id.list);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
        listView.setOnItemClickListener((parent, view, position, id) -> open(items.get(position)));
        // Returning true consumes the long press, so it does not also open the bookmark.
        listView.setOnItemLongClickListener((parent, view, position, id) -> remove(items.get(position)));
    }

    void open(BookmarkInfo info) {
        Intent data = new Intent().putExtra("book", info.bookId).putExtra("chapter", info.chapterId)
                .putExtra("verse", info.verseId).putExtra("bibleCode", info.bibleCode);
        setResult(resultCode, data);
        finish();
    }

    boolean remove(BookmarkInfo info) {
        // Passing false saves null content, which only deletes the verse's row.
        bookmark(this, info.bookName, info.content, info.bookId, info.chapterId, info.verseId, info.bibleCode, false);
        resultCode = 100;
        setResult(resultCode);
        show(load());
        return true;
    }

    public static void bookmark(Activity activity, String bookName, String content, int bookId, int chapterId, int verseId, String bibleCode, boolean isBookmark) {
        save(activity, "bookmark", bookName, isBookmark ? content : null, bookId, chapterId, verseId, bibleCode);
    }

    public static List<BookmarkInfo> getBookmarkList(Context context, int bookId, int chapterId, List<String> bibleCodes) {
        return chapterList(context, "bookmark", bookId, chapterId, bibleCodes);
    }

    /** The app's own store of bookmarks and notes, one table each. */
    static SQLiteDatabase openDatabase(Context context, String table) {
        SQLiteDatabase db = context.openOrCreateDatabase("user.db", Context.MODE_PRIVATE, null);
        // The table is created on every open, so the first bookmark or note needs no setup step.
        db.execSQL("create table if not exists " + table + " (book_id integer, chapter_id integer, verse_id integer, bible_code text, book_name text, content text)");
        return db;
    }

    /** Replaces the verse's row of the table by the given content, or removes it when content is null. */
    static void save(Context context, String table, String bookName, String content, int bookId, int chapterId, int verseId, String bibleCode) {
        SQLiteDatabase db = openDatabase(context, table);
        // Deleting first keeps at most one row per book, chapter, verse and version, so saving
        // again replaces it.
        db.execSQL("delete from " + table + " where book_id = ? and chapter_id = ? and verse_id = ? and bible_code = ?",
                new Object[]{bookId, chapterId, verseId, bibleCode});
        if (content != null) {
            db.execSQL("insert into " + table + " values (?, ?, ?, ?, ?, ?)", new Object[]{bookId, chapterId, verseId, bibleCode, bookName, content});
        }
        db.close();
    }

    static List<BookmarkInfo> chapterList(Context context, String table, int bookId, int chapterId, List<String> bibleCodes) {
        List<BookmarkInfo> list = query(context, table, "book_id = ? and chapter_id = ?", new String[]{String.valueOf(bookId), String.valueOf(chapterId)});
        // The version filter runs in memory after the query.
        list.removeIf(info -> !bibleCodes.contains(info.bibleCode));
        return list;
    }

    static <T extends BookmarkInfo> List<T> query(Context context, String table, String where, String[] args) {
        List<T> list = new ArrayList<>();
        SQLiteDatabase db = openDatabase(context, table);
        // Rows come sorted by book, chapter and verse. The cursor's columns follow the create
        // order, and the reads below depend on those positions.
        Cursor cursor = db.query(table, null, where, args, null, null, "book_id, chapter_id, verse_id");
        while (cursor.moveToNext()) {
            // The note table yields NotesActivity.NoteInfo objects, which the unchecked cast hands
            // back as the caller's type.
            T info = (T) (table.equals("note") ? new NotesActivity.NoteInfo() : new BookmarkInfo());
            info.bookId = cursor.getInt(0);
            info.chapterId = cursor.getInt(1);
            info.verseId = cursor.getInt(2);
            info.bibleCode = cursor.getString(3);
            info.bookName = cursor.getString(4);
            info.content = cursor.getString(5);
            list.add(info);
        }
        cursor.close();
        db.close();
        return list;
    }
}
