/*
 * showInterstitial shows its dialog only for Boolean.TRUE; false or null shows nothing.
 */
package com.jalbeza.adsmodule;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * STAND-IN for the ad service's module: no ads are fetched. The banner is a plain placeholder,
 * and showInterstitial shows a plain placeholder dialog.
 */
public class AdFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView banner = new TextView(getActivity());
        banner.setText("Ad banner (placeholder)");
        banner.setGravity(Gravity.CENTER);
        banner.setPadding(0, 24, 0, 24);
        banner.setTextColor(Color.BLACK);
        banner.setBackgroundColor(Color.parseColor("#FFE082"));
        return banner;
    }

    public static void showInterstitial(Context context, Boolean show) {
        if (Boolean.TRUE.equals(show)) {
            new AlertDialog.Builder(context)
                    .setTitle("Advertisement")
                    .setMessage("Interstitial ad (placeholder)")
                    .setPositiveButton("Close", null)
                    .show();
        }
    }
}
