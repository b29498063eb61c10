/*
 * Shows web pages in a tab using two stacked WebViews, front and back, and navigates by sliding
 * one over the other instead of loading in place. urlLoading loads the target into back, slides
 * back and a placeholder view in from the right under a loading overlay, then swaps the front and
 * back references. backSlide slides front off to the right, swaps, and steps the old front back in
 * its history. The isSlide flag is shared by both paths and blocks a second slide while one runs.
 * onCreateView must run before initWebView, which looks its WebViews up in mView, and
 * onPageFinished ends each load by revealing the pages and hiding the placeholder and overlay.
 */
package jp.co.jalbeto.evangelionextra

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.Point
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageButton

import androidx.fragment.app.Fragment

class Tag1Fragment : Fragment() {
    /**
     * Both references swap after every slide animation, so each WebView alternates between the
     * visible role and the hidden one.
     */
    var front: WebView? = null
    var back: WebView? = null
    var backButton: ImageButton? = null
    var scrollView: View? = null
    var mView: View? = null
    var database: SharedPreferences? = null

    /**
     * True only while a slide animation runs; backSlide returns early and urlLoading just loads
     * into back while it is set.
     */
    var isSlide = false

    /**
     * One-shot flag: the next onPageFinished hides the back button and resets it to false.
     */
    var hiddenBackButton = false

    /**
     * Starts true and is cleared only by loadWebUrl.
     */
    var isUnLoaded = true
    var loading: WebView? = null
    lateinit var myPurchase: MyPurchase

    fun goBack() {
        backSlide()
    }

    fun onActiveTab() {
        // The back button is hidden only when the front page is exactly the activity's home URL.
        if (front?.url.toString() == (activity as MainActivity).homeUrl) {
            backButton?.visibility = View.INVISIBLE
        } else {
            backButton?.visibility = View.VISIBLE
            backButton?.bringToFront()
        }
    }

    /**
     * The url argument is unused; every finished load reveals both WebViews and hides the
     * placeholder and loading overlay.
     */
    fun onPageFinished(url: String?) {
        DebugLog.LOGI("[Tag1Fragment] onPageFinished()")
        back?.visibility = View.VISIBLE
        front?.visibility = View.VISIBLE
        scrollView?.visibility = View.INVISIBLE
        loading?.visibility = View.INVISIBLE
        if (hiddenBackButton) {
            DebugLog.LOGI("[Tag1Fragment] onPageFinished : backButton = INVISIBLE(戻るボタン非表示フラグ)")
            backButton?.visibility = View.INVISIBLE
            hiddenBackButton = false
        }
    }

    fun displayLoading() {
        // Reloads the local loading page each time before raising it above the other views.
        loading?.reload()
        loading?.visibility = View.VISIBLE
        loading?.bringToFront()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // mView is kept so that initWebView can find the WebViews later; calling initWebView
        // before this point throws on mView!!.
        mView = inflater.inflate(R.layout.fragment_tab1, container, false)
        scrollView = mView!!.findViewById(R.id.view)
        backButton = mView!!.findViewById(R.id.backButton)
        backButton?.setOnClickListener(onClickBackButton)

        val context: Context = requireContext()
        myPurchase = MyPurchase(context, (activity as MainActivity))

        loading = mView!!.findViewById(R.id.loadindView)
        // The overlay is transparent, starts hidden, and loads its page once here so
        // displayLoading only needs to reload it.
        loading?.setBackgroundColor(Color.parseColor("#00000000"))
        loading?.settings?.javaScriptEnabled = true
        loading?.isVerticalScrollBarEnabled = false
        loading?.isHorizontalScrollBarEnabled = false
        loading?.visibility = View.INVISIBLE
        loading?.loadUrl("file:///android_asset/loading.html")

        return mView
    }

    /**
     * A back tap does nothing while the activity reports it is at home.
     */
    var onClickBackButton = View.OnClickListener {
        val activity: MainActivity = activity as MainActivity
        if (!activity.isHome()) {
            backSlide()
        }
    }

