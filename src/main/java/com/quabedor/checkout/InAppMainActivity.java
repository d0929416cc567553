/*
 * Sells one in-app product through the Checkout library, using the Billing the application object
 * shares. onCreate starts a Checkout bound to this activity, then asks for all purchases and the
 * product's details. The inventory callback does one of three things: it reports that billing is
 * unavailable, turns ads off if the product is already owned, or shows the price. A buy click
 * starts the purchase flow; its result returns through onActivityResult and must be handed to the
 * Checkout, whose success callback turns ads off. The Checkout is stopped in onDestroy.
 */
package com.quabedor.checkout;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.quabedor.chromewebstoredeveloperdashboard.MainActivity;
import com.quabedor.chromewebstoredeveloperdashboard.R;

import org.solovyev.android.checkout.ActivityCheckout;
import org.solovyev.android.checkout.Checkout;
import org.solovyev.android.checkout.EmptyRequestListener;
import org.solovyev.android.checkout.Inventory;
import org.solovyev.android.checkout.ProductTypes;
import org.solovyev.android.checkout.Purchase;
import org.solovyev.android.checkout.Sku;

/**
 * Sells the "remove_ads" in-app product. It shows the price, that it is bought, or that billing
 * is unavailable, and turns ads off once the product is bought or already owned.
 */
public class InAppMainActivity extends AppCompatActivity {

    /**
     * One id serves the inventory request, the ownership check and the purchase flow, so all three
     * refer to the same product.
     */
    private static final String SKU = "remove_ads";
    private ActivityCheckout checkout;
    private TextView status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_in_app_main);
        status = findViewById(R.id.inAppStatus);

        checkout = Checkout.forActivity(this, CheckoutApplication.get(this).getBilling());
        // start() comes before loadInventory so the request runs on a started Checkout.
        checkout.start();
        checkout.loadInventory(Inventory.Request.create().loadAllPurchases().loadSkus(ProductTypes.IN_APP, SKU), new Inventory.Callback() {
            @Override
            public void onLoaded(Inventory.Products products) {
                Inventory.Product product = products.get(ProductTypes.IN_APP);
                Sku sku = product.getSku(SKU);
                // Checked first, because without billing neither ownership nor a price can be
                // shown. If billing works but the SKU details did not load, the status text is
                // left as it is.
                if (!product.supported) {
                    status.setText(R.string.in_app_unavailable);
                }
                else if (product.isPurchased(SKU)) {
                    removeAds();
                }
                else if (sku != null) {
                    status.setText(getString(R.string.in_app_price, sku.price));
                }
            }
        });
    }

    public void onButtonClickBuy(View view) {
        checkout.startPurchaseFlow(ProductTypes.IN_APP, SKU, null, new EmptyRequestListener<Purchase>() {
            @Override
            public void onSuccess(Purchase purchase) {
                removeAds();
            }
        });
    }

    private void removeAds() {
        // A static flag, so MainActivity sees the change without anything being passed back.
        MainActivity.showAds = false;
        status.setText(R.string.in_app_bought);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards the result of the purchase screen so the Checkout can complete the flow and
        // call onSuccess.
        checkout.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // Stops the Checkout before super.onDestroy, while the activity it is bound to still
        // exists.
        checkout.stop();
        super.onDestroy();
    }
}
