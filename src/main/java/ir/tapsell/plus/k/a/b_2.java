/*
 * Registers the AdColony network and builds its adapters for each ad format. Request and show
 * checks pass j_2.b the AdColony class name, and return false when it returns false. Each zone
 * setup method first calls the superclass, then reads the app options from c().a() and stores them
 * in e. It then pairs the zone id with a new interstitial (c_2), rewarded (d_2) or banner (e_2)
 * adapter that shares those options.
 */
package ir.tapsell.plus.k.a;

import android.app.Activity;

import com.adcolony.sdk.AdColonyAppOptions;

import ir.tapsell.plus.j_2;
import ir.tapsell.plus.model.AdNetworkEnum;
import ir.tapsell.plus.model.request.AdRequestParameters;
import ir.tapsell.plus.model.show.ShowParameter;

public class b_2 extends ir.tapsell.plus.k.e.a_2 {

    /**
     * Options from the most recent zone setup; each of d, g and h overwrites this field.
     */
    AdColonyAppOptions e;

    /**
     * Tags these adapters with AD_COLONY before any zone is set up.
     */
    public b_2() {
        a(AdNetworkEnum.AD_COLONY);
    }

    @Override
    public boolean a(Activity activity, AdRequestParameters adRequestParameters, ir.tapsell.plus.k.e.e_2 errorListener) {
        if (!j_2.b("com.adcolony.sdk.AdColony")) {
            ir.tapsell.plus.e_2.a("AdColonyImp", "adcolony imp error");
            return false;
        }
        return true;
    }

    @Override
    public boolean a(Activity activity, ShowParameter showParameter) {
        if (!j_2.b("com.adcolony.sdk.AdColony")) {
            ir.tapsell.plus.e_2.a("AdColonyImp", "adcolony imp error");
            // A show failure also passes the activity, the message and PLUS_SHOW_ERROR to o.b_2.a,
            // which the request check does not do.
            ir.tapsell.plus.o.b_2.a(activity, "adcolony imp error", "PLUS_SHOW_ERROR");
            return false;
        }
        return true;
    }

    @Override
    public void d(String zoneId) {
        super.d(zoneId);
        // c().a() must return an AdColonyAppOptions, or the cast throws ClassCastException.
        e = ((AdColonyAppOptions) c().a());
        a(zoneId, new c_2(e));
    }

    @Override
    public void g(String zoneId) {
        super.g(zoneId);
        e = ((AdColonyAppOptions) c().a());
        a(zoneId, new d_2(e));
    }

    @Override
    public void h(String zoneId) {
        super.h(zoneId);
        e = ((AdColonyAppOptions) c().a());
        a(zoneId, new e_2(e));
    }

}
