package com.norvemex.ea.eps.musicedgepro.DialogNorvemex;

import android.content.Context;
import android.widget.LinearLayout;

import com.norvemex.ea.eps.musicedgepro.R;

/**
 * The feedback form of the feedback dialog: the message (feedback_content) and the attach_log box.
 * The host's dialog reads both when the user sends.
 */
public class FeedbackDialogView extends LinearLayout {

    public FeedbackDialogView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        inflate(context, R.layout.feedback_dialog_view, this);
    }
}
