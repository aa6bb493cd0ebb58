// Stand-in for the store's in-app billing service. There is no store here: every request
// reports that billing cannot be reached, so nothing is bought through this class.
package com.rallenia.labelbox.iab;

import android.content.Context;

public class BillingService {
    private Context mContext;

    public static class RequestPurchase {
        public final String mProductId;

        public RequestPurchase(String itemId) {
            mProductId = itemId;
        }
    }

    public static class RestoreTransactions {
    }

    public void setContext(Context context) {
        mContext = context;
    }

    /** No store to bind to: billing is never supported. */
    public boolean checkBillingSupported() {
        return false;
    }

    /** No store: nothing is restored. */
    public boolean restoreTransactions() {
        return false;
    }

    /** No store: the request cannot be sent. */
    public boolean requestPurchase(String productId, String developerPayload) {
        return false;
    }

    public void unbind() {
        mContext = null;
    }
}
