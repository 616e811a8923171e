/*
 * Lets the user choose or clear the launcher's background image and set the overlay opacity,
 * storing both through ShortcutStore. The picked image's URI string is saved under
 * IMAGE_MUSIC_LAYOUT_URI, and an empty string means the bundled default image. showImage re-reads
 * that key after a pick or a reset, so the preview follows what is stored. The opacity is written
 * only when the user lifts their finger from the seek bar, not on every step.
 */
package com.norvemex.ea.eps.musicedgepro.setting;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.norvemex.ea.eps.musicedgepro.R;
import com.norvemex.ea.eps.musicedgepro.edge.provider.ShortcutStore;

/**
 * The appearance setting (an Activity, started from the launcher's drawer): the launcher's
 * background image (IMAGE_MUSIC_LAYOUT_URI) and the opacity of the layer over it
 * (ALPHA_MUSIC_LAYOUT, percent). The launcher shows them only in the pro version.
 */
public class SettingsAppearanceFragment extends AppCompatActivity {

    /**
     * Request code checked in onActivityResult to recognise the image picker's answer.
     */
    private static final int PICK_IMAGE = 7;
    private ImageView preview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_appearance);
        setTitle("Appearance");
        preview = (ImageView) findViewById(R.id.appearance_preview);
        showImage();
        // The pro note is hidden only when the stored value equals "true", ignoring case; any
        // other value shows it.
        findViewById(R.id.appearance_pro_note).setVisibility(
                ShortcutStore.getValue(this, "norvemex_prover").equalsIgnoreCase("true") ? View.GONE : View.VISIBLE);

        findViewById(R.id.appearance_pick).setOnClickListener(v -> {
            // ACTION_OPEN_DOCUMENT is used because a URI it returns can be kept with
            // takePersistableUriPermission.
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            startActivityForResult(intent, PICK_IMAGE);
        });
        findViewById(R.id.appearance_reset).setOnClickListener(v -> {
            // The empty string is the marker that showImage treats as no custom image.
            ShortcutStore.putString(this, "IMAGE_MUSIC_LAYOUT_URI", "");
            showImage();
        });

        SeekBar alphaBar = (SeekBar) findViewById(R.id.appearance_alpha);
        int alpha = ShortcutStore.getInt(this, "ALPHA_MUSIC_LAYOUT");
        // A negative stored value is treated as unset, so the bar starts at 50; a stored 30 starts
        // it at 30.
        alphaBar.setProgress(alpha < 0 ? 50 : alpha);
        alphaBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Saving here rather than in onProgressChanged writes once per drag instead of
                // once per step.
                ShortcutStore.putInt(SettingsAppearanceFragment.this, "ALPHA_MUSIC_LAYOUT", seekBar.getProgress());
            }
        });
    }

    private void showImage() {
        String uri = ShortcutStore.getValue(this, "IMAGE_MUSIC_LAYOUT_URI");
        // Any value other than the empty marker is parsed as a URI for the preview.
        if (uri.equals("")) {
            preview.setImageResource(R.drawable.def4);
        } else {
            preview.setImageURI(Uri.parse(uri));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_IMAGE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            try {
                // Kept readable after a restart, since the launcher opens it on every resume.
                getContentResolver().takePersistableUriPermission(data.getData(), Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (SecurityException e) {
                e.printStackTrace();
            }
            ShortcutStore.putString(this, "IMAGE_MUSIC_LAYOUT_URI", data.getData().toString());
            showImage();
        }
    }
}
