/*
 * Lists saved notes by reusing BookmarksActivity's loading and display for the "note" kind, and
 * opens a picked note's chapter in MainNewActivity. showEditNoteDialog saves a verse's note and
 * then broadcasts the text locally under the "note" action, which BroadcastManager hands to
 * VerseManager.afterSaveNote.
 */
package com.jalbeza.bible;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.List;

/**
 * The note list; picking a note opens its chapter. showEditNoteDialog writes a verse's note.
 */
public class NotesActivity extends BookmarksActivity {

    /**
     * Adds nothing to BookmarkInfo; getNoteList uses it only as the element type of the returned
     * list.
     */
    public static class NoteInfo extends BookmarkInfo {
    }

    @Override
    List<BookmarkInfo> load() {
        return query(this, "note", null, null);
    }

    @Override
    void open(BookmarkInfo info) {
        // CLEAR_TOP with SINGLE_TOP brings back an existing MainNewActivity and hands it the new
        // book and chapter instead of stacking a second copy.
        startActivity(new Intent(this, MainNewActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("book_id", info.bookId).putExtra("chapter_id", info.chapterId));
        finish();
    }

    @Override
    boolean remove(BookmarkInfo info) {
        return false;
    }

    public static void showEditNoteDialog(final Activity activity, final int bookId, final int chapterId, final int verseId,
                                          final String bibleCode, final String bookName, String content) {
        final EditText editText = new EditText(activity);
        editText.setText(content);
        new AlertDialog.Builder(activity)
                .setTitle(bookName + " " + chapterId + ":" + verseId)
                .setView(editText)
                .setPositiveButton("Save", (dialog, which) -> {
                    String note = editText.getText().toString();
                    // Saving comes before the broadcast; the broadcast carries only the note text,
                    // not the verse it belongs to.
                    save(activity, "note", bookName, note, bookId, chapterId, verseId, bibleCode);
                    LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("note").putExtra("content", note));
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    public static List<NoteInfo> getNoteList(Context context, int bookId, int chapterId, List<String> bibleCodes) {
        // The raw cast re-types chapterList's result for callers without copying the list.
        return (List) chapterList(context, "note", bookId, chapterId, bibleCodes);
    }
}
