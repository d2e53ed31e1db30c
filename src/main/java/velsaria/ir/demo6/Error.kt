/*
 * Shows a server-error screen whose single button reopens MainActivity once the device has a
 * connected network. The address to reopen is read from the "linkWebView" extra and passed back as
 * "link", with "number" set to "1" so that MainActivity treats the launch as a retry.
 * MainActivity's HTTP error handler sets only "Code_Error", so when launched from there the link
 * is null and MainActivity falls back to its default site.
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

class Error : AppCompatActivity() {
     private lateinit var img_Error_Server:ImageView
    private lateinit var Btn_Again:Button
     private var number:String="0"
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // سفید کردن Status Bar با آیکون‌های تیره
        val windowInsetsController = ViewCompat.getWindowInsetsController(window.decorView)
        // The white bar and dark icons are skipped when no controller is returned.
        windowInsetsController?.let {
            it.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            window.statusBarColor = Color.WHITE
            it.isAppearanceLightStatusBars = true
        }
        setContentView(R.layout.activity_error)

        img_Error_Server = findViewById<ImageView>(R.id.imageView2)
        Btn_Again = findViewById<Button>(R.id.Btn_Error)

        val receivedValue = intent.getStringExtra("linkWebView")

        Btn_Again.setOnClickListener {
            // Each tap rechecks connectivity, and while offline a tap does nothing, so this screen
            // stays.
            if(isInternetConnected()){
                number="1"
                val intent = Intent(this, MainActivity::class.java)
                intent.putExtra("link",receivedValue)
                intent.putExtra("number",number)

                startActivity(intent)
                finish()
            }
        }

    }
    /**
     * True only when an active network exists and reports itself connected, and false when there
     * is no active network.
     */
    private fun isInternetConnected(): Boolean {
        val connectivityManager =
            getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = connectivityManager.activeNetworkInfo
        return activeNetwork != null && activeNetwork.isConnected
    }
}
