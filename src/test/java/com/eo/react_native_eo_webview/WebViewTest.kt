/*
 * Robolectric tests for the WebView component and its module. They cover URL loading and events,
 * cookies, URL override rules, commands by React tag, the file chooser with gallery and camera,
 * downloads, and the image context menu. view() creates a view through the host under a new tag
 * and returns the inner WebView, whose shadow exposes the installed web and chrome clients so that
 * tests can call them directly. Events are recorded per tag, and the tests read them as name plus
 * payload. Activity results and download-complete broadcasts go through the host and the
 * application, so handlers registered by the module respond as they would in use.
 */
package com.eo.react_native_eo_webview

import android.Manifest.permission.CAMERA
import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.app.DownloadManager
import android.content.Intent
import android.content.Intent.EXTRA_INITIAL_INTENTS
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebView.HitTestResult.*
import com.android.internal.view.menu.ContextMenuBuilder
import com.eo.example.ExampleActivity
import com.eo.example.ExampleHost
import com.eo.example.ExamplePromise
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito.mock
import org.mockito.Mockito.`when`
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView

@RunWith(RobolectricTestRunner::class)
class WebViewTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var host: ExampleHost
    private lateinit var act: ExampleActivity
    /**
     * Grows by 2 for each view, so tags stay odd, and tag + 2 is always a tag with no view yet.
     */
    private var tag = 1

    @Before fun setUp() {
        host = ExampleHost(app)
        act = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
        host.resume(act)
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun view(vararg props: Pair<String, Any?>): WebView {
        tag += 2
        return (host.createView("RNEOWebView", tag, mapOf(*props)) as EOWebViewLayout).webView!!
    }
    /**
     * By default, only the events of the most recently created view are returned.
     */
    private fun events(of: Int = tag) = host.viewEvents().filter { it.first == of }.map { "${it.second}${it.third}" }
    private fun cookie(vararg kv: String) = JavaOnlyMap.of(*kv)
    private fun chosen() = shadowOf(act).nextStartedActivityForResult
    /**
     * got starts as an empty list, so "callback never called" is different from a null result.
     */
    private fun choose(wv: WebView, code: Int, result: Int, data: Intent?): List<Uri>? {
        var got: List<Uri>? = listOf()
        // The chooser callback gets Array<Uri>?, which is turned into a list, or stays null on
        // cancel.
        shadowOf(wv).webChromeClient.onShowFileChooser(wv, { got = it?.toList() }, null)
        host.activityResult(act, code, result, data)
        return got
    }
    private fun downloadManager() = shadowOf(app.getSystemService(DownloadManager::class.java))
    private fun downloads() = downloadManager().requestCount

    @Test fun viewLoadsUrlSendsEventsAndIsDestroyedWhenDropped() {
        val wv = view("url" to "https://a.com/")
        val s = shadowOf(wv)
        // The url prop is loaded at creation, with JavaScript and DOM storage enabled.
        assertEquals("https://a.com/", s.lastLoadedUrl)
        assertTrue(wv.settings.javaScriptEnabled && wv.settings.domStorageEnabled)
        val req = mock(WebResourceRequest::class.java)
        `when`(req.url).thenReturn(Uri.parse("https://a.com/b"))
        `when`(req.isForMainFrame).thenReturn(true)
        val err = mock(WebResourceError::class.java)
        `when`(err.errorCode).thenReturn(-2)
        `when`(err.description).thenReturn("host lookup")
        // The progress event carries the percent as a double. The error carries the code and the
        // failing URL.
        s.webChromeClient.onProgressChanged(wv, 40)
        s.webViewClient.onReceivedError(wv, req, err)
        // The override returns true, so the WebView does not navigate by itself, and the module
        // reports onUrlChanged instead.
        assertTrue(s.webViewClient.shouldOverrideUrlLoading(wv, req))
        assertEquals(listOf("onProgress{progress=40.0}", "onError{errorCode=-2.0, url=https://a.com/b}",
            "onUrlChanged{url=https://a.com/b}"), events())
        // Dropping the view by its tag destroys the WebView.
        host.dropView("RNEOWebView", tag)
        assertTrue(s.wasDestroyCalled())
    }

    @Test fun cookiesAreSetOnlyWithDomainKeyAndValue() {
        // Only the first cookie has a domain, a key and a non-empty value. The others lack the
        // value, the key or the domain, or have an empty value.
        view("cookies" to JavaOnlyArray.of(cookie("domain", "https://c.com", "key", "k", "value", "v"),
            cookie("domain", "https://d.com", "key", "k"), cookie("domain", "https://e.com", "value", "v"),
            cookie("key", "k", "value", "v"), cookie("domain", "https://f.com", "key", "k", "value", "")))
        val cm = CookieManager.getInstance()
        assertEquals("k=v", cm.getCookie("https://c.com"))
        assertEquals(listOf(null, null, null), listOf("d", "e", "f").map { cm.getCookie("https://$it.com") })
    }

    @Test fun httpLoadsInPlaceOtherSchemesAreOpenedOrReported() {
        val wv = view()
        val c = shadowOf(wv).webViewClient
        // The http URL is loaded in the same WebView, while mailto is handed to an activity.
        c.shouldOverrideUrlLoading(wv, "http://b.com/")
        c.shouldOverrideUrlLoading(wv, "mailto:a@b.c")
        assertEquals("http://b.com/", shadowOf(wv).lastLoadedUrl)
        assertEquals(Uri.parse("mailto:a@b.c"), shadowOf(act).nextStartedActivity.data)
        shadowOf(app).checkActivities(true)
        c.shouldOverrideUrlLoading(wv, "foo://x")
        c.shouldOverrideUrlLoading(wv, "status://x")
        shadowOf(app).checkActivities(false)
        assertEquals(listOf("onUrlChanged{url=http://b.com/}", "onUrlChanged{url=mailto:a@b.c}",
            "onUrlChanged{url=foo://x}", "onUnsupportedUrl{url=foo://x}", "onUrlChanged{url=status://x}"), events())
    }

    @Test fun commandsReachTheViewByReactTag() {
        val wv = view("url" to "https://a.com/")
        val s = shadowOf(wv)
        val m = host.module<RNEOWebViewModule>("RNEOWebView")
        val back = ExamplePromise()
        val none = ExamplePromise()
        val js = ExamplePromise()
        val noView = ExamplePromise()
        s.setCanGoBack(true)
        // Each command finds its view by tag. An unknown tag resolves the promise with null
        // instead of rejecting it.
        m.canGoBack(tag, back)
        m.canGoBack(tag + 2, none)
        m.callJavascript("f()", tag, js)
        m.callJavascript("f()", tag + 2, noView)
        // Commands run on the main looper, so it must be drained before the shadow state is
        // checked.
        idle()
        assertEquals(true, back.value)
        assertTrue(none.isSettled && none.value == null)
        assertTrue(noView.isSettled && noView.value == null)
        // The script gets a "javascript:" prefix when it lacks one, and one already present is not
        // doubled.
        assertEquals("javascript:f()", s.lastEvaluatedJavascript)
        s.lastEvaluatedJavascriptCallback.onReceiveValue("1")
        assertEquals("1", js.value)
        m.callJavascript("javascript:g()", tag, js)
        m.clearHistory(tag)
        idle()
        assertEquals("javascript:g()", s.lastEvaluatedJavascript)
        // clearHistory leaves the cache alone, while reset clears the cache and then loads the new
        // URL.
        assertTrue(s.wasClearHistoryCalled() && !s.wasClearCacheCalled())
        m.reset("https://r.com/", tag)
        idle()
        assertTrue(s.wasClearCacheCalled())
        assertEquals("https://r.com/", s.lastLoadedUrl)
    }

    @Test fun galleryPickIsCopiedOrFallsBackAndCancelSendsNull() {
        val wv = view()
        val u = Uri.parse("content://gallery/1")
        shadowOf(app.contentResolver).registerInputStream(u, "img".byteInputStream())
        // A readable gallery URI is copied into a local file whose content matches the source.
        val local = choose(wv, 1003, RESULT_OK, Intent().setData(u))!!.single()
        val chooser = chosen()
        assertEquals(1003, chooser.requestCode)
        // The gallery chooser uses code 1003 and asks for images.
        assertEquals("image/*", chooser.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.type)
        assertEquals("img", File(local.path!!).readText())
        val bad = Uri.parse("content://gallery/2")
        // A URI that cannot be read is passed on unchanged.
        assertEquals(listOf(bad), choose(wv, 1003, RESULT_OK, Intent().setData(bad)))
        assertNull(choose(wv, 1003, RESULT_CANCELED, null))
    }

    @Test fun cameraIsOfferedOnceAllowedAndItsPhotoReachesThePage() {
        // A camera app that resolves is what makes the camera an option in the chooser.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "cam"; name = "Cam" } })
        val wv = view()
        var got: Array<Uri>? = null
        shadowOf(wv).webChromeClient.onShowFileChooser(wv, { got = it }, null)
        // The camera permission is asked first with code 1001. Only once it is granted is the
        // chooser opened, with the camera as an extra initial intent.
        assertEquals(1001, chosen().requestCode)
        act.onRequestPermissionsResult(1001, arrayOf(CAMERA), intArrayOf(PERMISSION_GRANTED))
        val camera = chosen().intent.getParcelableArrayExtra(EXTRA_INITIAL_INTENTS)!!.single() as Intent
        // The camera result has no data. The page gets the output URI given to the camera, served
        // by the app's files provider.
        host.activityResult(act, 1002, RESULT_OK, null)
        val photo = got!!.single()
        assertEquals(photo, camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))
        assertEquals("${app.packageName}.webViewFilesProvider", photo.authority)
    }

    @Test fun downloadsSaveBase64ImagesAndEnqueueHttpUrls() {
        val wv = view()
        val out = ByteArrayOutputStream()
        val media = (1..2).map { Uri.parse("content://media/external/images/media/$it") }
        // This JVM cannot close MediaStore's own file stream (java.io is not opened to Robolectric)
        media.forEach { shadowOf(app.contentResolver).registerOutputStream(it, out) }
        // A malformed base64 image is a download error
        listOf("data:image/jpeg;base64,AQI=", "data:image/png;base64,AwQ=", "data:image/png;base64,A*", "data:text/plain;base64,AQI=",
            "blob:https://a.com/1", "https://a.com/f.pdf").forEach { shadowOf(wv).downloadListener.onDownloadStart(it, "", "", "", 0) }
        // The decoded bytes of both images arrive in order in the shared stream, and each
        // MediaStore entry gets its own MIME type.
        assertArrayEquals(byteArrayOf(1, 2, 3, 4), out.toByteArray())
        assertEquals(listOf("image/jpeg", "image/png"), media.map { app.contentResolver.getType(it) })
        // Only the https URL is enqueued. The text/plain data URL and the blob URL produce no
        // event and no download.
        assertEquals(1, downloads())
        fun complete(id: Long) {
            app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
            idle()
        }
        // A completed download of another id is not ours; ours has no file under Robolectric: an error
        listOf(9L, 0L).forEach(::complete)
        assertEquals(listOf("onDownloadFinished{filePath=/external/images/media/1}",
            "onDownloadFinished{filePath=/external/images/media/2}", "onDownloadError{}", "onDownloadStarted{}", "onDownloadError{}"), events())
        // A finished download reaches the view that started it, also once an earlier view is dropped
        fun start(wv: WebView, url: String): Long {
            shadowOf(wv).downloadListener.onDownloadStart(url, "", "", "", 0)
            // The newest request's id is taken to be requestCount − 1, and it is marked successful
            // so that its completion reports a file.
            return (downloads() - 1L).also { shadowOf(downloadManager().getRequest(it)).status = DownloadManager.STATUS_SUCCESSFUL }
        }
        val dropped = tag
        complete(start(wv, "https://a.com/g.pdf"))
        host.dropView("RNEOWebView", dropped)
        complete(start(view(), "https://a.com/h.pdf"))
        // This event was recorded while the first view was still present, and the view keeps it
        // after the drop.
        assertEquals("onDownloadFinished{filePath=content://downloads/all_downloads/1}", events(dropped).last())
        assertEquals(listOf("onDownloadStarted{}", "onDownloadFinished{filePath=content://downloads/all_downloads/2}"), events())
        // Downloads in flight together each report their own end
        val v = view()
        // Two downloads are started before either completes, and each completion is matched to its
        // own id.
        val ids = (1..2).map { start(v, "https://a.com/$it.pdf") }
        ids.forEach(::complete)
        assertEquals(List(2) { "onDownloadStarted{}" } + ids.map { "onDownloadFinished{filePath=content://downloads/all_downloads/$it}" }, events())
    }

    @Test fun contextMenuOffersSaveOnlyForImagesUnlessDisabled() {
        fun menu(wv: WebView, type: Int) = ContextMenuBuilder(act).also {
            shadowOf(wv).setHitTestResult(ShadowWebView.createHitTestResult(type, "https://a.com/i.png"))
            wv.createContextMenu(it)
        }
        val wv = view()
        // A link with no image offers nothing. An image link or an image offers one item.
        assertEquals(0, menu(wv, SRC_ANCHOR_TYPE).size())
        assertEquals(1, menu(wv, SRC_IMAGE_ANCHOR_TYPE).size())
        val m = menu(wv, IMAGE_TYPE)
        assertEquals("Save", m.getItem(0).title)
        // Choosing "Save" enqueues a download of the hit URL.
        m.performIdentifierAction(m.getItem(0).itemId, 0)
        assertEquals(1, downloads())
        // The disableContextMenu prop suppresses the menu even for an image.
        assertEquals(0, menu(view("disableContextMenu" to true), IMAGE_TYPE).size())
    }
}
