/*
 * Connects a Unity game to an in-app billing service over Android's ServiceConnection. It wraps
 * the service's version 3 calls and hands results back as numeric response codes or JSON strings
 * built by hand. One shared instance must first bind through BindService, and every API call
 * returns the service-unavailable code until onServiceConnected stores the binder. A purchase
 * starts in StartPurchase, and its result comes back through onActivityResult, which leaves a JSON
 * record in mCurrentPurchase for the caller to read and clear. Init must set the RSA public key
 * before VerifyPurchase can succeed, and saveState/loadState carry the pending purchase and
 * request code across activity recreation.
 */
package com.dalmelin.plugins.cafebazaar;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.unity3d.player.MyUnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class IabBridge implements PreferenceManager.OnActivityResultListener, ServiceConnection {

	/**
	 * Only LogDebug checks this flag; errors and warnings are logged regardless.
	 */
	public static boolean DEBUG = true;

	private final static String debugTag = "IabBridge";
	/**
	 * Falls back to the platform default charset if the UTF-8 lookup throws, so the class still
	 * loads.
	 */
	private static final Charset UTF_8 = getUTF8();

	// Billing response codes
	private static final int BILLING_RESPONSE_RESULT_OK = 0;
	private static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	private static final int BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE = 2;
	private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	private static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
	private static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
	private static final int BILLING_RESPONSE_RESULT_ERROR = 6;
	private static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
	private static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
	/**
	 * Local code, not sent by the service: used when a response code is missing from a result or a
	 * remote call fails.
	 */
	private static final int BILLING_RESPONSE_RESULT_FATAL = -1;

	// Keys for the responses from InAppBillingService
	private static final String RESPONSE_CODE = "RESPONSE_CODE";
	private static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
	private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
	private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	private static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";

	public static final String ITEM_TYPE_INAPP = "inapp";
	public static final String ITEM_TYPE_SUBS = "subs";
	public static final String SKU = "sku";
	public static final String PAYLOAD = "developerPayload";

	/**
	 * Written from the service connection callbacks and read through isServiceConnected; volatile
	 * makes each write visible to other threads.
	 */
	private volatile boolean mServiceConnected;
	/**
	 * Created lazily by getInstance and shared by every caller; it is also the ServiceConnection
	 * and result listener passed to Android.
	 */
	private static IabBridge instance;
	private IInAppBillingService mService;
	/**
	 * Request code of the last purchase launch. The four-argument LaunchPurchaseFlow reuses it
	 * when it is positive, and it is saved across recreation.
	 */
	private int mRequestCode;
	/**
	 * JSON record of the last purchase result, or null when none is waiting to be read.
	 */
	private volatile String mCurrentPurchase;
	private static final int PURCHASE_REQUEST_CODE = 10020;
	private static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";
	private static final String GET_SKU_DETAILS_ITEM_TYPE_LIST = "ITEM_TYPE_LIST";
	private static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
	private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	private static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

	private PublicKey publicKey;
	/**
	 * Tasks given to execute run one at a time, in submission order, on a single background
	 * thread.
	 */
	private ExecutorService exec = Executors.newSingleThreadExecutor();

	private static Charset getUTF8() {
		Charset utf8;
		try {
			utf8 = Charset.forName("UTF-8");
		} catch (Exception e) {
			utf8 = Charset.defaultCharset();
		}
		return utf8;
	}

	private static void LogDebug(String msg) {
		if (DEBUG)
			Log.d(debugTag, msg);
	}

	private static void LogError(String msg) {
		Log.e(debugTag, "In-app billing error: " + msg);
	}

	private static void LogWarn(String msg) {
		Log.w(debugTag, "In-app billing warning: " + msg);
	}

	private IabBridge() {
	}

	public static IabBridge getInstance() {
		if (instance == null) {
			instance = new IabBridge();
		}
		return instance;
	}

	/**
	 * Expects the base64 of an X.509-encoded RSA public key. Returns false if decoding, factory
	 * creation or key parsing fails, and publicKey keeps its previous value in that case.
	 */
	public boolean Init(String base64Key) {

		boolean success = true;

		// decode public key from base64 string
		byte[] keyBytes = Base64.decode(base64Key, Base64.DEFAULT);
		if (keyBytes == null) {
			success = false;
			LogError("Base64 decoding failed.");
		} else {

			// create key factory
			KeyFactory keyFactory = null;
			try {
				keyFactory = KeyFactory.getInstance("RSA");
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
				LogError(e.getMessage());
				return false;
			}

			// create array and initialize the public key with it
			X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyBytes);
			try {
				publicKey = keyFactory.generatePublic(keySpec);
				success = true;
			} catch (InvalidKeySpecException e) {
				success = false;
				e.printStackTrace();
				LogError(e.getMessage());
			}
		}

		return success;
	}

	public void execute(Runnable task) {
		exec.execute(task);
	}

	/**
	 * Unity's current activity, which can be null; StartPurchase and UnbindService check for that.
	 */
	private Activity getActivity() {
		return UnityPlayer.currentActivity;
	}

	public boolean isServiceConnected() {
		return mServiceConnected;
	}

	/**
	 * Shares the instance lock with the write in onActivityResult, so a reader gets either the old
	 * record or the whole new one.
	 */
	public synchronized String getCurrentPurchase() {
		return mCurrentPurchase;
	}

	public synchronized void clearCurrentPurchase() {
		mCurrentPurchase = null;
	}

	// //////////////////////////Billing Service Methods////////////////////////////////

	public int BindService() {

		LogDebug("Binding to CafeBazaar Service");
		Intent serviceIntent = new Intent("ir.cafebazaar.pardakht.InAppBillingService.BIND");
		serviceIntent.setPackage("com.farsitel.bazaar");

		Context context = getActivity();
		// Resolving the intent first avoids a bind attempt when the store package providing the
		// service is not installed.
		List<ResolveInfo> intentServices = context.getPackageManager().queryIntentServices(serviceIntent, 0);
		if (intentServices == null || intentServices.isEmpty()) {
			LogError("CafeBazaar Service is not available");
			return -1;
		}

		try {
			context.bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);
			LogDebug("Bazaar service binding...");
		} catch (SecurityException e) {
			Log.e(debugTag, "Can not bind to bazaar Service, Not Permitted", e);
			return BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE;
		} catch (Exception e) {
			Log.e(debugTag, "Can not bind to bazaar Service", e);
			return BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
		}

		return 0;
	}

	public void UnbindService() {
		LogDebug("Unbinding from Service.");
		Context context = getActivity();
		if (context != null) {
			context.unbindService(this);
		}

		// Android does not call onServiceDisconnected for a deliberate unbind, so the state is
		// cleared here.
		mServiceConnected = false;
		mService = null;
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		LogDebug("Bazaar Billing Service disconnected.");
		mService = null;
		mServiceConnected = false;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		LogDebug("Bazaar Billing Service connected.");
		mService = IInAppBillingService.Stub.asInterface(service);
		mServiceConnected = true;
	}

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != PURCHASE_REQUEST_CODE) {
			return false;
		}

		int responseCode = BILLING_RESPONSE_RESULT_OK;
		String purchaseData = "";
		String dataSignature = "";

		// Three cases. RESULT_OK keeps the service's code, or -1 if it is absent. Any other
		// non-cancel result maps an absent code to 5. A cancel gives code 1 with empty data and
		// signature, recorded as {"ResponseCode":1,"Signature":"","Data":""}.
		if (resultCode == Activity.RESULT_OK) {

			// Get purchase information from intent
			responseCode = data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_FATAL);
			purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
			dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);

		} else if (resultCode != Activity.RESULT_CANCELED) {

			// resultCode is neither ok nor cancel
			responseCode = data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_FATAL);
			purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
			dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);

			// a missing response code counts as a developer error
			if (responseCode == BILLING_RESPONSE_RESULT_FATAL) {
				responseCode = BILLING_RESPONSE_RESULT_DEVELOPER_ERROR;
			}
		} else {

			// the purchase was canceled
			responseCode = BILLING_RESPONSE_RESULT_USER_CANCELED;
		}

		synchronized (this) {

			// Store purchase details with provided response code
			mCurrentPurchase = String.format(Locale.US,
					"{\"ResponseCode\":%d,\"Signature\":\"%s\",\"Data\":\"%s\"}",
					responseCode,
					dataSignature,
					(purchaseData == null) ? null : Base64.encodeToString(purchaseData.getBytes(UTF_8), Base64.NO_WRAP));
		}

		return true;
	}

	// //////////////////////////////API functions
	// ////////////////////////////////////////

	public int IsBillingSupported(String itemType) {
		if (mService == null) {
			return BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE;
		}

		int apiVersion = 3;
		Context context = getActivity();
		String packageName = context.getPackageName();

		try {
			LogDebug("Checking for in-app billing " + apiVersion + " support.");
			// check for in-app billing v3 support
			int response = mService.isBillingSupported(apiVersion, packageName, itemType);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				return response;
			} else {
				return BILLING_RESPONSE_RESULT_OK;
			}
		} catch (RemoteException e) {
			e.printStackTrace();
			LogError(e.getMessage());
			return BILLING_RESPONSE_RESULT_FATAL;
		}
	}

	/**
	 * Builds a "key":value fragment, not a full object, for callers to splice in. For example, a
	 * list [a,b] with quote=true gives "key":["a","b"]. A null bundle or missing list gives
	 * "key":null, and base64Encode encodes each element before quoting.
	 */
	private String JsonStringArrayToString(Bundle b, String key, boolean quote, boolean base64Encode) {
		String str = String.format(Locale.US, "\"%s\":", key);
		ArrayList<String> list = b == null ? null : b.getStringArrayList(key);
		if (list == null) {
			str += "null";
		} else {
			str += "[";
			for (int i = 0; i < list.size(); i++) {
				if (quote)
					str += "\"";
				str += base64Encode ? Base64.encodeToString(list.get(i).getBytes(UTF_8), Base64.NO_WRAP) : list.get(i);
				if (quote)
					str += "\"";
				if (i < list.size() - 1)
					str += ",";
			}
			str += "]";
		}
		return str;
	}

	public String GetSkuDetails(String[] skus) {
		return GetSkuDetails(ITEM_TYPE_INAPP, skus);
	}

	/**
	 * On success returns {"RESPONSE_CODE":0,"DETAILS_LIST":[...]}, with the details list added
	 * only for code 0. The not-bound and RemoteException paths return just the fragment
	 * "RESPONSE_CODE":n.
	 */
	public String GetSkuDetails(String itemType, String[] skus) {
		if (mService == null) {
			return String.format(Locale.US, "\"%s\":%d", RESPONSE_CODE, BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE);
		}

		Bundle querySkus = new Bundle();
		// putStringArrayList takes an ArrayList, so the fixed-size list from Arrays.asList is
		// copied into one.
		querySkus.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, new ArrayList<String>(Arrays.asList(skus)));
		Context context = getActivity();
		int apiVersion = 3;
		String pkgName = context.getPackageName();
		String responseJson = "";

		try {
			Bundle skuDetails = mService.getSkuDetails(apiVersion, pkgName, itemType, querySkus);
			responseJson += "{";
			int response = skuDetails.getInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_FATAL);
			responseJson += String.format(Locale.US, "\"%s\":%d", RESPONSE_CODE, response);
			if (response == BILLING_RESPONSE_RESULT_OK) {
				// quote is false because each details entry is inserted into the array exactly as
				// the service returned it.
				responseJson += String.format(Locale.US, ",%s", JsonStringArrayToString(skuDetails, RESPONSE_GET_SKU_DETAILS_LIST, false, false));
			}
			responseJson += "}";
		} catch (RemoteException e) {
			e.printStackTrace();
			LogError(e.getMessage());
			responseJson = String.format(Locale.US, "\"%s\":%d", RESPONSE_CODE, BILLING_RESPONSE_RESULT_FATAL);
		}

		return responseJson;
	}

	public String GetPurchases(String continuationToken) {
		return GetPurchases(ITEM_TYPE_INAPP, continuationToken);
	}

	/**
	 * Pages through owned items: pass null for the first page, then the INAPP_CONTINUATION_TOKEN
	 * from the previous reply; a null token in the reply means no further page. The item, data and
	 * signature lists keep the service's index order. Only the data entries are base64-encoded.
	 */
	public String GetPurchases(String itemType, String continuationToken) {
		if (mService == null) {
			return String.format(Locale.US, "\"%s\":%d", RESPONSE_CODE, BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE);
		}

		Context context = getActivity();
		int apiVersion = 3;
		String pckName = context.getPackageName();
		String response = "";

		try {
			Bundle ownedItems = mService.getPurchases(apiVersion, pckName, itemType, continuationToken);
			response += "{";
			int responseCode = ownedItems.getInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_FATAL);
			response += String.format(Locale.US, "\"%s\":%d", RESPONSE_CODE, responseCode);
			if (responseCode == BILLING_RESPONSE_RESULT_OK) {
				response += String.format(Locale.US, ",%s", JsonStringArrayToString(ownedItems, RESPONSE_INAPP_ITEM_LIST, true, false));
				response += String.format(Locale.US, ",%s", JsonStringArrayToString(ownedItems, RESPONSE_INAPP_PURCHASE_DATA_LIST, true, true));
				response += String.format(Locale.US, ",%s", JsonStringArrayToString(ownedItems, RESPONSE_INAPP_SIGNATURE_LIST, true, false));
				String continuation = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
				// The token is quoted when present and written as a bare null otherwise.
				response += String.format(Locale.US, ",\"%s\":%s", INAPP_CONTINUATION_TOKEN, continuation == null ? "null" : String.format("\"%s\"", continuation));
			}
			response += "}";
		} catch (RemoteException e) {
			e.printStackTrace();
			LogError(e.getMessage());
			response = String.format(Locale.US, "\"%s\":%d", RESPONSE_CODE, BILLING_RESPONSE_RESULT_FATAL);
		}

		return response;
	}

	/**
	 * Returns the service's consume code, 2 when not bound or -1 when the remote call throws. It
	 * is synchronized on the same lock as the purchase-record methods.
	 */
	public synchronized int ConsumePurchase(String purchaseToken) {
		Context context = getActivity();
		String packageName = context.getPackageName();

		if (mService == null) {
			return BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE;
		}

		int apiVersion = 3;
		int response = BILLING_RESPONSE_RESULT_FATAL;

		try {
			response = mService.consumePurchase(apiVersion, packageName, purchaseToken);
		} catch (RemoteException e) {
			e.printStackTrace();
			LogError(e.getMessage());
			response = BILLING_RESPONSE_RESULT_FATAL;
		}

		return response;
	}

	public int StartPurchase(String sku, boolean inApp, String payload) {
		return StartPurchase(sku, inApp, payload, PURCHASE_REQUEST_CODE);
	}

	/**
	 * Returns -1 with no activity and 2 when not bound. From MyUnityPlayerActivity it launches the
	 * buy intent directly. From any other activity it starts PurchaseForwarderActivity, and the
	 * inApp flag travels under the key "inapp". A 0 means the flow was started, not that anything
	 * was bought.
	 */
	public int StartPurchase(String sku, boolean inApp, String payload, int requestCode) {
		Activity activity = getActivity();
		if (activity == null) {
			LogError("Can not access activity");
			return BILLING_RESPONSE_RESULT_FATAL;
		}

		if (mService == null) {
			return BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE;
		}

		if (activity instanceof MyUnityPlayerActivity) {
			return LaunchPurchaseFlow(activity, sku, inApp, payload, requestCode);
		}

		Intent purchaseForwarder = new Intent(activity, PurchaseForwarderActivity.class);
		purchaseForwarder.putExtra(SKU, sku);
		purchaseForwarder.putExtra(PAYLOAD, payload);
		purchaseForwarder.putExtra(ITEM_TYPE_INAPP, inApp);
		// Stored so that a later LaunchPurchaseFlow call without a request code uses the same one.
		mRequestCode = requestCode;
		activity.startActivityForResult(purchaseForwarder, requestCode);

		return BILLING_RESPONSE_RESULT_OK;
	}

	/**
	 * Picks the stored code when it is positive, otherwise the default. After StartPurchase(...,
	 * 5) this uses 5; on a fresh instance, where the field is 0, it uses 10020.
	 */
	public int LaunchPurchaseFlow(Activity mActivity, String sku, boolean inApp, String payload) {
		return LaunchPurchaseFlow(mActivity, sku, inApp, payload, mRequestCode > 0 ? mRequestCode : PURCHASE_REQUEST_CODE);
	}

	/**
	 * Asks the service for a buy intent of type "inapp" or "subs" and starts it for a result on
	 * the given activity. Returns 6 on RemoteException or a missing intent, -1 if sending fails,
	 * or the service's own non-zero code.
	 */
	public int LaunchPurchaseFlow(Activity mActivity, String sku, boolean inApp, String payload, int requestCode) {
		Bundle buyResponse;
		String pkgName = mActivity.getPackageName();
		if (mService == null) {
			return BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE;
		}

		try {
			buyResponse = mService.getBuyIntent(3, pkgName, sku, inApp ? ITEM_TYPE_INAPP : ITEM_TYPE_SUBS, payload);
		} catch (RemoteException e) {
			Log.e(debugTag, "RemoteException while launching purchase flow for sku " + sku, e);
			e.printStackTrace();
			return BILLING_RESPONSE_RESULT_ERROR;
		}

		// Bundle.getInt returns 0 when the key is absent, so a reply without a code is treated as
		// OK and then depends on the intent check below.
		int response = buyResponse.getInt(RESPONSE_CODE);
		if (response != BILLING_RESPONSE_RESULT_OK) {

			LogError("Unable to buy item, Error response: " + String.valueOf(response));

		} else {

			PendingIntent pendingIntent = buyResponse.getParcelable(RESPONSE_BUY_INTENT);
			if (pendingIntent == null) {

				LogError("pending intent is null");
				response = BILLING_RESPONSE_RESULT_ERROR;

			} else {

				// Set before launching so the stored code matches the request whose result arrives
				// later.
				mRequestCode = requestCode;
				LogDebug("Launching buy intent for " + sku + ". Request code: " + mRequestCode);

				try {
					// An empty fill-in Intent with zero flag masks and flags starts the pending
					// intent as the service built it.
					mActivity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
					response = BILLING_RESPONSE_RESULT_OK;
				} catch (IntentSender.SendIntentException e) {
					e.printStackTrace();
					Log.e(debugTag, "SendIntentException while launching purchase flow for sku " + sku, e);
					response = BILLING_RESPONSE_RESULT_FATAL;
				}
			}
		}

		return response;

	}

	/**
	 * Checks a SHA1withRSA signature over the bytes of signedData using the key set by Init, with
	 * the signature given in base64. Any setup or verification exception logs the error and
	 * returns false; true comes only from a successful verify.
	 */
	public boolean VerifyPurchase(String signedData, String signatureStr) {

		boolean result = false;

		// generate signature from data string with public key
		Signature signature = null;
		try {
			signature = Signature.getInstance("SHA1withRSA");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			LogError(e.getMessage());
			return result;
		}

		try {
			signature.initVerify(publicKey);
		} catch (InvalidKeyException e) {
			e.printStackTrace();
			LogError(e.getMessage());
			return result;
		}

		try {
			signature.update(signedData.getBytes());
		} catch (SignatureException e) {
			e.printStackTrace();
			LogError(e.getMessage());
			return result;
		}

		// decode string signature to byte array and verify signature
		try {
			if (!signature.verify(Base64.decode(signatureStr, Base64.DEFAULT))) {
				LogError("Signature verification failed.");
			} else {
				result = true;
			}
		} catch (SignatureException e) {
			e.printStackTrace();
			LogError(e.getMessage());
			result = false;
		}

		return result;
	}

	/**
	 * Stores the pending purchase only when one exists, while the request code is always written.
	 */
	public void saveState(Bundle outState) {
		if (mCurrentPurchase != null) {
			outState.putString("IABB_CP", mCurrentPurchase);
		}

		outState.putInt("IABB_RC", mRequestCode);
	}

	public void loadState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// A bundle without IABB_CP sets the field to null, dropping any record held before
			// restoration; a null bundle leaves both fields unchanged.
			mCurrentPurchase = savedInstanceState.getString("IABB_CP");
			mRequestCode = savedInstanceState.getInt("IABB_RC", 0);
		}
	}
}
