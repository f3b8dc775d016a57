/*
 * Scrapes the site's listing pages and single post pages with OkHttp and Jsoup. Each method wraps
 * its blocking fetches in a Single that runs only when subscribed, so the caller picks the thread.
 * getItems turns every home_box on a listing page into a SetItem. getContent rebuilds a post's
 * title, date and body as one HTML string and follows the post's SoundCloud player iframe to read
 * its canonical link. Any exception thrown inside create, such as a missing element hitting a
 * `!!`, becomes the Single's error.
 */
package org.schabi.jedentageinset

import io.reactivex.rxjava3.core.Single
import okhttp3.OkHttpClient
import okhttp3.Request
import org.jsoup.Jsoup

class Crawler {
    /**
     * One client serves every request this Crawler makes, including the second SoundCloud fetch in
     * getContent.
     */
    val client = OkHttpClient()

    class SetItem(val title: String, val imgUrl: String, val link: String, val description: String)
    class SetInfo(val site: String, val streamLink: String)

    fun getItems(page: Int): Single<List<SetItem>> {
        assert(page > 0)

        val url = "https://jedentageinset.de/page/$page"

        return Single.create<List<SetItem>> { emitter ->
            val request: Request = Request.Builder()
                .url(url)
                .build()

            // execute blocks the subscribing thread, and use closes the response once the whole
            // body has been read as a string.
            val body = client.newCall(request).execute().use { response -> response.body!!.string() }

            val document = Jsoup.parse(body, url)
            // If the page has no posts_cont element, this is null and the next call throws,
            // failing the Single.
            val postsCont = document.getElementById("posts_cont")

            val items = ArrayList<SetItem>()
            postsCont.getElementsByClass("home_box").forEach { e ->
                val a = e.getElementsByTag("a")
                // Elements.attr reads from the first matching element that has the attribute,
                // while text() joins the text of all matched anchors.
                val link = a.attr("href")
                val text = a.text()
                val imgUrl = e.getElementsByTag("img").attr("src")
                val description = e.getElementsByTag("p").text()
                items.add(SetItem(text, imgUrl, link, description))
            }

            emitter.onSuccess(items)
        }
    }

    fun getContent(link: String) : Single<SetInfo> {
        assert(link.startsWith("https://"))

        return Single.create<SetInfo> { emitter ->
            val request: Request = Request.Builder()
                .url(link)
                .build()

            val body = client.newCall(request).execute().use { response -> response.body!!.string() }

            val document = Jsoup.parse(body, link)
            val singleCont = document.getElementById("single_cont")

            // Each required block is taken with first()!!, so a post lacking any of them fails the
            // Single.
            val singleLeft = singleCont.getElementsByClass("single_left").first()!!
            val title = singleLeft.getElementsByClass("single_title").first()!!
            val date = singleLeft.getElementsByClass("post_date").first()!!
            val content = singleLeft.getElementsByClass("single_inside_content").first()!!
            val iframes = document.getElementsByTag("iframe")
            var soundcloudLink: String? = null
            // Every iframe is checked, so the last matching player wins.
            for(iframe in iframes) {
                val src = iframe.attr("src")
                if (src.startsWith("https://w.soundcloud.com/player/")) {
                    soundcloudLink = src
                }
            }

            // With no player iframe, soundcloudLink is still null and this throws before the
            // second request is sent.
            val soundcloudRequest: Request = Request.Builder()
                .url(soundcloudLink!!)
                .build()

            val soundcloudBody = client.newCall(soundcloudRequest).execute().use { response -> response.body!!.string() }
            val soundcloudDocument = Jsoup.parse(soundcloudBody, soundcloudLink)
            val streamLink = soundcloudDocument.select("link[rel=canonical]").attr("href")

            content.getElementsByClass("wpsso-schema-image-for-pinterest").remove()
            val imgs = content.getElementsByTag("img")
            // Each image is swapped for a bare img carrying only its src, which drops its other
            // attributes. Removing nodes from the DOM does not disturb this loop over the already
            // collected list.
            for (img in imgs) {
                val src = img.attr("src")
                img.after("<img src=\"" + src + "\"/>")
                img.remove()
            }

            // Outer HTML keeps each element's own tag, in the order title, date, body.
            val site = title.outerHtml() + date.outerHtml() + content.outerHtml()

            println(title.html())

            emitter.onSuccess(SetInfo(site, streamLink))
        }
    }
}
