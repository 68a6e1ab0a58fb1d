package com.eo.react_native_eo_utilities

import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.app.Application
import android.content.pm.PackageInfo
import android.os.Looper
import android.os.Process
import android.view.inputmethod.InputMethodManager
import com.eo.example.ExampleActivity
import com.eo.example.ExampleHost
import com.eo.example.ExamplePromise
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.install.InstallState
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowViewConfiguration

/**
 * Replaces the example application in one test, and there the user agent and the tablet check fall
 * back to their plain results.
 */
class PlainApp : Application()

@RunWith(RobolectricTestRunner::class)
class UtilitiesTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var host: ExampleHost
    private lateinit var m: RNEOUtilitiesModule
    /**
     * JUnit creates a new test instance for each test, so every test gets a fresh, already set-up
     * activity.
     */
    private val act = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()

    @Before
    fun setUp() {
        AppUpdateManager.infoRequests.clear(); AppUpdateManager.listeners.clear(); AppUpdateManager.completeUpdateCalls = 0
        host = ExampleHost(app); m = host.module("RNEOUtilities")
    }

    /**
     * Installs the Google store package, without which update checks are rejected.
     */
    private fun store() = shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = GOOGLE_STORE_PACKAGE })
    private fun p(call: (ExamplePromise) -> Unit) = ExamplePromise().also { call(it); shadowOf(Looper.getMainLooper()).idle() }
        .run { if (isSettled) "$this" else "pending" }
    /**
     * Answers every queued info request with the given action and then clears the queue, so the
     * next check starts empty. An empty action leaves the request unanswered.
     */
    private fun check(play: (AppUpdateManager.InfoRequest) -> Unit) =
        p { m.checkForUpdate(it); AppUpdateManager.infoRequests.forEach(play); AppUpdateManager.infoRequests.clear() }
    /**
     * Matches by suffix, so any prefix the module adds to event names is ignored.
     */
    private fun events(name: String) = host.deviceEvents().filter { it.first.endsWith(name) }.map { it.second.toString() }
    /**
     * The listener is bound to the promise. With unregister set, it is removed again before the
     * result arrives, so the result must go unheard.
     */
    private fun result(requestCode: Int, resultCode: Int, unregister: Boolean = false) = p {
        m.registerActivityEventListener(it)
        if (unregister) m.unregisterActivityEventListener()
        host.activityResult(act, requestCode, resultCode, null)
    }

    @Test
    fun inAppUpdate() {
        store(); host.resume(act)
        assertEquals("resolved: null", check { it.task.setResult(AppUpdateInfo(2, 0, 1)) })
        assertEquals("resolved: null", p { m.requestInAppUpdate(true, it) })
        val started = shadowOf(act).nextStartedActivityForResult
        // Code 1010 is used for the update flow. An immediate request sends type 0, and the
        // flexible request checked at the end of checkAndRequestRules sends type 1.
        assertEquals(1010 to 0, started.requestCode to started.intent.getIntExtra("type", -1))
        assertEquals("resolved: {status=SUCCESS}", result(1010, RESULT_OK))
        // Status 2 with 5 of 10 bytes becomes one DOWNLOADING event, with the byte counts as
        // doubles.
        AppUpdateManager.deliver(InstallState(2, 5, 10))
        assertEquals(listOf("{totalBytes=10.0, downloadedBytes=5.0, status=DOWNLOADING}"), events("downloadStatusEvent"))
        m.completeFlexibleUpdate()
        assertEquals(1, AppUpdateManager.completeUpdateCalls)
    }

    @Test
    fun checkAndRequestRules() {
        // Without the store package, the check is rejected before any info request is made.
        assertEquals("rejected: Play Store not installed", check {})
        store()
        assertEquals("rejected: Activity is null", p { m.requestInAppUpdate(false, it) })
        host.resume(act)
        assertEquals("rejected: Update info is null", p { m.requestInAppUpdate(false, it) })
        // None of these three infos leads to an update. The request after them still fails with
        // "Update info is null", so a rejected check stores nothing.
        for (info in listOf(AppUpdateInfo(1, 0, 1), AppUpdateInfo(3, 1), AppUpdateInfo(2, 0)))
            assertEquals("rejected: Update is not available", check { it.task.setResult(info) })
        assertEquals("rejected: Update info is null", p { m.requestInAppUpdate(false, it) })
        // A cancelled request and a failed request each reject the promise. The failure passes its
        // exception message through unchanged.
        assertEquals("rejected: Update info request canceled", check { it.cancel.cancel() })
        assertEquals("rejected: offline", check { it.task.setException(Exception("offline")) })
        assertEquals("resolved: null", check { it.task.setResult(AppUpdateInfo(2, 1)) })
        assertEquals("resolved: null", p { m.requestInAppUpdate(false, it) })
        assertEquals(1, shadowOf(act).nextStartedActivityForResult.intent.getIntExtra("type", -1))
    }

    @Test
    fun activityResults() {
        // On code 1010: a cancel rejects, result 1 rejects as a failure, and result 2 leaves the
        // promise open. Any other request code, or a listener that has been removed, leaves it
        // open as well.
        assertEquals("rejected: User canceled update", result(1010, RESULT_CANCELED))
        assertEquals("rejected: Update failed", result(1010, 1))
        assertEquals("pending", result(1010, 2))
        assertEquals("pending", result(7, RESULT_OK))
        assertEquals("pending", result(1010, RESULT_OK, unregister = true))
    }

    @Test
    fun installStatuses() {
        ShadowLog.clear()
        // Statuses 11, 5 and 6 become DOWNLOADED, FAILED and CANCELED events, in that order.
        // Statuses 1 and 4 are only logged under IN_APP_UPDATE.
        for (s in listOf(11, 5, 6, 1, 4)) AppUpdateManager.deliver(InstallState(s, 10, 10))
        assertEquals(listOf("{totalBytes=10.0, downloadedBytes=10.0, status=DOWNLOADED}", "{status=FAILED}", "{status=CANCELED}"),
            events("downloadStatusEvent"))
        assertEquals(listOf("Install status: 1", "Install status: 4"), ShadowLog.getLogsForTag("IN_APP_UPDATE").map { it.msg })
        // Once the host is destroyed, the install listener no longer emits, so the count stays at
        // 3.
        host.destroy()
        AppUpdateManager.deliver(InstallState(5, 0, 0))
        assertEquals(3, events("downloadStatusEvent").size)
    }

    @Test
    fun timers() {
        // Advances the main looper by 400 ms and then drains the looper of the module's background
        // timer thread, where the events are posted.
        fun tick() {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
            ShadowLooper.getAllLoopers().filter { it.thread.name == "RNEOBackgroundTimerThread" }.forEach { shadowOf(it).idle() }
        }
        // Trace over 3 ticks (1200 ms): the interval fires at 400 and 800, the timeout at 1000,
        // and the interval again at 1200. The 200 ms timeout was cleared at once, and clearing the
        // unknown id 99 has no effect.
        val t = m.setTimeout(1000.0)
        val i = m.setInterval(400.0)
        m.clearTimeout(m.setTimeout(200.0))
        m.clearTimeout(99.0)
        repeat(3) { tick() }
        m.clearInterval(i)
        repeat(2) { tick() }
        // After clearInterval, the two extra ticks add nothing.
        assertEquals(listOf(i, i, t, i).map { "{id=$it}" }, events("onTimeoutEvent"))
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    fun deviceFacts() {
        assertEquals("EOExample/1.0 (Android 15)", m.getUserAgent())
        // isTablet is private and is called through reflection. The sw600dp qualifier makes it
        // true here.
        assertEquals(true, RNEOUtilitiesModule::class.java.getDeclaredMethod("isTablet").apply { isAccessible = true }(m))
        ShadowViewConfiguration.setHasPermanentMenuKey(false)
        // Without a permanent menu key, the height is the system's landscape navigation bar
        // dimension. With the key, it is 0.
        assertEquals(app.resources.getDimensionPixelSize(app.resources.getIdentifier("navigation_bar_height_landscape", "dimen", "android")), m.getNavbarHeight())
        ShadowViewConfiguration.setHasPermanentMenuKey(true)
        assertEquals(0, m.getNavbarHeight())
        val am = shadowOf(app.getSystemService(android.app.ActivityManager::class.java))
        am.setIsLowRamDevice(false); am.setMemoryClass(256)
        // With 256 memory class and no low-RAM flag, the result depends only on whether there are
        // fewer than 4 cores. With 96, the device is always treated as slow.
        assertEquals(Runtime.getRuntime().availableProcessors() < 4, m.isSlowPerformingDevice())
        am.setMemoryClass(96)
        assertEquals(true, m.isSlowPerformingDevice())
        // Each installer package is checked for whether it counts as a store install and whether
        // it counts as Google Play.
        for ((installer, fromStore, play) in listOf(Triple(HUAWEI_STORE_PACKAGE, true, false),
            Triple(GOOGLE_STORE_PACKAGE, true, true), Triple("com.example.sideload", false, false))) {
            shadowOf(app.packageManager).setInstallSourceInfo(app.packageName, installer, installer)
            assertEquals(fromStore to play, m.installedFromStore() to m.isGooglePlayInstaller())
        }
    }

    @Test
    @Config(application = PlainApp::class)
    fun userAgentAndTabletWithoutServices() {
        assertEquals("android", m.getUserAgent())
        assertEquals(false, RNEOUtilitiesModule::class.java.getDeclaredMethod("isTablet").apply { isAccessible = true }(m))
    }

    @Test
    fun activityActions() {
        // Without the store package, and then without a resumed activity, no review is started.
        // Only the third call starts the REVIEW activity, and exactly once.
        fun review() { m.launchInAppReview(); shadowOf(Looper.getMainLooper()).idle() }
        review()
        store(); review()
        host.resume(act); review()
        assertEquals("com.google.android.play.core.review.REVIEW", shadowOf(act).nextStartedActivity.action)
        assertEquals(null, shadowOf(act).nextStartedActivity)
        m.showToast("Saved")
        assertEquals("Saved", ShadowToast.getTextOfLatestToast())
        val imm = app.getSystemService(InputMethodManager::class.java)!!
        // The keyboard is shown first so that hiding it can be observed. The hide is posted, hence
        // the idle.
        imm.showSoftInput(act.findViewById(android.R.id.content), 0)
        m.hideKeyboard()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(false, shadowOf(imm).isSoftInputVisible)
        // exitApp kills the app's own process.
        m.exitApp()
        assertEquals(true, ShadowProcess.wasKilled(Process.myPid()))
    }
}
