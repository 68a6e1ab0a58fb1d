/*
 * Exposes Facebook and Google sign-in to JavaScript, resolving a promise with a token map or null.
 * login starts the provider's UI and keeps the promise in mLoginCallback, a single pending slot.
 * Results come back through onActivityResult, which routes by request code. sendLoginCallback or a
 * rejection then clears the slot. With Play services present, Google uses the device account
 * picker plus GoogleAuthUtil; otherwise it uses a browser authorization flow that needs a
 * ClientIdApplication. Facebook results are forwarded to the SDK's callback manager.
 */
package com.eo.react_native_eo_social_login

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.google.android.gms.auth.GoogleAuthUtil
import com.google.android.gms.auth.UserRecoverableAuthException
import com.google.android.gms.common.AccountPicker
import net.openid.appauth.AuthState
import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationResponse
import net.openid.appauth.AuthorizationService
import net.openid.appauth.AuthorizationServiceConfiguration

class RNSocialLoginModule(private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext), ActivityEventListener {

		companion object {
			const val PROVIDER_FACEBOOK = "facebook"
			const val PROVIDER_GOOGLE = "google"
			const val LOGIN_GOOGLE_ACCOUNT_REQUEST_CODE = 200
			const val LOGIN_GOOGLE_ACCOUNT_REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR = 201
			const val LOGIN_GOOGLE_OAUTH2_REQUEST_CODE = 300
			private const val LOGIN_GOOGLE_SCOPE = "oauth2:https://www.googleapis.com/auth/userinfo.email"
		}
	/**
	 * Holds the promise of the login in progress; a new login call replaces it.
	 */
	private var mLoginCallback: Promise? = null
	/**
	 * Receives the Facebook activity results forwarded from onActivityResult.
	 */
	private val mFacebookCallbackManager: CallbackManager = CallbackManager.Factory.create()

	override fun getName(): String {
		return "RNEOSocialLogin"
	}

	@ReactMethod
	fun getProvidersList(cb: Promise) {
		val providers = arrayListOf(
			PROVIDER_FACEBOOK,
			PROVIDER_GOOGLE
		)
		val array = Arguments.createArray()
		for (provider in providers) {
			// Example: with no Play services and an application that is not a ClientIdApplication,
			// the list resolves to just facebook.
			if (
				provider == PROVIDER_GOOGLE &&
				!Utils.isGooglePlayServicesAvailable(reactContext) &&
				reactContext.currentActivity?.application !is ClientIdApplication
			) {
				continue
			}
			array.pushString(provider)
		}
		cb.resolve(array)
	}

	override fun initialize() {
		super.initialize()
		// Registered here and removed in onCatalystInstanceDestroy, so activity results reach this
		// module only while it is alive.
		reactContext.addActivityEventListener(this)
	}

	@ReactMethod
	fun login(provider: String, cb: Promise) {
		when {
			provider == PROVIDER_GOOGLE -> {
				if (Utils.isGooglePlayServicesAvailable(reactContext)) {
					// The picker offers only Google accounts; its result returns under
					// LOGIN_GOOGLE_ACCOUNT_REQUEST_CODE.
					val chooseAccountIntent = AccountPicker.newChooseAccountIntent(AccountPicker.AccountChooserOptions.Builder().setAllowableAccountsTypes(listOf("com.google")).build())
					try {
						(reactContext.currentActivity ?: throw Exception("No current activity"))
							.startActivityForResult(chooseAccountIntent, LOGIN_GOOGLE_ACCOUNT_REQUEST_CODE, null)
						// Stored only after the picker has launched. Without an activity, or on a
						// launch exception, the promise is rejected directly instead.
						mLoginCallback = cb
					} catch (ex: Exception) {
						cb.reject(ex)
					}
				} else {
					if (reactContext.currentActivity?.application is ClientIdApplication) {
						// Without Play services, an authorization-code request opens in a browser
						// custom tab, using the client id the application supplies.
						val serviceConfig = AuthorizationServiceConfiguration(
							Uri.parse("https://accounts.google.com/o/oauth2/auth"),
							Uri.parse("https://oauth2.googleapis.com/token")
						)
						// The redirect URI uses the package name as its scheme, for example
						// com.example.app:/oauth2callback.
						val requestBuilder = AuthorizationRequest.Builder(
							serviceConfig,
							(reactContext.currentActivity!!.application as ClientIdApplication).getClientId(),
							"code",
							Uri.parse("${reactContext.applicationContext.packageName}:/oauth2callback")
						)
						requestBuilder.setScope("profile")
						val request = requestBuilder.build()
						val authService = AuthorizationService(reactContext)
						val customTabIntent = authService.createCustomTabsIntentBuilder(request.toUri()).build()
						val authIntent = authService.getAuthorizationRequestIntent(request, customTabIntent)
						reactContext.currentActivity?.startActivityForResult(authIntent, LOGIN_GOOGLE_OAUTH2_REQUEST_CODE)
						mLoginCallback = cb
					} else {
						cb.reject(Exception("Not available"))
					}
				}
			}
			provider == PROVIDER_FACEBOOK -> {
				mLoginCallback = cb
				val currentActivity = reactContext.currentActivity
				if (currentActivity != null) {
					// Logging out first drops any cached Facebook session before the new login
					// starts.
					LoginManager.getInstance().logOut()
					LoginManager.getInstance().logInWithReadPermissions(currentActivity, listOf("public_profile", "email"))
					// The callback fires when the forwarded activity result is processed. Each
					// outcome unregisters it, so the next login registers afresh.
					LoginManager.getInstance().registerCallback(mFacebookCallbackManager, object : FacebookCallback<LoginResult> {
						override fun onCancel() {
							LoginManager.getInstance().unregisterCallback(mFacebookCallbackManager)
							// Cancel resolves the promise with null rather than rejecting.
							sendLoginCallback(null)
						}

						override fun onError(exception: FacebookException) {
							LoginManager.getInstance().unregisterCallback(mFacebookCallbackManager)
							mLoginCallback?.reject(exception)
							mLoginCallback = null
						}

						override fun onSuccess(result: LoginResult) {
							LoginManager.getInstance().unregisterCallback(mFacebookCallbackManager)
							val jwt = result.authenticationToken?.token
							// prefer the authentication token (JWT), otherwise fall back to the access token
							if (jwt != null) {
								sendLoginCallback(jwt, true)
							} else {
								sendLoginCallback(result.accessToken?.token)
							}
						}
					})
				} else {
					mLoginCallback?.reject(Exception("No current activity"))
					mLoginCallback = null
				}
			}
			else -> { }
		}
	}

