/*
 * Records how a promise settled. Every resolve and reject overload leads to settle, which stores
 * the value or an error message, counts the settlement and releases a one-shot latch. A caller on
 * another thread blocks in await for at most five seconds, and isSettled and settledCount show
 * whether and how often the promise settled.
 */
package com.eo.example

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** The JS side of one call: what it resolved with, or its rejection. */
class ExamplePromise : Promise {
    private val settled = CountDownLatch(1)
    /**
     * Counts every settlement, not only the first, so a test can see a promise answered twice.
     * Each later settlement overwrites value and error.
     */
    @Volatile var settledCount = 0
    @Volatile var value: Any? = null
    @Volatile var error: String? = null
    val isSettled get() = settledCount > 0

    /** Waits for a promise that a worker thread settles. */
    fun await(): ExamplePromise = apply { settled.await(5, TimeUnit.SECONDS) }

    override fun resolve(value: Any?) = settle(value, null)
    /**
     * The error kept is the message if given, else the code: reject("E", null as String?) stores
     * "E".
     */
    override fun reject(code: String, message: String?) = settle(null, message ?: code)
    override fun reject(code: String, throwable: Throwable?) = settle(null, throwable?.message ?: code)
    override fun reject(code: String, message: String?, throwable: Throwable?) = settle(null, message ?: code)
    override fun reject(throwable: Throwable) = settle(null, throwable.message ?: throwable.toString())
    override fun reject(throwable: Throwable, userInfo: WritableMap) = reject(throwable)
    override fun reject(code: String, userInfo: WritableMap) = settle(null, code)
    override fun reject(code: String, throwable: Throwable?, userInfo: WritableMap) = reject(code, throwable)
    override fun reject(code: String, message: String?, userInfo: WritableMap) = reject(code, message)
    override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) =
        settle(null, message ?: throwable?.message ?: code)
    override fun reject(message: String) = settle(null, message)

    private fun settle(value: Any?, error: String?) {
        this.value = value
        this.error = error
        settledCount++
        settled.countDown()
    }

    override fun toString() = if (error != null) "rejected: $error" else "resolved: $value"
}
