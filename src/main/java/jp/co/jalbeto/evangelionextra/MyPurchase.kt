/*
 * Connects to Play Billing for one subscription product and reports the subscription state to a
 * WebView page by calling its JavaScript function. The constructor starts the connection, buySkus
 * queries product details, and the details callback launches the purchase flow, whose results
 * arrive in onPurchasesUpdated. Every purchase passes through consume. Acknowledged purchases are
 * checked by a receipt-validation web API, and the expiry value it returns is stored in shared
 * preferences. Unacknowledged purchases are acknowledged first and then re-read through
 * restorePurchases, while failures end in a "false" notification or an error dialog on the main
 * thread.
 */
package jp.co.jalbeto.evangelionextra

import android.app.AlertDialog
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetailsResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryProductDetailsResult
import com.android.billingclient.api.QueryPurchasesParams
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.extensions.jsonBody
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result

//contextはリストア失敗時のダイアログ表示で使用する
class MyPurchase(context: Context, activity: MainActivity)
    : BillingClientStateListener, PurchasesUpdatedListener, ProductDetailsResponseListener, AcknowledgePurchaseResponseListener, ConsumeResponseListener
{
    private val context: Context
    private val activity: MainActivity
    private val billingClient: BillingClient
    // Product ids are queried as subscriptions, and the purchase flow is launched only for the
    // first product that has offers.
    private val skuList: List<String> = listOf<String>("evaextra.premium.subscription")

    init {
        // The listener is this object, so new, restored and pending purchase updates all go to
        // onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(context)
            .setListener(this)
            .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
            .build()
        this.activity = activity
        this.context = context

        // Connecting runs asynchronously and its result is only logged, so nothing tells callers
        // when the client is ready.
        startBillingConnection()
    }

    //ステップ1
    //課金商品のコードを送って商品詳細を問い合わせる
    fun buySkus()
    {
        // Each id in skuList becomes one SUBS product entry, so the single id yields a query with
        // one product.
        val productList = mutableListOf<QueryProductDetailsParams.Product>()

        for(sku in skuList)
            productList.add(
                QueryProductDetailsParams.Product.newBuilder()
                .setProductId(sku)
                .setProductType(BillingClient.ProductType.SUBS)
                .build()
            )

        val queryProductDetailsParams =
            QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build()

        // The details arrive in onProductDetailsResponse because this class is the listener.
        billingClient.queryProductDetailsAsync(
            queryProductDetailsParams,
            this
        )
    }

    //BillingClientの初期化を行う
//ステップ0
    fun startBillingConnection() {
        Log.d("MyPurchase", "購入を開始します")
        billingClient.startConnection(this)
    }


    //購読結果をWebView側のJavascriptに通知
    fun callNotification(isResult: String)
    {
        // evaluateJavascript must run on the UI thread, while the HTTP and billing callbacks that
        // call this method may arrive on other threads.
        activity.runOnUiThread {
            Log.d("MyPurchase", "notificationSubscriptionNews(" + isResult + ")を通知")
            // The cast throws if the front fragment is not a Tag1Fragment, and a null front skips
            // the script. isResult is inserted as raw script text, so "true" becomes a JavaScript
            // boolean, and the typeof check makes pages without the function ignore the call.
            val frag = (activity.getFrontFragment() as Tag1Fragment).front
            frag?.evaluateJavascript("if (typeof notificationSubscriptionNews == 'function') { notificationSubscriptionNews(" + isResult + "); }",
                null)
        }
    }
    //ステップ3
    //サブクリプションに関する各状態を取得して対応する処理を呼ぶ
    fun getPurchaseDetail(purchase: Purchase)
    {
        Log.d("MyPurchase","詳細を呼び出し中")
        // The purchase token is sent as a JSON body with the shared Config headers, and the
        // callback receives either a parsed JSON result or a failure.
        Fuel.post("https://receipts.example/api/validate_receipt_android")
            .jsonBody("{ \"receipt_token\" : \"" + purchase.purchaseToken + "\" }")
            .header(Config.httpHeaders)
            .responseJson()
            { request, response, result ->
                when (result) {
                    //非同期通信が失敗して例外が渡された場合の処理
                    is Result.Failure -> {
                        Log.d("MyPurchase","レシート検証webapiの通信に失敗")
                        // A network or parse failure tells the page the subscription is not
                        // active.
                        callNotification("false")

                    }
                    //非同期通信が成功した場合
                    is Result.Success -> {
                        // The status field must hold an integer for this cast to succeed.
                        val status = result.get().obj().get("status") as Int
                        Log.d("MyPurchase","purchase_detail_status:" + status + ", expiry_time_millis: " + result.get().obj().get("expiry_time_millis"))

                        //Exgra課金中フラグの判定変数をセット
                        val pref = activity.getSharedPreferences("dataSave", Context.MODE_PRIVATE)
                        // The expiry is stored as text by concatenation, so a value of 1234 is
                        // saved as "1234"; commit writes synchronously before the page is
                        // notified.
                        pref.edit().putString("purchase_expired_time", "" + result.get().obj().get("expiry_time_millis")).commit()

                        // ここでJavascriptを呼び出す
                        callNotification("true")
                        Log.d("MyPurchase","詳細を呼び出し完了")
                    }
                }
            }
    }

    //ステップ2
    //購入済みかつ承認済みの場合は0を、承認処理を開始した場合は1を、保留中の場合は2を、それ以外の場合（未購入）は3を返す
    private fun consume(purchase: Purchase) : Int {
        //購入を完了して認証済みの場合
        if(purchase.purchaseState == Purchase.PurchaseState.PURCHASED && purchase.isAcknowledged)
        {
            Log.d("MyPurchase","購入済みかつ認証済み")

            // Only acknowledged purchases reach the web API, so a new purchase is validated on the
            // second pass through this method, after acknowledgement.
            getPurchaseDetail(purchase)
            return 0
        }
        //購入したものの、後処理が行われてない場合
        else if(purchase.purchaseState == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged)
        {

            Log.d("MyPurchase","購入できた模様、これから承認処理を行います")
            Log.d("MyPurchase","token="+purchase.purchaseToken+", id="+purchase.orderId)
            val acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.purchaseToken)
                    .build()
            // On OK, onAcknowledgePurchaseResponse calls restorePurchases, which queries again and
            // sends the now-acknowledged purchase back through this method to the first branch.
            billingClient.acknowledgePurchase(acknowledgePurchaseParams, this)
            //承認処理の結果はonAcknowledgePurchaseResponseで受け取る
            Log.d("MyPurchase","承認待ち")

            // restorePurchases counts 0 and 1 as success and shows a dialog for 2 and 3.
            return 1
        }
        //支払いは保留されたが、まだ支払いが完了していない場合(PayPaly銀行振り込みや、コンビニ払い)
        else if(purchase.purchaseState == Purchase.PurchaseState.PENDING)
        {
            Log.d("MyPurchase","購入が保留されてます")
            return 2
        }
        //購入されていない判定
        else
        {
            Log.d("MyPurchase","購入されてません")
            // Any state other than PURCHASED or PENDING ends here, for example an unspecified
            // state.
            return 3
        }
    }
    fun showErrorDialog(context: Context, message: String) {
        AlertDialog.Builder(context)
            .setTitle("Error")
            .setMessage(message)
            .setPositiveButton("OK") { dialog, _ -> dialog.dismiss() }
            .show()
    }
    fun restorePurchases() {
        Log.d("MyPurchase","リストア is called")
        // The query callback may run off the main thread, and dialogs must be shown from it, so
        // every dialog is posted through this handler.
        val handler = Handler(Looper.getMainLooper())


        val queryPurchasesParams = QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.SUBS)
            .build()
        billingClient.queryPurchasesAsync(
            queryPurchasesParams
        ) { billingResult, listPurchases ->
            if (billingResult.getResponseCode() ==BillingClient.BillingResponseCode.OK) {
                for (purchase in listPurchases) {
                    // Each purchase is handled on its own, so two pending purchases post two error
                    // dialogs.
                    val consumeReturn = consume(purchase)
                    //ダメ、警告を表示
                    if (consumeReturn >= 2) {
                        handler.post {
                            showErrorDialog(context, "復元できませんでした。すでに購入されている場合のみ復元可能です。")
                        }
                    }
                }
                //購入履歴なし、警告を表示
                if (listPurchases.size == 0) {
                    // An OK response with an empty list means there is nothing to restore.
                    Log.e("MyPurchase", "リストアできませんでした")
                    handler.post {
                        showErrorDialog(context, "復元できませんでした。すでに購入されている場合のみ復元可能です。")
                    }
                }
            } else {
                // Any response code other than OK ends in the same dialog.
                Log.e("MyPurchase", "リストアできませんでした")
                handler.post {
                    showErrorDialog(context, "復元できませんでした。すでに購入されている場合のみ復元可能です。")
                }
            }
        }

        // This logs as soon as the query starts, before any result has arrived.
        Log.d("MyPurchase","リストア is end")
    }

    //Listener関係
    //接続が切れた場合はonBillingServiceDisconnectedから再接続
    override fun onBillingServiceDisconnected() {
        Log.d("MyPurchase","課金中に接続が切れたので再接続をします")
        // Reconnection starts immediately, with no delay or retry limit.
        startBillingConnection()
    }
    // BillingClientのセットアップが終わるとこの部分が呼ばれる
    override fun onBillingSetupFinished(billingResult: BillingResult) {
        val responseCode = billingResult.getResponseCode()
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            // Setup success is only logged and starts no purchase or restore.
            Log.d("MyPurchase","Setup success. responseCode:$responseCode")
        } else {
            Log.w("MyPurchase", "Setup error. responseCode:$responseCode")
        }

    }
    //購入結果を受け取り、各購入の状態に応じた処理を行う
    //新規、復元、サブスクの根幹処理
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        Log.d("MyPurchase","[onPurchasesUpdated] responseCode:" + billingResult.getResponseCode() + ", purchase:" + (purchases?.toString()))

        // The response code is not checked, so any non-null list is processed, and a null list, as
        // on cancellation, does nothing.
        if (purchases != null) {
            for (purchase in purchases) {
                Log.d("MyPurchase","purchase:" + purchase)
                // The return code is ignored here, so pending or unpurchased states give no dialog
                // and no notification on this path.
                consume(purchase)
            }
        }

    }
    //承認結果を受け取り、成功ならリストア、失敗ならcallNotificationを呼ぶ
    override fun onAcknowledgePurchaseResponse(billingResult: BillingResult) {
        Log.d("MyPurchase","サブスクの承認結果: responseCode:" + billingResult.getResponseCode())
        //responseCodeが変だったら
        if(billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK)
        {
            // A failed acknowledgement tells the page the subscription is not active.
            callNotification("false")
        }
        //リストアで食う
        else
        {
            // Rather than validating the purchase directly, the code queries again so that the
            // acknowledged state is read from the billing service.
            restorePurchases()
        }


    }

    override fun onConsumeResponse(billingResult: BillingResult, purchaseToken: String) {
        val responseCode = billingResult.getResponseCode()
        // Only logs the response code and changes no state.
        Log.d("MyPurchase","消費完了Setup success. responseCode:$responseCode")
    }
    //ステップ2
    //launchBillingFlowを起動して購入状態の受信を開始する
    override fun onProductDetailsResponse(
        billingResult: BillingResult,
        productDetailsResult: QueryProductDetailsResult
    ) {
        val responseCode = billingResult.getResponseCode()
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            for (productDetail in productDetailsResult.getProductDetailsList()) {
                val sku = productDetail.getProductId()
                val offerDetails = productDetail.getSubscriptionOfferDetails()
                // Products with a null or empty offer list are skipped.
                if (offerDetails != null && offerDetails.size != 0) {
                    Log.d("MyPurchase","product id = $sku")
                    val flowParams = BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(
                            listOf<BillingFlowParams.ProductDetailsParams>(
                                BillingFlowParams.ProductDetailsParams.newBuilder()
                                    .setProductDetails(productDetail)
                                    .setOfferToken(offerDetails[0].getOfferToken())
                                    .build()
                            )
                        )
                        .build()
                    if (!billingClient.isReady()) {
                        // Readiness is only logged, and the flow is launched anyway.
                        Log.e("debug", "launchBillingFlow: BillingClient is not ready")
                    }
                    //購入結果はonPurchasesUpdatedで受け取る
                    billingClient.launchBillingFlow(activity, flowParams)
                    // Stopping here keeps each details response to at most one purchase flow.
                    break
                }
            }

        }
    }
}
