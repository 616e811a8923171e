package com.norvemex.ea.eps.musicedgepro.edge.monetization;

import android.app.Activity;
import android.widget.Toast;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the app-store billing service, which is not rebuilt here. It always answers
 * "not purchased" and a purchase never completes; only a test's own call to markPurchased
 * changes that.
 */
public class BillingHelper {

    private static final Set<String> purchased = new HashSet<>();

    private Activity activity;

    public BillingHelper(Activity activity) {
        this.activity = activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void startSetup() {
    }

    public boolean isPurchased(String productId) {
        return purchased.contains(productId);
    }

    public void purchase(String productId) {
        Toast.makeText(activity, "Purchases are not available", Toast.LENGTH_SHORT).show();
    }

    /** For tests only: records a purchase as the store would after a payment. */
    public static void markPurchased(String productId) {
        purchased.add(productId);
    }
}
