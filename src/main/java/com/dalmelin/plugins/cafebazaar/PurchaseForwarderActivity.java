/*
 * Lets the buy flow run from an activity that IabBridge does not own. The forwarder reads the sku,
 * the in-app flag and the payload from its intent and asks IabBridge to launch the flow from
 * itself. It passes whatever result arrives straight back to IabBridge and then closes.
 */
package com.dalmelin.plugins.cafebazaar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Opened by IabBridge.StartPurchase when the current activity is not MyUnityPlayerActivity: it
 * starts the store's buy flow itself, hands the result back to IabBridge, and finishes.
 */
public class PurchaseForwarderActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A recreated forwarder is already waiting for the buy flow it started.
		if (savedInstanceState != null) return;
		Intent intent = getIntent();
		// The forwarder itself is passed as the activity, so the store's result comes back to its
		// own onActivityResult below.
		int response = IabBridge.getInstance().LaunchPurchaseFlow(this,
				intent.getStringExtra(IabBridge.SKU),
				intent.getBooleanExtra(IabBridge.ITEM_TYPE_INAPP, true),
				intent.getStringExtra(IabBridge.PAYLOAD));
		// No buy flow was started, so no result will come back: the store's answer is handed on
		// as one, under the request code that IabBridge takes.
		if (response != 0) {
			IabBridge.getInstance().onActivityResult(10020, RESULT_OK, new Intent().putExtra("RESPONSE_CODE", response));
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		IabBridge.getInstance().onActivityResult(requestCode, resultCode, data);
		// Finishes after any result, whatever its request code.
		finish();
	}
}
