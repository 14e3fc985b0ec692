/*
 * Provides the about screen: a fragment that only inflates the about layout into its container
 * without attaching it, and has no other logic.
 */
package com.talbevo.android.aerosol;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class About extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflator, ViewGroup container, Bundle savedInstanceState) {
        View view = inflator.inflate(R.layout.about, container, false);
        return view;
    }
}
