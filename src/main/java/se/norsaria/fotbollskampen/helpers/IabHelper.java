package se.norsaria.fotbollskampen.helpers;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

/**
 * Binds Google Play's in-app billing service and reports whether in-app products can be bought.
 * It grants nothing itself: what is owned is only what the billing service answers.
 */
public class IabHelper {

    static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    /**
     * Not a billing service code: the service could not be called.
     */
    static final int IABHELPER_REMOTE_EXCEPTION = -1001;

    static final int API_VERSION = 3;
    static final String ITEM_TYPE_INAPP = "inapp";

    Context context;

    /**
     * The app's licence key for checking purchase signatures. Receipts are checked by the game's
     * server instead.
     */
    String signatureBase64;

    IInAppBillingService service;

    ServiceConnection serviceConn;

    public IabHelper(Context context, String base64PublicKey) {
        this.context = context;
        this.signatureBase64 = base64PublicKey;
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    /**
     * Binds the billing service. The listener hears once the service answers whether it supports
     * in-app products, or at once if the service cannot be bound.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        serviceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                service = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = IInAppBillingService.Stub.asInterface(binder);
                try {
                    int response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
                    if (response == BILLING_RESPONSE_RESULT_OK) {
                        listener.onIabSetupFinished(new IabResult(response, "Setup successful."));
                    } else {
                        listener.onIabSetupFinished(new IabResult(response, "In-app billing not supported."));
                    }
                } catch (RemoteException | NullPointerException e) {
                    e.printStackTrace();
                    listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Could not reach the billing service."));
                }
            }
        };

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        if (!context.bindService(serviceIntent, serviceConn, Context.BIND_AUTO_CREATE)) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }
}
