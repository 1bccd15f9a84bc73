/*
 * Binds three views to the "BIBLE" preferences and saves each change as it happens, with no save
 * button: a seek bar for font_size, a radio group for background and a switch for toolbar_scroll.
 * RESULT_OK is set at the end of onCreate, so the caller gets it however the screen is left.
 */
package com.jalbeza.setting;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.jalbeza.bible.BaseActivity;
import com.jalbeza.bible.R;

/**
 * Font size (10..50), page background and toolbar scrolling, kept in the "BIBLE" preferences.
 */
public class FontColorSettingActivity extends BaseActivity {
    /**
     * The seek bar's progress is an offset from this value: progress 0 means size 10 and progress
     * 8 means size 18.
     */
    static final int MIN_FONT_SIZE = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_font_color_setting);
        final SharedPreferences preferences = getSharedPreferences("BIBLE", MODE_PRIVATE);

        final TextView fontSizeLabel = findViewById(R.id.font_size_label);
        SeekBar fontSize = findViewById(R.id.font_size);
        int size = preferences.getInt("font_size", 18);
        // The stored size is clamped to 10..50 before it becomes progress: 18 gives 8, 60 gives 40
        // and 5 gives 0. The label still shows the stored value unclamped.
        fontSize.setProgress(Math.max(0, Math.min(size, 50) - MIN_FONT_SIZE));
        fontSizeLabel.setText("Font size: " + size);
        // The listener is attached after the initial setProgress, so loading the screen does not
        // rewrite the stored size; each later move saves progress plus 10.
        fontSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                preferences.edit().putInt("font_size", progress + MIN_FONT_SIZE).apply();
                fontSizeLabel.setText("Font size: " + (progress + MIN_FONT_SIZE));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        final RadioGroup backgrounds = findViewById(R.id.background_group);
        // background holds the checked button's position among the group's children, not its view
        // id; 0, the first button, is the default.
        backgrounds.check(backgrounds.getChildAt(preferences.getInt("background", 0)).getId());
        backgrounds.setOnCheckedChangeListener((group, checkedId) ->
                preferences.edit().putInt("background", group.indexOfChild(group.findViewById(checkedId))).apply());

        Switch toolbarScroll = findViewById(R.id.toolbar_scroll);
        // Hiding the toolbar on scroll is on unless it has been turned off.
        toolbarScroll.setChecked(preferences.getBoolean("toolbar_scroll", true));
        toolbarScroll.setOnCheckedChangeListener((button, checked) ->
                preferences.edit().putBoolean("toolbar_scroll", checked).apply());
        setResult(RESULT_OK);
    }
}
