package com.eo.react_native_eo_social_login

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.app.Application
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Looper
import com.eo.example.ExampleActivity
import com.eo.example.ExampleHost
import com.eo.example.ExamplePromise
import com.facebook.login.LoginManager
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationService
import net.openid.appauth.TokenResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class SocialLoginTest {
    /**
     * Under the default test application, Google is listed even without Play Services. Under this
     * one it is not.
     */
    class PlainApp : Application()

    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var host: ExampleHost
    private lateinit var activity: ExampleActivity
    private lateinit var module: RNSocialLoginModule

    @Before
    fun setUp() {
        AuthorizationService.issued.clear()
        AuthorizationService.tokenRequests.clear()
        host = ExampleHost(app)
        // The activity is resumed on the host, so the module has a current activity to start the
        // picker and login pages from.
        activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
        host.resume(activity)
        module = host.module("RNEOSocialLogin")
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun gms() = shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.google.android.gms" })
    private fun providers() = (ExamplePromise().also { module.getProvidersList(it); idle() }.value as ReadableArray).toArrayList()
    private fun login(provider: String) = ExamplePromise().also { module.login(provider, it); idle() }
    /**
     * Pops the next activity started for result, or gives null. Each call consumes one entry.
     */
    private fun started() = shadowOf(activity).nextStartedActivityForResult
    /**
     * Delivers the result through the host and then drains the main looper, so callbacks posted
     * there settle the promise.
     */
    private fun result(code: Int, rc: Int, data: Intent?) { host.activityResult(activity, code, rc, data); idle() }
    /**
     * Polls up to 500 times with a 10 ms sleep, about 5 seconds, for work that completes outside
     * the main looper. It does not fail on timeout; the assertion after it does.
     */
    private fun until(done: () -> Boolean) = repeat(500) { if (!done()) { Thread.sleep(10); idle() } }
    /**
     * Null when the promise resolved with null rather than a map.
     */
    private fun token(p: ExamplePromise) = (p.value as ReadableMap?)?.toHashMap()
    /**
     * Shaped like the intent the account picker returns, with only the chosen account name.
     */
    private fun picked(name: String) = Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, name)

    @Test
    fun providersWithClientIdOrPlayServices() {
        assertEquals(listOf("facebook", "google"), providers())
    }

    @Test
    @Config(application = PlainApp::class)
    fun withoutClientIdGoogleNeedsPlayServices() {
        assertEquals(listOf("facebook"), providers())
        assertEquals("Not available", login("google").error)
        assertEquals(null, started())
        gms()
        assertEquals(listOf("facebook", "google"), providers())
    }

    @Test
    fun googleThroughAccountPicker() {
        gms()
        shadowOf(AccountManager.get(app)).addAuthenticator("com.google")
        // Registers a Google account and stores a token for the email scope. A null token leaves
        // the account without one.
        fun account(n: String, t: String?) = Account(n, "com.google").also {
            shadowOf(AccountManager.get(app)).addAccount(it)
            AccountManager.get(app).setAuthToken(it, "oauth2:https://www.googleapis.com/auth/userinfo.email", t)
        }
        account("a@x.com", "tok-a")
        account("b@x.com", null)

        var p = login("google")
        val pick = started()
        // The picker uses request code 200 and offers only "com.google" accounts.
        assertEquals(200, pick.requestCode)
        assertEquals("com.google", pick.intent.getStringArrayExtra("allowableAccountTypes")!!.single())
        result(200, RESULT_OK, picked("a@x.com"))
        until { p.isSettled }
        assertEquals(mapOf("token" to "tok-a", "is_jwt" to false), token(p))

        // b has no token yet: consent is asked for with 201, whose result is read like a pick
        p = login("google")
        started()
        result(200, RESULT_OK, picked("b@x.com"))
        // Waits until the module itself starts the consent screen with code 201. The promise must
        // still be open at that point.
        until { started()?.also { assertEquals(201, it.requestCode) } != null }
        assertFalse(p.isSettled)
        // The token exists only after consent, so the 201 result, read like a pick, now finds it.
        account("b@x.com", "tok-b")
        result(201, RESULT_OK, picked("b@x.com"))
        until { p.isSettled }
        assertEquals("tok-b", token(p)!!["token"])

        p = login("google")
        // A cancelled pick settles the promise exactly once, with null.
        result(200, RESULT_CANCELED, null)
        assertEquals(1, p.settledCount)
        assertEquals(null, p.value)
    }

    @Test
    fun googleThroughOAuthWithClientId() {
        // The authorization page opens with the client id, then the redirect comes back with the query
        fun redirect(query: String) = login("google").also {
            val page = started()
            // The OAuth page uses request code 300, unlike the picker's 200.
            assertEquals(300, page.requestCode)
            val uri = page.intent.data!!
            assertEquals("example-client-id.apps.googleusercontent.com", uri.getQueryParameter("client_id"))
            assertEquals("${app.packageName}:/oauth2callback", uri.getQueryParameter("redirect_uri"))
            // The state from the request is echoed back in the redirect so that the response
            // matches the pending request.
            val state = uri.getQueryParameter("state")
            result(300, RESULT_OK, Intent().setData(Uri.parse("${app.packageName}:/oauth2callback?$query&state=$state")))
        }
        // Two rounds in a row show that each login makes its own code exchange. Exchanges are
        // queued and taken from the front.
        for (code in listOf("c1", "c2")) {
            val p = redirect("code=$code")
            val exchange = AuthorizationService.tokenRequests.removeAt(0)
            assertEquals(code, exchange.request.authorizationCode)
            // Stands in for the token endpoint answering with a token and no error.
            exchange.callback.onTokenRequestCompleted(TokenResponse("tok-$code"), null)
            assertEquals(mapOf("token" to "tok-$code", "is_jwt" to false), token(p))
        }
        val p = login("google")
        result(300, RESULT_CANCELED, null)
        assertEquals(1, p.settledCount)
        assertEquals(null, p.value)
        // Denied consent or a failed exchange rejects; an exchange without a token resolves null
        assertEquals("access_denied", redirect("error=access_denied").error)
        val failed = redirect("code=c3")
        // An exchange that fails rejects the promise with the exception's error text.
        AuthorizationService.tokenRequests.removeAt(0).callback.onTokenRequestCompleted(null, AuthorizationException("invalid_grant"))
        assertEquals("invalid_grant", failed.error)
        val empty = redirect("code=c4")
        AuthorizationService.tokenRequests.removeAt(0).callback.onTokenRequestCompleted(null, null)
        assertEquals(listOf(1, null), listOf(empty.settledCount, empty.value))
    }

    @Test
    fun facebook() {
        fun fb(rc: Int, vararg extras: Pair<String, String>) = login("facebook").also {
            // The Facebook login is started with LoginManager's own request code.
            assertEquals(LoginManager.REQUEST_CODE, started().requestCode)
            result(12345, rc, null) // not Facebook's request: left to others
            assertFalse(it.isSettled)
            result(LoginManager.REQUEST_CODE, rc, Intent().apply { extras.forEach { (k, v) -> putExtra(k, v) } })
        }
        // With an id_token, that token is returned and is_jwt is true. With only an access_token,
        // the access token is returned and is_jwt is false. A cancel resolves null once, and an
        // error extra rejects with its text.
        assertEquals(mapOf("token" to "jwt", "is_jwt" to true), token(fb(RESULT_OK, "access_token" to "at", "id_token" to "jwt")))
        assertEquals(mapOf("token" to "at2", "is_jwt" to false), token(fb(RESULT_OK, "access_token" to "at2")))
        fb(RESULT_CANCELED).let { assertEquals(1, it.settledCount); assertEquals(null, it.value) }
        assertEquals("denied", fb(RESULT_OK, "error" to "denied").error)
    }
}