    fun initWebView(db: SharedPreferences) {
        database = db
        front = mView!!.findViewById(R.id.frontwebview)
        back = mView!!.findViewById(R.id.backwebview)
        settingWebview(front!!, db)
        settingWebview(back!!, db)
    }

    @SuppressLint("JavascriptInterface")
    private fun settingWebview(webview: WebView, db: SharedPreferences) {
        // Returning true consumes every long click, so the WebView shows no default long-press
        // behaviour.
        webview.setOnLongClickListener {
            true
        }
        webview.isLongClickable = false
        // The screen size goes to the chrome client; if there is no activity or display, point
        // stays at 0,0.
        val defaultDisplay = activity?.windowManager?.defaultDisplay
        val point = Point()
        defaultDisplay?.getSize(point)
        webview.settings.apply {
            useWideViewPort = true
            loadWithOverviewMode = true
            cacheMode = WebSettings.LOAD_DEFAULT
        }
        webview.clearCache(true)
        webview.webViewClient = LocalWebViewClient(this)
        webview.settings.javaScriptEnabled = true
        webview.setBackgroundColor(Color.parseColor("#FFFFFF"))

        // 任意のクラスに対してjsのインターフェースをセット
        webview.addJavascriptInterface(
            MyJavaScript(activity as MainActivity, db),
            "androidNative"
        )
        with(webview.settings) {
            loadsImagesAutomatically = true
            blockNetworkImage = false
            blockNetworkLoads = false
            // Open popup page. require to set WebChromeClient
            javaScriptCanOpenWindowsAutomatically = true
            // The client gets the activity and this fragment so that it can enter full-screen
            // video and later make front visible again.
            val client = CustomWebChromeClient()
            client.point = point
            client.activity = activity as MainActivity
            client.parentFragment = this@Tag1Fragment
            webview.webChromeClient = client
        }
        // Only PDFs are handled, by handing the URL to an external viewer; other downloads are
        // ignored.
        webview.setDownloadListener { url, _, _, mimetype, _ ->
            if (mimetype == "application/pdf" || url!!.endsWith(".pdf")) {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(url)
                startActivity(intent)
            }
        }
        webview.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        // This replaces the LOAD_DEFAULT set above, so the final mode is LOAD_NO_CACHE.
        webview.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        Log.d("", "webview.userAgent = " + webview.settings.userAgentString)
    }

    class CustomWebChromeClient : WebChromeClient() {
        var activity: MainActivity? = null
        var parentFragment: Tag1Fragment? = null
        var point: Point = Point()
        var videoCustomView: View? = null

