/*
 * Tests IabBridge against StandInStore under Robolectric, one behaviour per test. The bridge comes
 * from getInstance, so each test starts with clearCurrentPurchase and ends with UnbindService.
 * That keeps one test's purchase result or connection from carrying into the next. bind installs
 * the store and idles the main looper, so the connection exists before a test queries it. The
 * purchase tests check the exact JSON that each path of a buy flow leaves in currentPurchase,
 * including the forwarder path and recreation of the activity.
 */
package com.dalmelin.plugins.cafebazaar

import android.app.Activity
import android.os.Bundle
import android.os.Looper
import android.preference.PreferenceManager
import android.util.Base64
import com.unity3d.player.MyUnityPlayerActivity
import com.unity3d.player.UnityPlayer
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import store.standin.StandInBillingService
import store.standin.StandInStore

@RunWith(RobolectricTestRunner::class)
class IabBridgeTest {
    private val bridge = IabBridge.getInstance()
    private val controller = Robolectric.buildActivity(MyUnityPlayerActivity::class.java).setup()
    /**
     * The JSON that a buy flow finished without paying leaves in currentPurchase; several tests
     * compare it character for character.
     */
    private val cancelled = """{"ResponseCode":1,"Signature":"","Data":""}"""

    private fun bind() {
        StandInStore.install(RuntimeEnvironment.getApplication())
        assertEquals(0, bridge.BindService())
        // The service connection is reported through the main looper, so the looper is idled
        // before isServiceConnected is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(bridge.isServiceConnected)
    }

    @Before
    fun clearPurchase() = bridge.clearCurrentPurchase()

    @After
    fun unbind() = bridge.UnbindService()

