package org.sysalio.radioapp;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.makemyradio.radioappcore.R;

import java.util.List;

/**
 * Sound quality setting. The choices are the stream titles of the running player's main channel;
 * a pick is stored under pref_sound_quelity and applied to the player at once.
 */
public class UserSettingActivity extends PreferenceActivity {

    public static final String PREF_SOUND_QUALITY = "pref_sound_quelity";

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        List<String> titles = PlayerActivity.getInstance().streamsResponse.getSettingStreamsTitles();
        CharSequence[] entries = titles.toArray(new CharSequence[titles.size()]);

        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(this);
        ListPreference quality = new ListPreference(this);
        quality.setKey(PREF_SOUND_QUALITY);
        quality.setTitle(R.string.pref_sound_quality_title);
        quality.setDialogTitle(R.string.pref_sound_quality_title);
        quality.setEntries(entries);
        quality.setEntryValues(entries);
        quality.setDefaultValue(getString(R.string.default_sound_quility));
        // Added before reading the value, since the default is applied on attaching.
        screen.addPreference(quality);
        quality.setSummary(quality.getValue());

        quality.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The preference persists the value only after this returns, so it is stored here
                // first for setMainStream to read.
                PreferenceManager.getDefaultSharedPreferences(UserSettingActivity.this).edit()
                        .putString(PREF_SOUND_QUALITY, (String) newValue).commit();
                preference.setSummary((String) newValue);

                PlayerActivity player = PlayerActivity.getInstance();
                player.streamsResponse.setMainStream(UserSettingActivity.this);
                if (player.isPlaying) {
                    player.restartPlaying("Sound Quality");
                }
                return true;
            }
        });

        setPreferenceScreen(screen);
    }
}
