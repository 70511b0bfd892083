package com.rensanix.carpool;

import android.os.Bundle;
import android.preference.PreferenceFragment;

/**
 * The main screen's settings: the tracking switch of res/xml/preferences.xml.
 */
public class SettingsFragment extends PreferenceFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
