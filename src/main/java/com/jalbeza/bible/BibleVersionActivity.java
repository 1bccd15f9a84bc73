/*
 * Lists every version by name in bibleMap's order. The picked version's code is saved under the
 * preference first_bible_code or second_bible_code, and the screen returns RESULT_OK.
 */
package com.jalbeza.bible;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.jalbeza.audio.AudioLink;
import com.jalbeza.dto.BookItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the versions; the one picked becomes the first (extra "index" 0) or the second (1) shown.
 */
public class BibleVersionActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        final String key = getIntent().getIntExtra("index", 0) == 0 ? "first_bible_code" : "second_bible_code";
        // Codes and names come from the same LinkedHashMap in the same order, so a list position
        // picks the matching code.
        final List<String> codes = new ArrayList<>(AudioLink.bibleMap.keySet());
        List<String> names = new ArrayList<>();
        for (BookItem item : AudioLink.bibleMap.values()) {
            names.add(item.getName());
        }
        ListView listView = findViewById(R.id.list);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // commit writes before returning, so the caller can read the new code as soon as it
            // gets the result.
            getSharedPreferences("BIBLE", MODE_PRIVATE).edit().putString(key, codes.get(position)).commit();
            setResult(RESULT_OK);
            finish();
        });
    }
}
