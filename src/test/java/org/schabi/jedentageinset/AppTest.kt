/*
 * Robolectric tests that drive MainActivity and DetailActivity against the StandInBlog server.
 * Host.launch starts the app and waits for the first cards, and Host.runUntil advances the main
 * looper until a condition holds. ShadowTextToast gives toasts a text view, so
 * Utils.getCustomToast works under Robolectric and assertToasted can read the text.
 */
package org.schabi.jedentageinset

import android.content.Intent
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import io.reactivex.rxjava3.core.Single
import java.io.IOException
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import stubs.ShadowTextToast
import stubs.StandInBlog

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTextToast::class])
class AppTest {
    /**
     * Expected titles of the first page of cards, in display order.
     */
    private val page1 = listOf("Nachtfahrt", "Morgenrot", "Hafenklang")

    /**
     * Brings DetailActivity to the resumed state with the given intent. Its fetch then runs on an
     * IO thread, so callers wait on results with Host.runUntil.
     */
    private fun detail(intent: Intent) = Robolectric.buildActivity(DetailActivity::class.java, intent).setup().get()

    private fun assertToasted(error: String) {
        // Waits until any toast has been shown. The check then relies on the toast text being
        // "$err: message", which begins with the exception's class name.
        Host.runUntil { ShadowToast.getTextOfLatestToast() != null }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(error))
    }

    // Two scroll state changes before the looper runs.
    private fun drag(list: View) = listOf(0 to 400f, 2 to 0f, 1 to 0f).forEach { (action, y) ->
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 50f, y, 0))
    }

    @Test
    fun startShowsTheFirstPageAsCardsAndDropsLateErrors() {
        val activity = Host.launch()
        assertEquals(page1, activity.setItems.map { it.title })
        val card = activity.findViewById<RecyclerView>(R.id.sets_recycler_view).getChildAt(0)
        assertEquals("Nachtfahrt", card.findViewById<TextView>(R.id.title_text_view).text)
        assertEquals("Deep house for a long drive home.", card.findViewById<TextView>(R.id.description_text_view).text)

        // With no RxJavaPlugins error handler installed, RxJava passes an error signalled after a
        // Single has already succeeded to the current thread's uncaught exception handler. This
        // handler turns that into a test failure, so the test passes only if the launched app
        // dropped such late errors.
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> fail("$e") }
        Single.create<Int> { it.onSuccess(1); it.onError(IOException()) }.subscribe({}, {})
    }

    @Test
    fun scrollingToTheEndAppendsTheNextPageAndAFailedLoadToasts() {
        val activity = Host.launch()
        val recycler: RecyclerView = activity.findViewById(R.id.sets_recycler_view)
        // Port 1 has no listener, so the page load started by the scroll fails to connect and
        // should toast a ConnectException.
        System.setProperty("https.proxyPort", "1")
        recycler.smoothScrollToPosition(2)
        assertToasted("java.net.ConnectException")
        StandInBlog.start()
        // The refresh indicator is only checked once the failed load's subscriptions have ended.
        Host.runUntil { activity.disposableList.all { it.isDisposed } }
        assertFalse(activity.loadingLayout.isRefreshing)

        drag(recycler)
        // Five items means the three from page one plus the two from page two.
        Host.runUntil { activity.setItems.size == 5 && activity.disposableList.all { it.isDisposed } }
        assertEquals(page1 + listOf("Sonntagsmix", "Stille Post"), activity.setItems.map { it.title })
        // Only the earlier connection failure toasted, so the successful append showed no error.
        assertEquals(1, ShadowToast.shownToastCount())
    }

    @Test
    fun refreshCancelsPendingLoadsAndShowsPageOneOnce() {
        val activity = Host.launch()
        // Reads SwipeRefreshLayout's private mListener by reflection to trigger a refresh
        // directly, as a swipe would. This depends on the field name in the androidx version in
        // use.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener")
            .apply { isAccessible = true }.get(activity.loadingLayout) as SwipeRefreshLayout.OnRefreshListener
        // Two refreshes in a row must still leave page one listed exactly once. The second refresh
        // has to cancel or supersede the first's loads rather than append to them.
        listener.onRefresh()
        listener.onRefresh()
        Host.runUntil { activity.disposableList.all { it.isDisposed } }
        assertEquals(page1, activity.setItems.map { it.title })
    }

    @Test
    fun theBlogsButtonOpensTheBlogAndACardItsSetWhoseButtonOpensTheStream() {
        val activity = Host.launch()
        activity.findViewById<View>(R.id.jtesButton).performClick()
        val browser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://jedentageinset.de", browser.action to browser.dataString)

        activity.findViewById<RecyclerView>(R.id.sets_recycler_view).getChildAt(0).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(DetailActivity::class.java.name, intent.component!!.className)
        val link = "https://jedentageinset.de/nachtfahrt/"
        assertEquals(link, intent.getStringExtra("EXTRA_LINK"))

        val set = detail(intent)
        val webView = shadowOf(set.findViewById<WebView>(R.id.set_web_view))
        Host.runUntil { webView.lastLoadDataWithBaseURL != null }
        val page = webView.lastLoadDataWithBaseURL
        assertEquals(link, page.baseUrl)
        for (part in listOf("Nachtfahrt", "12. Dezember 2026", "Deep house", "<img src=\"https://jedentageinset.de/covers/nachtfahrt.png\">"))
            assertTrue(part, part in page.data)
        assertFalse("pin.png" in page.data)
        set.findViewById<View>(R.id.stream_button).performClick()
        assertEquals("https://soundcloud.com/luna-berg/nachtfahrt", shadowOf(set).nextStartedActivity.dataString)
    }

    @Test
    fun aSetWithoutAPlayerToastsTheError() {
        Host.launch()
        // This set has no SoundCloud iframe, so the crawler fails with a NullPointerException that
        // is shown as a toast.
        detail(Intent().putExtra("EXTRA_LINK", "https://jedentageinset.de/stille-post/"))
        assertToasted("java.lang.NullPointerException")
    }
}
