/*
 * Click handler that holds the five scan-frequency radio buttons from the dialog and, when
 * clicked, hands them to ScanMusicLibrary.checkOnly so the first button becomes the only one
 * checked.
 */
package com.norvemex.ea.eps.main.scanMusic;

import android.view.View;
import android.widget.RadioButton;

final class ScanFrequencyClickListener implements View.OnClickListener {
    private final RadioButton check1;
    private final RadioButton check3;
    private final RadioButton check5;
    private final RadioButton check10;
    private final RadioButton check20;

    ScanFrequencyClickListener(RadioButton check1, RadioButton check3, RadioButton check5, RadioButton check10, RadioButton check20) {
        this.check1 = check1;
        this.check3 = check3;
        this.check5 = check5;
        this.check10 = check10;
        this.check20 = check20;
    }

    @Override
    public void onClick(View v) {
        // The clicked view is passed along, but checkOnly does not read it.
        ScanMusicLibrary.checkOnly(check1, check3, check5, check10, check20, v);
    }
}