	override fun onActivityResult(activity: Activity?, requestCode: Int, resultCode: Int, data: Intent?) {
		// Both the account picker and the recovery screen launched below end here, so a recovered
		// error repeats the token fetch.
		if (requestCode == LOGIN_GOOGLE_ACCOUNT_REQUEST_CODE || requestCode == LOGIN_GOOGLE_ACCOUNT_REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR) { // Google account
			if (resultCode == Activity.RESULT_OK) {
				val accountName = data?.getStringExtra(AccountManager.KEY_ACCOUNT_NAME)
				// GoogleAuthUtil.getToken blocks on the network, so it runs on a new thread. Every
				// outcome is posted back to the native modules queue, where the promise is
				// settled.
				Thread(Runnable {
					try {
						// A missing account name throws here and is rejected through the generic
						// catch below.
						val account = Account(accountName!!, "com.google")
						val token = GoogleAuthUtil.getToken(reactContext.currentActivity, account, LOGIN_GOOGLE_SCOPE)
						reactContext.runOnNativeModulesQueueThread { sendLoginCallback(token) }
					} catch (userRecoverableException: UserRecoverableAuthException) {
						reactContext.runOnNativeModulesQueueThread {
							try {
								reactContext.currentActivity?.startActivityForResult(userRecoverableException.intent, LOGIN_GOOGLE_ACCOUNT_REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR, null)
							} catch (relaunchException: Exception) {
								try {
									reactContext.runOnNativeModulesQueueThread {
										mLoginCallback?.reject(relaunchException)
										mLoginCallback = null
									}
								} catch (e: Exception) { }
							}
						}
					} catch (exception: Exception) {
						try {
							reactContext.runOnNativeModulesQueueThread {
								mLoginCallback?.reject(exception)
								mLoginCallback = null
							}
						} catch (e: Exception) { }
					}
				}).start()
			} else {
				// A cancelled picker resolves null instead of rejecting.
				mLoginCallback?.resolve(null)
				mLoginCallback = null
			}
		} else if (requestCode == LOGIN_GOOGLE_OAUTH2_REQUEST_CODE) {
			// A cancelled or empty result resolves null. Otherwise the response's authorization
			// data is exchanged for a token; an authorization or exchange error rejects.
			if (resultCode != Activity.RESULT_CANCELED && data != null) {
				val authResponse = AuthorizationResponse.fromIntent(data)
				val authException = AuthorizationException.fromIntent(data)
				val authState = AuthState(authResponse, authException)

				if (authResponse != null && reactContext.currentActivity != null) {
					val authService = AuthorizationService(reactContext.currentActivity!!)
					// The code in the response is exchanged for tokens asynchronously; only the
					// access token is returned, with is_jwt false.
					authService.performTokenRequest(authResponse.createTokenExchangeRequest()) { tokenResponse, exception ->
						if (tokenResponse != null && exception == null) {
							authState.update(tokenResponse, exception)
							sendLoginCallback(tokenResponse.accessToken)
						} else if (exception != null) {
							mLoginCallback?.reject(exception)
							mLoginCallback = null
						} else {
							sendLoginCallback(null)
						}
					}
				} else if (authException != null) {
					mLoginCallback?.reject(authException)
					mLoginCallback = null
				} else {
					sendLoginCallback(null)
				}
			} else {
				sendLoginCallback(null)
			}
		} else { //Facebook
			// Any other request code goes to the Facebook callback manager, which drives the
			// callback registered in login.
			mFacebookCallbackManager.onActivityResult(requestCode, resultCode, data)
		}
	}

	override fun onNewIntent(intent: Intent?) {}

	/**
	 * A null or empty token resolves null; otherwise it resolves a map of token and is_jwt, with
	 * is_jwt false unless passed. Example: a Facebook JWT gives is_jwt true and an access token
	 * gives false. The slot is cleared either way.
	 */
	private fun sendLoginCallback(token: String?, is_jwt: Boolean? = null) {
		if (token == null || token.isEmpty()) {
			mLoginCallback?.resolve(null)
		} else {
			val params = Arguments.createMap()
			params.putString("token", token)
			params.putBoolean("is_jwt", is_jwt ?: false)
			mLoginCallback?.resolve(params)
		}
		mLoginCallback = null
	}

	override fun onCatalystInstanceDestroy() {
		super.onCatalystInstanceDestroy()
		reactContext.removeActivityEventListener(this)
	}
}
