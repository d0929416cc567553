package com.quabedor.checkout;

import android.app.Application;
import android.content.Context;

import com.quabedor.chromewebstoredeveloperdashboard.R;

import org.solovyev.android.checkout.Billing;

/**
 * The app's Application. It makes the one Billing that every Checkout in the app shares.
 */
public class CheckoutApplication extends Application {

    private Billing billing;

    public static CheckoutApplication get(Context context) {
        return (CheckoutApplication) context.getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Made here, not in a field initialiser: Billing reads the key at once, and the resource
        // needs the base context, which is attached only by now.
        billing = new Billing(this, new Billing.DefaultConfiguration() {
            @Override
            public String getPublicKey() {
                return getString(R.string.billing_public_key);
            }
        });
    }

    public Billing getBilling() {
        return billing;
    }
}
