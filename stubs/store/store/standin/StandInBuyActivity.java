/*
 * Stand-in for the store's buy screen, not the store: no payment is ever taken, so it ends at once
 * as a purchase the user cancelled.
 */
package store.standin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class StandInBuyActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// No purchase data is returned, unlike a paid store purchase.
		setResult(RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
		finish();
	}
}
