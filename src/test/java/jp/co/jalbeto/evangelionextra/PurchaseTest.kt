/*
 * Each test gets a new MainActivity, its bridge and a LoopbackServer that answers status 0 with an
 * expiry time. Results reach the page as a notificationSubscriptionNews(...) call evaluated in the
 * front WebView, and a confirmed expiry is stored as purchase_expired_time. A false result is
 * forced by closing the server or by a purchase that still needs acknowledging.
 */
package jp.co.jalbeto.evangelionextra

import android.content.Context
import android.content.Intent
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.github.kittinunf.fuel.core.FuelManager
import com.github.kittinunf.fuel.core.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import java.net.URL

// Jobs 7 and 8: the page's purchase calls on the home screen, with the real billing library (unpaid
// under Robolectric). The test plays the store by calling MyPurchase's listener itself, and the
// receipt server is a loopback server that Fuel is pointed at.
@RunWith(RobolectricTestRunner::class)
class PurchaseTest {
    private val server = LoopbackServer("""{"status":0,"expiry_time_millis":1893456000000}""")
    private val toServer: (((Request) -> Request)) -> ((Request) -> Request) = { next ->
        { request -> request.url = URL(server.url + request.url.path); next(request) }
    }
    private val activity = Robolectric.buildActivity(MainActivity::class.java, Intent()).setup().get()
    private val tab = activity.getFrontFragment() as Tag1Fragment
    private val bridge = shadowOf(tab.front).getJavascriptInterface("androidNative") as MyJavaScript
    private val ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build()

    init {
        // FuelManager.instance is shared by the whole process, so the same lambda object, held in
        // toServer, is removed in tearDown.
        FuelManager.instance.addRequestInterceptor(toServer)
    }

    @After
    fun tearDown() {
        FuelManager.instance.removeRequestInterceptor(toServer)
        server.close()
    }

    // purchaseState 4 is PENDING in the store's JSON; anything else is PURCHASED.
    private fun purchase(state: Int, acknowledged: Boolean, token: String) = Purchase(
        """{"orderId":"GPA.1","packageName":"${activity.packageName}","productId":"evaextra.premium.subscription",""" +
            """"purchaseTime":1,"purchaseState":$state,"purchaseToken":"$token","acknowledged":$acknowledged}""", "sig")

    /**
     * Each call hands the listener an OK result, as the store would after a purchase.
     */
    private fun deliver(vararg purchases: Purchase) = tab.myPurchase.onPurchasesUpdated(ok, purchases.toMutableList())

    private fun assertPageTold(result: Boolean) {
        val expected = "notificationSubscriptionNews($result)"
        val deadline = System.currentTimeMillis() + 10_000
        // Polls for up to ten seconds and idles the main looper each round so posted work runs;
        // only the latest evaluated script is checked.
        while (shadowOf(tab.front).lastEvaluatedJavascript?.contains(expected) != true && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            ShadowLooper.idleMainLooper()
        }
        assertTrue(shadowOf(tab.front).lastEvaluatedJavascript.contains(expected))
    }

    @Test
    fun subscriptionIsCheckedAtTheReceiptServerAndThePageIsTold() {
        bridge.purchaseSubscription()
        ShadowLooper.idleMainLooper()
        // Asking to buy starts no activity here.
        assertNull(shadowOf(activity).nextStartedActivity)

        // An acknowledged, purchased item goes straight to the receipt server.
        deliver(purchase(0, true, "token-1"))
        val sent = server.next()!!
        assertEquals("/api/validate_receipt_android", sent.path)
        assertEquals(Config.httpHeaders["APP-VALUE"], sent.headers.getFirst("APP-VALUE"))
        assertEquals("1.162", sent.headers.getFirst("APP-VERSION"))
        assertEquals("android", sent.headers.getFirst("APP-DEVICE"))
        // The token appears quoted inside the request body.
        assertTrue(sent.body.contains("\"token-1\""))
        assertPageTold(true)
        val pref = activity.getSharedPreferences("dataSave", Context.MODE_PRIVATE)
        // The server's expiry_time_millis is kept as text, and the bridge returns it unchanged.
        assertEquals("1893456000000", pref.getString("purchase_expired_time", null))
        assertEquals("1893456000000", bridge.getPurchaseExpiredTime())

        // With the server closed, the next validation fails and the page is told false.
        server.close()
        deliver(purchase(0, true, "token-2"))
        assertPageTold(false)
    }

    @Test
    fun restoreWithNothingOwnedShowsTheError() {
        bridge.purchaseRestore()
        // Restoring finds nothing owned and shows an alert; the test waits up to ten seconds for
        // it.
        val deadline = System.currentTimeMillis() + 10_000
        while (ShadowAlertDialog.getLatestAlertDialog() == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            ShadowLooper.idleMainLooper()
        }
        // The message is compared exactly, so a wording change in the app must be copied here.
        assertEquals("復元できませんでした。すでに購入されている場合のみ復元可能です。",
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
    }

    @Test
    fun pendingIsNotSentAndAnUnacknowledgedPurchaseNeedsTheStore() {
        // The pending purchase is skipped and only the owned one is sent.
        deliver(purchase(4, false, "pending"), purchase(0, true, "owned"))
        assertTrue(server.next()!!.body.contains("\"owned\""))
        assertPageTold(true)

        // Acknowledging asks the library, which has no Play Store to reach here: the page is told false.
        deliver(purchase(0, false, "new"))
        assertPageTold(false)
        // A one-second wait confirms that no validation request was sent for the unacknowledged
        // purchase.
        assertNull(server.next(1))
    }
}
