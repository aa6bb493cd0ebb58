// Stand-in for the store's in-app billing service: where the store's replies are handed to the
// registered observer. With no store here, only a caller of these methods (a test) reports.
package com.rallenia.labelbox.iab;

public class ResponseHandler {
    private static PurchaseObserver sPurchaseObserver;

    public static synchronized void register(PurchaseObserver observer) {
        sPurchaseObserver = observer;
    }

    public static synchronized void purchaseResponse(Consts.PurchaseState purchaseState,
            String productId, long purchaseTime, String developerPayload) {
        if (sPurchaseObserver != null) {
            sPurchaseObserver.postPurchaseStateChange(purchaseState, productId, 1,
                    purchaseTime, developerPayload);
        }
    }

    public static synchronized void responseCodeReceived(BillingService.RequestPurchase request,
            Consts.ResponseCode responseCode) {
        if (sPurchaseObserver != null) {
            sPurchaseObserver.postRequestPurchaseResponse(request, responseCode);
        }
    }
}