    @Test
    fun initTakesOnlyAnRsaPublicKeyAndVerifiesWithIt() {
        // 1024-bit keys keep key generation quick; Init accepts them as well as the 2048-bit key
        // the example uses.
        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(1024) }.genKeyPair()
        // Bytes that are not an encoded key make Init return false.
        assertFalse(bridge.Init(Base64.encodeToString("no key at all".toByteArray(), Base64.NO_WRAP)))
        assertTrue(bridge.Init(Base64.encodeToString(keys.public.encoded, Base64.NO_WRAP)))
        val data = """{"productId":"gems_100","purchaseToken":"t1"}"""
        // Signs with SHA1withRSA, the scheme these assertions need VerifyPurchase to check.
        fun sign(key: java.security.PrivateKey, text: String) = Signature.getInstance("SHA1withRSA")
            .apply { initSign(key); update(text.toByteArray()) }.sign().let { Base64.encodeToString(it, Base64.NO_WRAP) }
        assertTrue(bridge.VerifyPurchase(data, sign(keys.private, data)))
        // Data changed after signing must fail, and so must a signature made with another key pair
        // below.
        assertFalse(bridge.VerifyPurchase(data.replace("t1", "t2"), sign(keys.private, data)))
        val other = KeyPairGenerator.getInstance("RSA").apply { initialize(1024) }.genKeyPair()
        assertFalse(bridge.VerifyPurchase(data, sign(other.private, data)))
    }

    @Test
    fun storeQueriesGoThroughTheBoundService() {
        // Called before StandInStore is installed, BindService returns -1; bind then expects 0.
        assertEquals(-1, bridge.BindService())
        bind()
        assertEquals(0, bridge.IsBillingSupported(IabBridge.ITEM_TYPE_INAPP))
        // An item type other than ITEM_TYPE_INAPP is refused with 3.
        assertEquals(3, bridge.IsBillingSupported("points"))
        // The unknown sku is left out of DETAILS_LIST rather than reported as an error.
        assertEquals(
            """{"RESPONSE_CODE":0,"DETAILS_LIST":[{"productId":"gems_100","type":"inapp","title":"100 gems","price":"10000"}]}""",
            bridge.GetSkuDetails(arrayOf("gems_100", "unknown")))
        // With no continuation token passed and nothing owned, the three lists are empty and the
        // token is null.
        assertEquals(
            """{"RESPONSE_CODE":0,"INAPP_PURCHASE_ITEM_LIST":[],"INAPP_PURCHASE_DATA_LIST":[],"INAPP_DATA_SIGNATURE_LIST":[],"INAPP_CONTINUATION_TOKEN":null}""",
            bridge.GetPurchases(null))
        bridge.UnbindService()
        assertFalse(bridge.isServiceConnected)
        // After unbinding, queries answer 2, and GetPurchases returns only the code fragment, not
        // a whole JSON object.
        assertEquals(2, bridge.IsBillingSupported(IabBridge.ITEM_TYPE_INAPP))
        assertEquals(""""RESPONSE_CODE":2""", bridge.GetPurchases(null))
    }

    @Test
    fun purchaseFromTheUnityActivityEndsUnpaid() {
        bind()
        // An unknown sku makes StartPurchase return 4, while a known one returns 0.
        assertEquals(4, bridge.StartPurchase("unknown", true, "p"))
        assertEquals(0, bridge.StartPurchase("gems_100", true, "payload-1"))
        // finishBuyFlow delivers the flow's result to the given activity; from
        // MyUnityPlayerActivity it reaches the bridge with no forwarder in between.
        assertTrue(StandInStore.finishBuyFlow(controller.get()))
        assertEquals(cancelled, bridge.currentPurchase)
        bridge.clearCurrentPurchase()
        assertNull(bridge.currentPurchase)
    }

    @Test
    fun purchaseFromAnotherActivityGoesThroughTheForwarder() {
        bind()
        val other = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Making another activity the current one sends StartPurchase through
        // PurchaseForwarderActivity.
        UnityPlayer.currentActivity = other
        assertEquals(0, bridge.StartPurchase("gems_500", true, "payload-2"))
        // The forwarder is started for a result from the current activity and carries the sku in
        // its intent.
        val started = shadowOf(other).nextStartedActivityForResult
        assertEquals(PurchaseForwarderActivity::class.java.name, started.intent.component!!.className)
        assertEquals("gems_500", started.intent.getStringExtra(IabBridge.SKU))
        // Creating the forwarder from that intent launches the buy flow from within it.
        val forwarder = Robolectric.buildActivity(PurchaseForwarderActivity::class.java, started.intent).setup().get()
        assertTrue(StandInStore.finishBuyFlow(forwarder))
        assertEquals(cancelled, bridge.currentPurchase)
        // The forwarder finishes itself once it has passed the result on.
        assertTrue(forwarder.isFinishing)

        // A refused item starts no buy flow: the forwarder hands the store's code on itself.
        StandInBillingService.ownForTest("no_ads")
        // StartPurchase still returns 0 because the refusal happens later, inside the forwarder.
        assertEquals(0, bridge.StartPurchase("no_ads", true, "p"))
        val refused = Robolectric.buildActivity(PurchaseForwarderActivity::class.java, shadowOf(other).nextStartedActivityForResult.intent).setup().get()
        // The refusal reaches currentPurchase through the result the forwarder hands on itself.
        assertTrue(bridge.currentPurchase!!.startsWith("""{"ResponseCode":7,"""))
        assertTrue(refused.isFinishing)
    }

    @Test
    fun ownedItemIsListedAndConsumedOnce() {
        bind()
        StandInBillingService.ownForTest("no_ads")
        assertTrue(bridge.GetPurchases(null).contains(""""INAPP_PURCHASE_ITEM_LIST":["no_ads"]"""))
        // Buying an owned item from the Unity activity returns 7 at once.
        assertEquals(7, bridge.StartPurchase("no_ads", true, "p"))
        assertEquals(0, bridge.ConsumePurchase("token-no_ads"))
        // A second consume of the same token returns 8, so an item is consumed only once.
        assertEquals(8, bridge.ConsumePurchase("token-no_ads"))
    }

    @Test
    fun purchaseResultSurvivesRecreation() {
        bind()
        bridge.StartPurchase("gems_100", true, "p")
        StandInStore.finishBuyFlow(controller.get())
        val saved = Bundle()
        // The result that finishBuyFlow left in the bridge is saved with the activity's state.
        controller.saveInstanceState(saved)
        // Clearing it first shows that the value found afterwards comes from the bundle, not from
        // the bridge's old state.
        bridge.clearCurrentPurchase()
        // Creating a new activity from the saved bundle puts the result back into currentPurchase.
        Robolectric.buildActivity(MyUnityPlayerActivity::class.java).create(saved)
        assertEquals(cancelled, bridge.currentPurchase)
    }

    @Test
    fun otherResultsGoToTheActivitysListeners() {
        val codes = mutableListOf<Int>()
        // The listener records every request code it receives and claims each result.
        controller.get().addActivityResultListener(PreferenceManager.OnActivityResultListener { requestCode, _, _ -> codes += requestCode; true })
        shadowOf(controller.get()).callOnActivityResult(42, Activity.RESULT_OK, null)
        // IabBridge takes this request code, so it never reaches the listener, and a cancelled
        // result becomes the unpaid JSON.
        shadowOf(controller.get()).callOnActivityResult(10020, Activity.RESULT_CANCELED, null)
        assertEquals(listOf(42), codes)
        assertEquals(cancelled, bridge.currentPurchase)
    }

    @Test
    fun executeRunsTasksInTheBackground() {
        val ran = CountDownLatch(1)
        // Written on the worker thread and read after the latch, whose await makes the write
        // visible here.
        var onMain = true
        // execute must run the block off the main looper; the latch waits up to five seconds for
        // it.
        bridge.execute { onMain = Looper.myLooper() == Looper.getMainLooper(); ran.countDown() }
        assertTrue(ran.await(5, TimeUnit.SECONDS))
        assertFalse(onMain)
    }
}
