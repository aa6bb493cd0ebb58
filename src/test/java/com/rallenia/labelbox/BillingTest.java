/*
 * Drives the cloth_labels purchase through the real activity under Robolectric by tapping the
 * Fabric template at list position 14, pressing Buy in the dialog that opens, and reading the
 * alert that follows. Whether a store is present is set by installing a package record named for
 * the store app in the shadow package manager. Purchase results are fed straight into
 * ResponseHandler's static methods. The main looper is idled after each step so the UI updates
 * that were posted run before the lock icon or the selection is checked.
 */
package com.rallenia.labelbox;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;

import com.rallenia.labelbox.iab.BillingService;
import com.rallenia.labelbox.iab.Consts;
import com.rallenia.labelbox.iab.ResponseHandler;
import com.rallenia.labelbox.model.LabelTemplate;
import com.rallenia.labelbox.view.HorizontalListView;
import com.rallenia.labelbox.view.LabelBoardSurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The cloth-labels purchase on the label board: locked until the store reports it bought. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    private LabelboxActivity a;

    /**
     * Asks the adapter for a fresh row view for the position instead of the on-screen child, so
     * the check works whether or not that row is scrolled into view. The result is true when that
     * row's lock icon is visible.
     */
    private boolean locked(int position) {
        HorizontalListView list = (HorizontalListView) a.findViewById(R.id.horizontal_list_view);
        return list.getAdapter().getView(position, null, list).findViewById(R.id.lock)
                .getVisibility() == View.VISIBLE;
    }

    /** Taps the Fabric template, the last cloth label, and returns the selected template. */
    private LabelTemplate tapFabric() {
        HorizontalListView list = (HorizontalListView) a.findViewById(R.id.horizontal_list_view);
        // Position and id are both 14, the last of the 15 templates. While the template is locked,
        // the tap opens the buy dialog and leaves the board's selection unchanged, which is null
        // on a fresh activity.
        list.performItemClick(null, 14, 14);
        shadowOf(Looper.getMainLooper()).idle();
        return ((LabelBoardSurfaceView) a.findViewById(R.id.imageView))
                .getSelectedLabelTemplate();
    }

    private String buy() {
        // Presses Buy on the most recent dialog and returns the message of the alert that the
        // press leads to.
        ShadowDialog.getLatestDialog().findViewById(R.id.buy).performClick();
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void clothLabelsUnlockOnlyOnAReportedPurchase() {
        // A fresh activity has no template selected yet, so a tap on the locked Fabric template
        // yields null.
        a = Robolectric.buildActivity(LabelboxActivity.class).setup().get();
        assertNull(tapFabric());
        // With no store package installed, pressing Buy reports that the market is not installed.
        assertEquals(a.getString(R.string.market_not_installed_message), buy());

        // Once a store package is present, the same tap-and-buy path gets further and reports that
        // billing is not supported.
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        store.versionCode = 4002304;
        shadowOf(a.getPackageManager()).installPackage(store);
        assertNull(tapFabric());
        assertEquals(a.getString(R.string.billing_not_supported_message), buy());

        // A user-cancelled request, a CANCELED state for cloth_labels and a PURCHASED state for a
        // different product must all leave position 14 locked.
        ResponseHandler.responseCodeReceived(new BillingService.RequestPurchase("cloth_labels"),
                Consts.ResponseCode.RESULT_USER_CANCELED);
        ResponseHandler.purchaseResponse(Consts.PurchaseState.CANCELED, "cloth_labels", 0, null);
        ResponseHandler.purchaseResponse(Consts.PurchaseState.PURCHASED, "other_item", 0, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(locked(14));
        assertNull(tapFabric());

        // Only a PURCHASED state for cloth_labels itself removes the lock, after which a tap
        // selects Fabric.
        ResponseHandler.purchaseResponse(Consts.PurchaseState.PURCHASED, "cloth_labels", 0, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(locked(14));
        assertEquals("Fabric", tapFabric().getName());
    }
}
