/*
 * Shows the offline screen that MainActivity opens, after finishing itself, when it finds no
 * connected network, and reopens MainActivity once a network is back. MainActivity passes its
 * UrlSite value as "linkWebView", and the retry button returns it as "link" with "number" set to
 * "1". MainActivity loads that link only if it is an http or https URL, and otherwise loads its
 * default site. Because the launch counts as a retry, Back with no history loads the home page,
 * and a second Back exits.
 */
package velsaria.ir.demo6

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.ConnectivityManager
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsControllerCompat

class No_Internet_Connection : AppCompatActivity() {
    private lateinit var img_noInternet_Connection:ImageView
    private lateinit var Btn_tryAgain:Button
    private var number:String="0"
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // سفید کردن Status Bar با آیکون‌های تیره
        val windowInsetsController = ViewCompat.getWindowInsetsController(window.decorView)
        windowInsetsController?.let {
            it.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            window.statusBarColor = Color.WHITE
            it.isAppearanceLightStatusBars = true
        }



        setContentView(R.layout.activity_no_internet_connection)

        img_noInternet_Connection = findViewById<ImageView>(R.id.imageView)
        Btn_tryAgain = findViewById<Button>(R.id.Btn_TryAgain)

        val receivedValue = intent.getStringExtra("linkWebView")

        Btn_tryAgain.setOnClickListener {
            // Connectivity is rechecked on each tap, and while offline the tap does nothing.
            if(isInternetConnected()){
                number="1"
                val intent = Intent(this, MainActivity::class.java)
                intent.putExtra("link",receivedValue)
                intent.putExtra("number",number)

                startActivity(intent)
                // Finishing removes this screen, so Back in the reopened MainActivity does not
                // come back here.
                finish()
            }
        }
    }
    private fun isInternetConnected(): Boolean {
        val connectivityManager =
            getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = connectivityManager.activeNetworkInfo
        return activeNetwork != null && activeNetwork.isConnected
    }
}
