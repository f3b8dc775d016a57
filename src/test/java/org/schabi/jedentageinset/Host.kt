package org.schabi.jedentageinset

import android.os.Looper
import androidx.recyclerview.widget.RecyclerView
import coil.util.CoilContentProvider
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.StandInBlog

object Host {
    fun launch(): MainActivity {
        StandInBlog.start()
        Robolectric.setupContentProvider(CoilContentProvider::class.java, "org.schabi.jedentageinset.coil")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        runUntil { activity.findViewById<RecyclerView>(R.id.sets_recycler_view).childCount > 0 }
        return activity
    }

    fun runUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // idleFor runs main-thread tasks due within 10 ms of Robolectric's clock, and the real
            // sleep gives background loads time to finish between checks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
    }
}
