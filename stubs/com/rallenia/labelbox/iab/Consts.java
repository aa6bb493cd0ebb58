// Stand-in for the store's in-app billing service: the constants its replies carry.
package com.rallenia.labelbox.iab;

public class Consts {
    public enum ResponseCode {
        RESULT_OK, RESULT_USER_CANCELED, RESULT_ERROR
    }

    public enum PurchaseState {
        PURCHASED, CANCELED
    }
}
