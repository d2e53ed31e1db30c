package velsaria.ir.demo6

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsControllerCompat

class MainActivity : AppCompatActivity() {
    /**
     * Last known page address. It is handed to No_Internet_Connection so a retry can reopen the
     * same page.
     */
    private var UrlSite = "https://webapp.example/rdemo6"
    private var test2 = 0
    // بعد از بازگشت به صفحه اصلی با دکمه Back، بیشتر از صفر می‌شود
    private var backToHomeCount = 0
    private lateinit var webView: WebView
    private lateinit var splashScreenLayout: View // لایه SplashScreen
    private var num: String = "0"

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        webView = findViewById(R.id.webView)

        // finish() inside offlineConnection does not stop onCreate. The rest of setup still runs
        // before the activity closes.
        if (!isInternetConnected()) {
            offlineConnection()
        }

        webView.settings.javaScriptEnabled = true
        webView.settings.textZoom = 100
        // غیرفعال کردن منوی متن
        webView.isLongClickable = false

        // غیرفعال کردن کلیک طولانی
        webView.setOnLongClickListener {
            true // استفاده از true برای جلوگیری از نمایش منوی متن
        }



        val link = intent.getStringExtra("link")
        val number: String? = intent.getStringExtra("number")


        // A missing extra becomes the string "null". So "null" marks a fresh launch, and any other
        // value marks a relaunch from a retry screen.
        num = number.toString()

        // The default site is used when this is not a retry or when the link is missing or has a
        // scheme other than http/https.
        if (num == "null" || !isWebUrl(link)) {
            webView.loadUrl(UrlSite)
        } else {
            webView.loadUrl(link.toString())
            UrlSite = link.toString()
        }
        // بارگذاری لایه SplashScreen
        splashScreenLayout = findViewById(R.id.splash_screen_layout)

        UrlSite = webView.url.toString()

        webView.webChromeClient = object : WebChromeClient() {
            // Connectivity is checked on every progress update, and the offline screen opens once.
            // At 100, revealing the WebView is scheduled.
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                if (!isInternetConnected()) {
                    if (!isFinishing) offlineConnection()
                } else {
                    if (newProgress == 100) {
                        loadWebViewContent()
                        return
                    }
                }


            }
        }

        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest?
            ): Boolean {

                // Recording every navigation lets the offline screen return to the page the user
                // was opening.
                UrlSite = request?.url.toString()

                if (!isInternetConnected()) {
                    offlineConnection()
                    // Returning true cancels the navigation. False lets the WebView load it
                    // itself.
                    return true
                } else {
                    return false
                }
            }

            override fun onReceivedHttpError(
                view: WebView?,
                request: WebResourceRequest?,
                errorResponse: WebResourceResponse?
            ) {
                val errorCode = errorResponse?.statusCode

                // بررسی خطاهای مربوط به ارتباط با سرور
                if ((errorCode == 503 || errorCode == 504) && request?.isForMainFrame == true) {
                    val intent = Intent(this@MainActivity, Error::class.java)
                    intent.putExtra("Code_Error", errorCode)
                    startActivity(intent)
                }
            }
            override fun onPageFinished(view: WebView, url: String?) {
                super.onPageFinished(view, url)
                updateStatusBarColor()
                // The splash is hidden 2 s after each page finishes, and then the footer-hiding
                // script runs.
                showMainPage()
// اضافه کردن کد JavaScript برای مخفی‌سازی بخشی خاص از سایت
                val javascriptCode = """
    (function() {
        var element = document.querySelector(".notif-footer-mobile");
         var element2 = document.querySelector(".close-btn");
        if (element) {
            element.style.display = "none";
            element2.style.display = "none";
        }
    })();
"""

// اجرای کد JavaScript
                webView.evaluateJavascript(javascriptCode, null)
            }
        }
        loadSplashScreen()
        updateStatusBarColor()
    }

    private fun isInternetConnected(): Boolean {
        val connectivityManager =
            getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = connectivityManager.activeNetworkInfo

        return activeNetwork != null && activeNetwork.isConnected
    }

    private fun isWebUrl(url: String?): Boolean {
        val scheme = url?.let { Uri.parse(it).scheme } ?: return false
        return scheme.equals("http", ignoreCase = true) || scheme.equals("https", ignoreCase = true)
    }

    private fun offlineConnection() {

        val intent = Intent(this, No_Internet_Connection::class.java)
        // The current UrlSite is passed on, and the retry sends it back as "link".
        intent.putExtra("linkWebView", UrlSite)
        startActivity(intent)
        finish()

    }

    private fun updateStatusBarColor() {
        val rootView = window.decorView
        val isHomePage = webView.url == "https://webapp.example/rdemo6/"
        // Both branches give a white bar with dark icons, and only from API 30.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val windowInsetsController = ViewCompat.getWindowInsetsController(rootView)
            windowInsetsController?.let {
                it.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                if (isHomePage) {
                    window.statusBarColor = Color.WHITE
                    it.isAppearanceLightStatusBars = true
                } else {
                    window.statusBarColor = Color.WHITE
                    it.isAppearanceLightStatusBars = true
                }
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (isHomePage) {
                window.statusBarColor = ContextCompat.getColor(this, R.color.white)
            } else {
                window.statusBarColor = ContextCompat.getColor(this, android.R.color.white)
            }
        }
    }

    /**
     * Timeline: the splash appears now and the WebView becomes visible after 2 s + 3 s = 5 s.
     * showMainPage can hide the splash sooner, 2 s after a page finishes.
     */
    private fun loadSplashScreen() {
        // نمایش SplashScreen
        splashScreenLayout.visibility = View.VISIBLE

        // مخفی کردن محتویات وبویو
        webView.visibility = View.GONE

        // تنظیم رنگ Status Bar به سفید
        window.statusBarColor = Color.WHITE

        Handler().postDelayed({
            loadWebViewContent()
        }, 2000)
    }

    private fun loadWebViewContent() {
        // نمایش محتویات وبویو
        Handler().postDelayed({
            webView.visibility = View.VISIBLE
        }, 3000)

    }

// تابعی برای نمایش صفحه اصلی اپلیکیشن

    private fun showMainPage() {
        // مخفی کردن SplashScreen و نمایش محتویات وبویو بعد از 2 ثانیه

        Handler().postDelayed({
            splashScreenLayout.visibility = View.GONE
            webView.visibility = View.VISIBLE
        }, 2000)
    }

    private fun saveCacheToLocalStorage(data: String) {
        // getPreferences uses a file private to this activity, and apply() writes it
        // asynchronously.
        val sharedPreferences = getPreferences(Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.putString("cachedData", data)
        editor.apply()
    }

    private fun getCacheFromLocalStorage(): String? {
        val sharedPreferences = getPreferences(Context.MODE_PRIVATE)
        return sharedPreferences.getString("cachedData", null)
    }

    override fun onBackPressed() {
        if (backToHomeCount != 0) {
            finish(); // خروج از اپلیکیشن
            return
        }

        // History is walked back first. With no history on a retried launch, the home page loads
        // and backToHomeCount is set, so the following Back exits. A fresh launch keeps default
        // Back behaviour.
        if (webView.canGoBack() && backToHomeCount == 0) {
            webView.goBack()
        } else {
            if (num != "null") {
                webView.loadUrl("https://webapp.example/rdemo6/")
                backToHomeCount++;
            }
            else {
                super.onBackPressed()
            }
        }
    }


}
