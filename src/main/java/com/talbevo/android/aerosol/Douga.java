/*
 * Shows the animation tab: it inflates the layout and loads the page into its WebView, with
 * Func.serverUrl choosing the host.
 */
package com.talbevo.android.aerosol;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

/**
 * 動画タブ: shows the forecast animation page in a WebView.
 */
public class Douga extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false, because the fragment manager adds the returned view to
        // the container itself.
        View view = inflater.inflate(R.layout.douga, container, false);
        ((WebView) view.findViewById(R.id.DougaView)).loadUrl(Func.serverUrl("https://forecast-data.example/aerosol/douga.html"));
        return view;
    }
}
