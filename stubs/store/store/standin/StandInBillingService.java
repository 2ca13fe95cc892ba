/*
 * Stand-in for the store app's in-app billing service, not the store: it knows a few SKUs, owns
 * no purchase, and its buy flow (StandInBuyActivity) ends without payment. Only a test's own call
 * to ownForTest marks an item owned.
 */
package store.standin;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class StandInBillingService extends Service {
	/** SKU to its title and price, as the store lists them. */
	static final Map<String, String[]> SKUS = new LinkedHashMap<>();
	/** SKU to purchase token, for the items owned. */
	static final Map<String, String> OWNED = new LinkedHashMap<>();
	/** The intent behind the last buy PendingIntent handed out. */
	static Intent lastBuyIntent;

	static {
		SKUS.put("gems_100", new String[] {"100 gems", "10000"});
		SKUS.put("gems_500", new String[] {"500 gems", "40000"});
		SKUS.put("no_ads", new String[] {"No ads", "25000"});
	}

	/** For tests only: marks [sku] owned, as a payment the stand-in never takes would. */
	public static void ownForTest(String sku) {
		OWNED.put(sku, "token-" + sku);
	}

	public static void reset() {
		OWNED.clear();
		lastBuyIntent = null;
	}

	private static boolean knownType(String type) {
		return "inapp".equals(type) || "subs".equals(type);
	}

	private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {
		@Override
		public int isBillingSupported(int apiVersion, String packageName, String type) {
			return apiVersion >= 3 && knownType(type) ? 0 : 3;
		}

		@Override
		public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
			Bundle result = new Bundle();
			ArrayList<String> requested = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
			if (apiVersion < 3 || !knownType(type) || requested == null) {
				result.putInt("RESPONSE_CODE", 5);
				return result;
			}
			ArrayList<String> details = new ArrayList<>();
			for (String sku : requested) {
				String[] item = SKUS.get(sku);
				if (item != null) {
					details.add(String.format("{\"productId\":\"%s\",\"type\":\"%s\",\"title\":\"%s\",\"price\":\"%s\"}", sku, type, item[0], item[1]));
				}
			}
			result.putInt("RESPONSE_CODE", 0);
			result.putStringArrayList("DETAILS_LIST", details);
			return result;
		}

		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
			Bundle result = new Bundle();
			int code = !SKUS.containsKey(sku) ? 4 : OWNED.containsKey(sku) ? 7 : 0;
			result.putInt("RESPONSE_CODE", code);
			if (code == 0) {
				lastBuyIntent = new Intent(StandInBillingService.this, StandInBuyActivity.class)
						.putExtra("sku", sku).putExtra("developerPayload", developerPayload);
				result.putParcelable("BUY_INTENT", PendingIntent.getActivity(StandInBillingService.this, 0, lastBuyIntent,
						PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
			}
			return result;
		}

		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
			Bundle result = new Bundle();
			ArrayList<String> items = new ArrayList<>();
			ArrayList<String> data = new ArrayList<>();
			ArrayList<String> signatures = new ArrayList<>();
			// Type and continuation token are ignored, so every owned item comes back in one page,
			// unlike the store, which lists only purchases of the asked type.
			for (Map.Entry<String, String> owned : OWNED.entrySet()) {
				items.add(owned.getKey());
				data.add(String.format("{\"packageName\":\"%s\",\"productId\":\"%s\",\"purchaseToken\":\"%s\"}", packageName, owned.getKey(), owned.getValue()));
				// Signatures are empty, unlike the store, which signs each purchase data string.
				signatures.add("");
			}
			result.putInt("RESPONSE_CODE", 0);
			result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
			result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
			result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
			result.putString("INAPP_CONTINUATION_TOKEN", null);
			return result;
		}

		@Override
		public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
			return OWNED.values().remove(purchaseToken) ? 0 : 8;
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
}
