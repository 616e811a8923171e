/*
 * Builder gathers settings through chained setters, and build() turns them into an AlertDialog
 * around the rate_dialog layout. The star bar decides the outcome: a rating made by the user
 * dismisses the dialog first and then goes to openStorePage or openFeedback, both acting through
 * the builder's context. The button lambdas and the star listener all read the builder's fields
 * when they run.
 */
package com.norvemex.ea.eps.musicedgepro.DialogNorvemex;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.RatingBar;

import com.norvemex.ea.eps.main.SSmusicActivity;
import com.norvemex.ea.eps.musicedgepro.R;
import com.norvemex.ea.eps.musicedgepro.edge.provider.ShortcutStore;
import com.norvemex.musicedgepro.launcherActivity.MainActivity;

/**
 * The rating prompt: five stars, "Never" (stored as SHOW_NEVER "true", which stops the periodic
 * prompt) and "Later". A rating at or above the threshold opens the store page, a lower one the
 * host's feedback dialog.
 */
public class RateDialogBuilder {

    public static class Builder {

        /** Hosts pass one to tell the prompts apart; nothing needs overriding. */
        public interface Listener {
        }

        private final Context context;
        /**
         * The comparison is inclusive: with 4.0, four or five stars go to the store and 3.5 goes
         * to feedback.
         */
        private float threshold = 4.0f;
        private Listener listener;
        private boolean cancelable = true;
        /**
         * Default true, so "Later" only dismisses unless setFromMenu(false) was called.
         */
        private boolean fromMenu = true;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setThreshold(float threshold) {
            this.threshold = threshold;
            return this;
        }

        public Builder setListener(Listener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /** False for the prompt shown on leaving: "Later" then also closes the activity. */
        public Builder setFromMenu(boolean fromMenu) {
            this.fromMenu = fromMenu;
            return this;
        }

        public Dialog build() {
            View view = View.inflate(context, R.layout.rate_dialog, null);
            final RatingBar ratingBar = (RatingBar) view.findViewById(R.id.rating_bar);
            final AlertDialog dialog = new AlertDialog.Builder(context)
                    .setView(view)
                    .setCancelable(cancelable)
                    .setNeutralButton("Never", (d, which) -> ShortcutStore.putString(context, "SHOW_NEVER", "true"))
                    .setNegativeButton("Later", (d, which) -> {
                        // Finishing needs an Activity context; with any other context "Later" just
                        // dismisses.
                        if (!fromMenu && context instanceof Activity) {
                            ((Activity) context).finish();
                        }
                    })
                    .create();
            // The listener is attached after create() so the lambda can dismiss the very dialog it
            // belongs to.
            ratingBar.setOnRatingBarChangeListener((bar, rating, fromUser) -> {
                // Changes set by code rather than by the user are ignored, so only a real tap
                // leads anywhere.
                if (!fromUser) {
                    return;
                }
                dialog.dismiss();
                if (rating >= threshold) {
                    openStorePage();
                } else {
                    openFeedback();
                }
            });
            return dialog;
        }

        private void openStorePage() {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName()));
                // NEW_TASK lets the store page open even when the context is not an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // If no app can show the page, the failure is only logged; the dialog is already
                // gone.
                e.printStackTrace();
            }
        }

        private void openFeedback() {
            // Only these two hosts provide a feedback dialog; after a low rating from any other
            // context nothing opens.
            if (context instanceof MainActivity) {
                ((MainActivity) context).showFeedbackDialog();
            } else if (context instanceof SSmusicActivity) {
                ((SSmusicActivity) context).showFeedbackDialog();
            }
        }
    }
}
