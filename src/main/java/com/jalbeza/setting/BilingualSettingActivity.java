/*
 * Fills three spinners from AudioLink.bibleMap and writes the picks to first_bible_code,
 * second_bible_code and third_bible_code when Save is pressed. codes and names run in parallel,
 * with a null "None" entry at index 0. The first spinner shows the list without that entry, so its
 * positions are one lower than in codes.
 */
package com.jalbeza.setting;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.jalbeza.audio.AudioLink;
import com.jalbeza.bible.BaseActivity;
import com.jalbeza.bible.R;
import com.jalbeza.dto.BookItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Sets the first, second and third versions together; the second and third may be none, and a
 * third is kept only beside a second.
 */
public class BilingualSettingActivity extends BaseActivity {
    final List<String> codes = new ArrayList<>();
    final List<String> names = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bilingual_setting);
        codes.add(null);
        names.add("None");
        // The spinners list the versions in the map's iteration order.
        for (String code : AudioLink.bibleMap.keySet()) {
            BookItem item = AudioLink.bibleMap.get(code);
            codes.add(code);
            names.add(item.getName());
        }
        final SharedPreferences preferences = getSharedPreferences("BIBLE", MODE_PRIVATE);
        // The stored code's index is shifted down one to match the shortened list; an unset code
        // is null, found at 0, giving -1, an unknown code gives -2, and bind clamps both to 0, the
        // first version.
        final Spinner first = bind(R.id.first_bible, names.subList(1, names.size()), codes.indexOf(preferences.getString("first_bible_code", null)) - 1);
        // An unset second code is null, which indexOf finds at 0, so the spinner shows "None"; an
        // unknown code gives -1 and is clamped to the same.
        final Spinner second = bind(R.id.second_bible, names, codes.indexOf(preferences.getString("second_bible_code", null)));
        final Spinner third = bind(R.id.third_bible, names, codes.indexOf(preferences.getString("third_bible_code", null)));

        findViewById(R.id.save).setOnClickListener(v -> {
            // The second spinner shows the full list, so its position indexes codes directly.
            String secondCode = codes.get(second.getSelectedItemPosition());
            // Adding one turns the first spinner's position back into a codes index (position 0
            // stores codes.get(1)); with no second version the third is stored as null whatever
            // its spinner shows, and commit writes synchronously before RESULT_OK is set.
            preferences.edit()
                    .putString("first_bible_code", codes.get(first.getSelectedItemPosition() + 1))
                    .putString("second_bible_code", secondCode)
                    .putString("third_bible_code", secondCode == null ? null : codes.get(third.getSelectedItemPosition()))
                    .commit();
            setResult(RESULT_OK);
            finish();
        });
    }

    Spinner bind(int viewId, List<String> items, int selection) {
        Spinner spinner = findViewById(viewId);
        spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, items));
        // Negative results of indexOf are clamped to the first item.
        spinner.setSelection(Math.max(selection, 0));
        return spinner;
    }
}
