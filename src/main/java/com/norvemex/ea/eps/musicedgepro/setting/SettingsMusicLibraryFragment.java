/*
 * Builds one switch per stored song folder and saves each switch's state as that folder's
 * visibility. The folder count is read under NUM_SONG_PATH, and each path is read under that key's
 * text followed by its index, from 0 to count - 1. An empty-state view is shown when the count is
 * 0.
 */
package com.norvemex.ea.eps.musicedgepro.setting;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.LinearLayout;

import com.norvemex.ea.eps.musicedgepro.R;
import com.norvemex.ea.eps.musicedgepro.utils.Preferences;
import com.norvemex.ea.eps.musicedgepro.utils.Preferences.PreferenceKey;

/**
 * The music library setting (an Activity, started from the launcher's drawer): one switch per song
 * folder the songs tab found (NUM_SONG_PATH), showing or hiding that folder's songs.
 */
public class SettingsMusicLibraryFragment extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_music_library);
        setTitle("Music library");
        LinearLayout folderList = (LinearLayout) findViewById(R.id.folder_list);
        int count = Preferences.getInstance().getInt(PreferenceKey.NUM_SONG_PATH, 0);
        findViewById(R.id.folder_list_empty).setVisibility(count > 0 ? View.GONE : View.VISIBLE);
        for (int j = 0; j < count; j++) {
            final String folder = Preferences.getInstance().getString(PreferenceKey.NUM_SONG_PATH + String.valueOf(j), "");
            SwitchCompat folderSwitch = new SwitchCompat(this);
            folderSwitch.setText(folder);
            folderSwitch.setPadding(0, 24, 0, 24);
            // A switch starts checked unless the folder's stored visibility is "hide", ignoring
            // case; any other value counts as shown.
            folderSwitch.setChecked(!Preferences.getInstance().getFolderVisibility(folder).equalsIgnoreCase("hide"));
            folderSwitch.setOnCheckedChangeListener((button, checked) ->
                    Preferences.getInstance().setFolderVisibility(folder, checked ? "show" : "hide"));
            folderList.addView(folderSwitch);
        }
    }
}
