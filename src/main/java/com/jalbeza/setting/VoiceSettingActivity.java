/*
 * Binds the speech speed and pitch seek bars to tts_speed and tts_pitch. For each version whose
 * config lists two or more audio entries, it adds a radio group that saves the chosen entry's code
 * under "audio_type_" plus the version code. Every change is saved as it happens, and RESULT_OK is
 * set at once.
 */
package com.jalbeza.setting;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jalbeza.audio.AudioLink;
import com.jalbeza.bible.BaseActivity;
import com.jalbeza.bible.R;
import com.jalbeza.dto.BookItem;

import org.json.JSONArray;

import java.util.Map;

/**
 * Speech speed and pitch (0..100, 50 normal), and which audio entry a version with several uses.
 */
public class VoiceSettingActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voice_setting);
        SharedPreferences preferences = getSharedPreferences("BIBLE", MODE_PRIVATE);
        bindSeekBar(preferences, R.id.tts_speed, "tts_speed");
        bindSeekBar(preferences, R.id.tts_pitch, "tts_pitch");

        ViewGroup audioTypes = findViewById(R.id.audio_types);
        for (Map.Entry<String, BookItem> entry : AudioLink.bibleMap.entrySet()) {
            JSONArray audioArray = entry.getValue().getAudioArray();
            // A version with no audio list, or with only one entry, has nothing to choose, so it
            // gets no group.
            if (audioArray == null || audioArray.length() < 2) {
                continue;
            }
            final String key = "audio_type_" + entry.getKey();
            TextView title = new TextView(this);
            title.setText(entry.getValue().getName());
            audioTypes.addView(title);
            RadioGroup group = new RadioGroup(this);
            // With nothing stored, the first entry's code counts as selected.
            String selected = preferences.getString(key, audioArray.optJSONObject(0).optString("code"));
            for (int i = 0; i < audioArray.length(); i++) {
                RadioButton button = new RadioButton(this);
                // Ids 1..n need only be unique within this group, because the listener looks the
                // checked button up in the group itself.
                button.setId(i + 1);
                button.setText(audioArray.optJSONObject(i).optString("name"));
                button.setTag(audioArray.optJSONObject(i).optString("code"));
                group.addView(button);
                // The change listener is attached after this loop, so this initial check does not
                // write the preference.
                button.setChecked(selected.equals(button.getTag()));
            }
            // The button's tag holds the entry's code, which is the value stored.
            group.setOnCheckedChangeListener((radioGroup, checkedId) ->
                    preferences.edit().putString(key, (String) radioGroup.findViewById(checkedId).getTag()).apply());
            audioTypes.addView(group);
        }
        setResult(RESULT_OK);
    }

    void bindSeekBar(final SharedPreferences preferences, int viewId, final String key) {
        SeekBar seekBar = findViewById(viewId);
        // 0 stands for unset: a missing key and a stored 0 both show as 50, the middle position.
        int value = preferences.getInt(key, 0);
        seekBar.setProgress(value == 0 ? 50 : value);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Stores the raw progress on every move, with no scaling.
                preferences.edit().putInt(key, progress).apply();
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
    }
}
