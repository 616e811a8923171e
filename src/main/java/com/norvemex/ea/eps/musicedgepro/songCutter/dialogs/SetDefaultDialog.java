package com.norvemex.ea.eps.musicedgepro.songCutter.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Message;
import android.view.View;

import com.norvemex.ea.eps.musicedgepro.R;

/**
 * Offered after a sound was saved: make it the default, choose a contact, or close. The id of the
 * pressed button goes back in the message's arg1.
 */
public class SetDefaultDialog extends Dialog {

    private final Message response;

    public SetDefaultDialog(Context context, Message response) {
        super(context);
        this.response = response;
        setContentView(R.layout.set_default_dialog);
        setTitle(R.string.alert_title_success);
        findViewById(R.id.button_make_default).setOnClickListener(this::answer);
        findViewById(R.id.button_choose_contact).setOnClickListener(this::answer);
        findViewById(R.id.button_close).setOnClickListener(this::answer);
    }

    private void answer(View button) {
        response.arg1 = button.getId();
        response.sendToTarget();
        dismiss();
    }
}
