/*
 * Drives IabBridge through one full session from MyUnityPlayerActivity and prints each return
 * value. The store is installed first so that binding finds a service. The connection is reported
 * through the main looper, so the looper is idled before isServiceConnected is read. The queries
 * and StartPurchase depend on that connection. finishBuyFlow then delivers the buy flow's result
 * to the game activity, after which currentPurchase holds it, and UnbindService ends the session.
 */
package example

import android.os.Looper
import android.util.Base64
import com.dalmelin.plugins.cafebazaar.IabBridge
import com.unity3d.player.MyUnityPlayerActivity
import java.security.KeyPairGenerator
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import store.standin.StandInStore

/**
 * The Unity script's part with the billing plug-in: the game runs in MyUnityPlayerActivity on a
 * device with the store stand-in, and the script drives IabBridge and prints each answer.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class UnityBillingHost {
    @org.junit.Test
    fun run() {
        StandInStore.install(RuntimeEnvironment.getApplication())
        val game = Robolectric.buildActivity(MyUnityPlayerActivity::class.java).setup().get()
        val bridge = IabBridge.getInstance()
        // The game's own public key; a throwaway one here.
        val key = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair().public
        // Init takes the public key as the Base64 of its X.509 encoding, without line breaks;
        // IabBridgeTest shows that it returns false for bytes that are not an RSA key.
        println("Init: " + bridge.Init(Base64.encodeToString(key.encoded, Base64.NO_WRAP)))
        println("BindService: " + bridge.BindService())
        shadowOf(Looper.getMainLooper()).idle()
        println("isServiceConnected: " + bridge.isServiceConnected)
        println("IsBillingSupported: " + bridge.IsBillingSupported(IabBridge.ITEM_TYPE_INAPP))
        println("GetSkuDetails: " + bridge.GetSkuDetails(arrayOf("gems_100", "gems_500", "no_ads")))
        println("GetPurchases: " + bridge.GetPurchases(null))
        println("StartPurchase: " + bridge.StartPurchase("gems_100", true, "example-payload"))
        StandInStore.finishBuyFlow(game)
        println("getCurrentPurchase: " + bridge.currentPurchase)
        bridge.UnbindService()
    }
}

/**
 * Uses runOnRobolectric from ExampleMain, so the process exit code follows this test's outcome.
 */
fun main() = runOnRobolectric(UnityBillingHost::class.java)
