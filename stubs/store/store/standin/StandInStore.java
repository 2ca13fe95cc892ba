/*
 * The device side of the store stand-in under Robolectric: installs StandInBillingService where
 * the store's bind intent finds it, and runs a buy flow an activity started, handing its result
 * back to that activity as Android would.
 */
package store.standin;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

public final class StandInStore {
	public static final String PACKAGE = "com.farsitel.bazaar";
	public static final String BIND_ACTION = "ir.cafebazaar.pardakht.InAppBillingService.BIND";

	private StandInStore() {
	}

	public static void install(Application application) {
		StandInBillingService.reset();
		Intent bind = new Intent(BIND_ACTION).setPackage(PACKAGE);
		ResolveInfo info = new ResolveInfo();
		info.serviceInfo = new ServiceInfo();
		info.serviceInfo.packageName = PACKAGE;
		info.serviceInfo.name = StandInBillingService.class.getName();
		Shadows.shadowOf(application.getPackageManager()).addResolveInfoForIntent(bind, info);
		ServiceController<StandInBillingService> service = Robolectric.buildService(StandInBillingService.class).create();
		Shadows.shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(PACKAGE, StandInBillingService.class.getName()), service.get().onBind(bind));
	}

	/** Runs the buy screen [activity] last asked for and delivers its result; false when none was asked for. */
	public static boolean finishBuyFlow(Activity activity) {
		ShadowActivity.IntentSenderRequest request = Shadows.shadowOf(activity).getLastIntentSenderRequest();
		if (request == null || StandInBillingService.lastBuyIntent == null) return false;
		// The buy screen is built from the last buy intent handed out, not from the activity's
		// IntentSender request, unlike Android, which launches the sender's own intent.
		Activity buy = Robolectric.buildActivity(StandInBuyActivity.class, StandInBillingService.lastBuyIntent).setup().get();
		ShadowActivity shadow = Shadows.shadowOf(buy);
		Shadows.shadowOf(activity).callOnActivityResult(request.requestCode, shadow.getResultCode(), shadow.getResultIntent());
		StandInBillingService.lastBuyIntent = null;
		return true;
	}
}
