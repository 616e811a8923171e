/*
 * Lets the user pick a visualizer color and alpha on a ColorSeekBar, shows it live on a
 * MusicVisualizerWave, and saves it to ShortcutStore under COLOR_EFFECT_INT, COLOR_EFFECT_POS and
 * COLOR_EFFECT_ALPHA. The seek bar listener copies each change into three fields. Both the OK
 * button and switching the menu switch on write those fields out. The switch also stores
 * EFFECT_ENABLE as the string "true" or "false". An ActivityHelper is attached at the end of
 * onCreate and detached when back is pressed.
 */
package com.norvemex.ea.eps.musicedgepro.edge.model.visuaeffect;

import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.norvemex.ea.eps.musicedgepro.R;
import com.norvemex.ea.eps.musicedgepro.edge.model.ColorSeekBar;
import com.norvemex.ea.eps.musicedgepro.edge.model.visuaeffect.wave.MusicVisualizerWave;
import com.norvemex.ea.eps.musicedgepro.edge.provider.ShortcutStore;
import com.norvemex.ea.eps.musicedgepro.edge.support.activity.ActivityHelper;

public class VisualizerEffect extends AppCompatActivity implements View.OnClickListener {

    private Toolbar toolbar;
    TextView okButton;

    MusicVisualizerWave wavePreview;

    ColorSeekBar colorSeekBar;

    SwitchCompat enableSwitch;

    /**
     * Last color, bar position and alpha reported by the seek bar listener; they stay 0 until it
     * reports one, and these are the values that get saved.
     */
    int colorInt;
    int colorPosition;
    int colorAlpha;


    /**
     * Detaches the helper before the default back handling; the toolbar's up arrow is routed here
     * too, so both ways out detach it.
     */
    @Override
    public void onBackPressed() {
        helper.detach();
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.visualizer_effect);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle("Visualizer effect");
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());


        okButton = findViewById(R.id.ok_button);

        wavePreview = findViewById(R.id.wave_preview);
        wavePreview.show();

        colorSeekBar = findViewById(R.id.color_effect);

        // Registered before loadColorSettings so that any change reported while positions are
        // restored already reaches the preview and the fields. Exceptions from the preview are
        // printed and dropped.
        colorSeekBar.setOnColorChangeListener((colorBarPosition, alphaBarPosition, color) -> {
            try {
                wavePreview.setColor(color);
                colorPosition = colorBarPosition;
                colorAlpha = alphaBarPosition;
                colorInt = color;
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        loadColorSettings();

        okButton.setOnClickListener(this);

        helper.attach(this);
    }

    /**
     * Restores only the seek bar positions, not the saved color itself, so colorInt is refilled
     * only through the listener. With no saved color both bars start at 50.
     */
    private void loadColorSettings() {
        // -1993 marks that no effect color has been saved yet
        if (ShortcutStore.getInt(this, "COLOR_EFFECT_INT") != -1993){
            colorSeekBar.setColorBarPosition(ShortcutStore.getInt(this, "COLOR_EFFECT_POS"));
            colorSeekBar.setAlphaBarPosition(ShortcutStore.getInt(this, "COLOR_EFFECT_ALPHA"));
        }else {
            colorSeekBar.setColorBarPosition(50);
            colorSeekBar.setAlphaBarPosition(50);
        }
    }

    // show the effect note dialog
    public void showNoteDialog() {
        try {
            AlertDialog.Builder dilogBuilder = new AlertDialog.Builder(this);
            dilogBuilder.setMessage(R.string.effect_note);
            dilogBuilder.create();
            dilogBuilder.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Created when the activity is constructed, so it is already set when onCreate attaches it.
     */
    private ActivityHelper helper = new ActivityHelper();

    /**
     * The checked state is set before the listener is attached, so restoring it writes nothing to
     * the store. Any stored value other than "false", in any letter case, shows the switch on.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.switch_menu, menu);

        MenuItem item = menu.findItem(R.id.myswitch);
        enableSwitch = item.getActionView().findViewById(R.id.switchButton);
        if (!ShortcutStore.getValue(this, "EFFECT_ENABLE").equalsIgnoreCase("false")) {
            enableSwitch.setChecked(true);
        } else {
            enableSwitch.setChecked(false);
        }
        enableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Switching on saves the current color along with the flag, the same three keys
                // the OK button writes. Switching off writes only the flag and leaves the saved
                // color.
                if (isChecked) {
                    ShortcutStore.putString(getApplicationContext(), "EFFECT_ENABLE", "true");
                    ShortcutStore.putInt(getApplicationContext(), "COLOR_EFFECT_INT", colorInt);
                    ShortcutStore.putInt(getApplicationContext(), "COLOR_EFFECT_POS", colorPosition);
                    ShortcutStore.putInt(getApplicationContext(), "COLOR_EFFECT_ALPHA", colorAlpha);
                }else {
                    ShortcutStore.putString(getApplicationContext(), "EFFECT_ENABLE", "false");
                }
            }
        });
        return true;

    }

    @Override
    public void onClick(View v) {
        // Only ok_button is handled: it saves the three color values, then shows the note dialog.
        switch (v.getId()) {
            case R.id.ok_button:
                ShortcutStore.putInt(getApplicationContext(), "COLOR_EFFECT_INT", colorInt);
                ShortcutStore.putInt(getApplicationContext(), "COLOR_EFFECT_POS", colorPosition);
                ShortcutStore.putInt(getApplicationContext(), "COLOR_EFFECT_ALPHA", colorAlpha);
                showNoteDialog();
        }
    }

}
