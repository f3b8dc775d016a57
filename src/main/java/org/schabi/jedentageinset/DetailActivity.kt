/*
 * Shows one set's page. It takes the link from the "EXTRA_LINK" extra and has Crawler().getContent
 * fetch it on an IO thread. Back on the main thread it loads the returned HTML into the WebView
 * and lets the stream button open the set's stream link. A failed fetch shows a custom toast
 * instead. The subscription is kept in disposable and disposed in onDestroy.
 */
package org.schabi.jedentageinset

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.WebView
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers

class DetailActivity : AppCompatActivity() {
    lateinit var disposable: Disposable

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.AppTheme)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_detail)

        // The !! throws if the extra is missing, so callers must always set EXTRA_LINK.
        val link = intent.getStringExtra("EXTRA_LINK")!!
        val webView: WebView = findViewById(R.id.set_web_view)
        val streamButton: Button = findViewById(R.id.stream_button)

        disposable = Crawler().getContent(link)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ setInfo ->
                webView.loadDataWithBaseURL(link, setInfo.site, "text/html", "utf-8", null)
                // The button only gets a listener once the content has arrived, so until then, or
                // after a failure, tapping it does nothing.
                streamButton.setOnClickListener {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(setInfo.streamLink)))
                }
            }, { err ->
                Utils.getCustomToast(this, "$err: ${err.message}", Toast.LENGTH_SHORT)
                    .show()
                err.printStackTrace()
            })
    }

    override fun onDestroy() {
        disposable.dispose()
        super.onDestroy()
    }
}