        /**
         * Stretches the full-screen video container to fill its parent and keeps the view so that
         * onHideCustomView can pass the same one to hideFullScreen. The key listener consumes
         * back-key presses on the first child.
         */
        override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
            super.onShowCustomView(view, callback)
            val video = view as FrameLayout
            val child: View = video.getChildAt(0)
            val params = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
                Gravity.CENTER
            )
            params.setMargins(0, 0, 0, 0)
            video.layoutParams = params
            child.setOnKeyListener { _: View?, keyCode: Int, event: KeyEvent ->
                // back button down
                keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_DOWN
            }
            videoCustomView = view
            activity?.showFullScreen(view)
        }

        /**
         * Clears the stored view after leaving full screen and makes whichever WebView is
         * currently front visible again.
         */
        override fun onHideCustomView() {
            super.onHideCustomView()
            activity?.hideFullScreen(videoCustomView)
            videoCustomView = null
            parentFragment?.front?.visibility = View.VISIBLE
        }
    }

    /**
     * Loads straight into front with the shared headers, with no slide or loading overlay.
     */
    fun loadWebUrl(url: String) {
        front?.loadUrl(url, Config.httpHeaders)
        isUnLoaded = false
    }

    private fun backSlide() {
        // Back navigation is refused while a slide runs and whenever the page behind has "/refs/"
        // in its URL.
        if (isSlide || back?.url.toString().contains("/refs/")) {
            return
        }
        back?.translationX = 0f
        // The host is rewritten before the home check, so the home page loaded from either host
        // counts as home; when it matches, the button is hidden and the registered back URL is
        // cleared.
        val nowUrl = back?.url.toString().replace("staging-host.example", "app-host.example")
        DebugLog.LOGI("[Tag1Fragment] backSlide : nowUrl = $nowUrl")
        if (nowUrl == (activity as MainActivity).homeUrl) {
            DebugLog.LOGI("[Tag1Fragment] backSlide : backButton = INVISIBLE(背面のURLがホーム)")
            backButton?.visibility = View.INVISIBLE
            backUrlSet(null)
        }
        isSlide = true
        // Each page is told about the back navigation only if it defines the matching JavaScript
        // function.
        front?.evaluateJavascript("if (typeof notificationPreBackWebView == 'function') { notificationPreBackWebView(); }", null)
        back?.evaluateJavascript("if (typeof notificationBackWebView == 'function') { notificationBackWebView(); }", null)
        front?.bringToFront()
        // Front is raised and moved from 0 to its own width, which leaves it fully off-screen to
        // the right and uncovers back.
        val frontW = front!!.width.toFloat()
        val objectAnimator = ObjectAnimator.ofFloat(front, "translationX", 0f, frontW)
        objectAnimator.duration = 500
        objectAnimator.interpolator = DecelerateInterpolator()
        objectAnimator.addListener(object : AnimatorListenerAdapter() {
            // After the swap the old front is behind and offset by its width; goBack moves it one
            // step back in its history. urlLoading and backSlide reset translationX before they
            // reuse it.
            override fun onAnimationEnd(animation: Animator) {
                val tmp = front
                front = back!!
                back = tmp
                // stop back animation
                isSlide = false
                back?.goBack()
            }
        })
        objectAnimator.start()
    }

    fun urlLoading(url: String) {
        // block slide
        if (isSlide) {
            // A URL that arrives during a slide replaces the page in back, with no new animation.
            back?.loadUrl(url, Config.httpHeaders)
            return
        }

        // external brouser
        if (!Config.isAllowUrl(url)) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            return
        }

        // slide animation
        isSlide = true
        // Back and the placeholder start off-screen, then both animate from the front width to 0.
        // Back stays invisible until onPageFinished, so the placeholder and loading overlay are
        // what slide in.
        back?.translationX = 1000f
        scrollView?.translationX = 1000f
        scrollView?.visibility = View.VISIBLE
        back?.visibility = View.INVISIBLE
        back?.loadUrl(url, Config.httpHeaders)
        back?.bringToFront()
        scrollView?.bringToFront()
        displayLoading()

        val frontW = front!!.width.toFloat()
        val objectAniScroll = ObjectAnimator.ofFloat(scrollView, "translationX", frontW, 0f)
        objectAniScroll.duration = 500
        objectAniScroll.interpolator = DecelerateInterpolator()

        val objectAnimator = ObjectAnimator.ofFloat(back, "translationX", frontW, 0f)
        objectAnimator.duration = 500
        objectAnimator.interpolator = DecelerateInterpolator()
        // Only this animator swaps the references; it has the same duration as the placeholder
        // animator, so both finish together.
        objectAnimator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                // swap
                val tmp = front
                front = back
                back = tmp
                // stop back animation
                isSlide = false
            }
        })
        val animatorSet = AnimatorSet()
        animatorSet.playTogether(objectAniScroll, objectAnimator)
        animatorSet.start()

        // The back button is set from the target URL at once, without waiting for the page to
        // load.
        if (url == (activity as MainActivity).homeUrl) {
            DebugLog.LOGI("[Tag1Fragment] onPageFinished : backButton = INVISIBLE(戻り先がホーム)")
            backButton?.visibility = View.INVISIBLE
        } else {
            DebugLog.LOGI("[Tag1Fragment] onPageFinished : backButton = VISIBLE(戻り先がホーム以外)")
            backButton?.visibility = View.VISIBLE
            backButton?.bringToFront()
        }
    }

    /**
     * Null is passed from backSlide to clear the registered back URL once the page behind is home.
     */
    fun backUrlSet(url: String?) {
        (activity as MainActivity).regBackToUrl(url)
    }
}
