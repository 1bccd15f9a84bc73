/*
 * Searches the verse text of the first and second chosen versions with one SQL LIKE per typed
 * word, and shows the matches through BookmarksActivity.show. Each version is read from its own
 * database opened through AudioLink, using the column and table named in its config. Within a
 * version, results run in book, chapter and verse order, and the first version's matches come
 * before the second's. load returns an empty list, so the screen opens with no results.
 */
package com.jalbeza.bible;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.widget.EditText;

import com.jalbeza.audio.AudioLink;
import com.jalbeza.dto.BookItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the verses of the shown versions that hold every word typed; picking one returns its
 * book, chapter, verse and bibleCode.
 */
public class SearchActivity extends BookmarksActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        final EditText searchText = findViewById(R.id.search_text);
        findViewById(R.id.search_button).setOnClickListener(v -> show(search(searchText.getText().toString())));
    }

    @Override
    List<BookmarkInfo> load() {
        return new ArrayList<>();
    }

    List<BookmarkInfo> search(String text) {
        List<BookmarkInfo> results = new ArrayList<>();
        // After trim, splitting on runs of whitespace gives one word per entry; an empty or blank
        // query yields a single empty string, which the next check catches.
        String[] words = text.trim().split("\\s+");
        if (words[0].isEmpty()) {
            return results;
        }
        // Allocated once and refilled for each version; its length always equals the number of
        // placeholders appended below.
        String[] args = new String[words.length];
        StringBuilder where = new StringBuilder("verse_id > 0");
        SharedPreferences preferences = getSharedPreferences("BIBLE", MODE_PRIVATE);
        for (String key : new String[]{"first_bible_code", "second_bible_code"}) {
            String code = preferences.getString(key, null);
            // A version slot left unset in the preferences is skipped.
            if (code == null) {
                continue;
            }
            BookItem bible = AudioLink.bibleMap.get(code);
            // Versions whose config names no column are searched in "content".
            String column = bible.getColumn() == null ? "content" : bible.getColumn();
            where.setLength("verse_id > 0".length());
            // The clause is cut back to its base before this loop, so the second version's
            // conditions replace the first's rather than extend them; for "love one" it becomes
            // verse_id > 0 and content like ? and content like ?, with args %love% and %one%.
            for (int i = 0; i < words.length; i++) {
                where.append(" and ").append(column).append(" like ?");
                args[i] = "%" + words[i] + "%";
            }
            String[] bookNames = AudioLink.getBookNameArray(code);
            SQLiteDatabase db = AudioLink.getDatabase(this, code);
            // The column and table names come from the version's config and are joined into the
            // SQL text, while the words are passed as bound arguments.
            Cursor cursor = db.rawQuery("select book_id, chapter_id, verse_id, " + column + " from " + bible.getTableName(this)
                    + " where " + where + " order by book_id, chapter_id, verse_id", args);
            while (cursor.moveToNext()) {
                BookmarkInfo info = new BookmarkInfo();
                info.bookId = cursor.getInt(0);
                info.chapterId = cursor.getInt(1);
                info.verseId = cursor.getInt(2);
                info.bibleCode = code;
                // Book names are indexed through the version's own mapping from book id to array
                // position, not by the book id directly.
                info.bookName = bookNames[AudioLink.getBookIndex(code, info.bookId)];
                info.content = cursor.getString(3);
                results.add(info);
            }
            // Cursor and database are closed for each version before the next one is opened.
            cursor.close();
            db.close();
        }
        return results;
    }
}
