// Stand-in for https://jedentageinset.de and SoundCloud's player pages, which no machine here reaches:
// an HTTPS tunnelling proxy serving stubs/sets.tsv as Crawler reads it. start() points the JVM at it.
package stubs

import java.io.File
import java.security.KeyStore
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer

object StandInBlog {
    private const val BLOG = "https://jedentageinset.de"
    private val sets = File("stubs/sets.tsv").readLines().drop(1).map { it.split("\t") }
    private val server by lazy {
        val certificate = HeldCertificate.Builder()
            .addSubjectAlternativeName("jedentageinset.de").addSubjectAlternativeName("w.soundcloud.com").build()
        val trustStore = File("target/stand-in.p12")
        KeyStore.getInstance("PKCS12").apply {
            load(null)
            setCertificateEntry("stand-in", certificate.certificate)
            trustStore.outputStream().use { store(it, "stand-in".toCharArray()) }
        }
        MockWebServer().apply {
            useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), true)
            dispatcher = object : Dispatcher() {
                override fun peek() = MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END)
                override fun dispatch(request: RecordedRequest) =
                    if (request.method == "CONNECT") MockResponse() else answer(request.path!!)
            }
            start()
            System.setProperty("https.proxyHost", hostName)
            System.setProperty("javax.net.ssl.trustStore", trustStore.absolutePath)
            System.setProperty("javax.net.ssl.trustStorePassword", "stand-in")
        }
    }

    fun start() = System.setProperty("https.proxyPort", server.port.toString())

    private fun answer(path: String): MockResponse {
        val page = sets.filter { path.trimEnd('/') == "/page/${it[0]}" }
        val set = sets.find { path == "/${it[1]}/" || it[5] != "" && path.endsWith("/tracks/${it[5]}") }
        return when {
            page.isNotEmpty() -> html(page.joinToString("", "<div id=\"posts_cont\">", "</div>") {
                "<div class=\"home_box\"><a href=\"$BLOG/${it[1]}/\"><img src=\"$BLOG/covers/${it[1]}.png\"/>${it[2]}</a><p>${it[3]}</p></div>"
            })
            path.startsWith("/covers/") -> MockResponse().setBody(Buffer().write(File("stubs/cover.png").readBytes()))
            set == null -> MockResponse().setResponseCode(404).setBody("Not found")
            path.startsWith("/player/") -> html("<link rel=\"canonical\" href=\"https://soundcloud.com/${set[5]}\"/>")
            else -> html("<div id=\"single_cont\"><div class=\"single_left\"><h1 class=\"single_title\">${set[2]}</h1>" +
                "<div class=\"post_date\">${set[4]}</div><div class=\"single_inside_content\">" +
                "<div class=\"wpsso-schema-image-for-pinterest\"><img src=\"$BLOG/covers/pin.png\"/></div><p>${set[3]}</p>" +
                "<img width=\"640\" height=\"360\" src=\"$BLOG/covers/${set[1]}.png\"/>" +
                (if (set[5] == "") "" else "<iframe src=\"https://w.soundcloud.com/player/?url=https://api.soundcloud.com/tracks/${set[5]}\"></iframe>") +
                "</div></div></div>")
        }
    }

    private fun html(body: String) = MockResponse().setBody("<html><body>$body</body></html>")
}
