/*
 * Base for handlers that take an action name and a message and reply through the callback.
 */
package com.eo.android_utils.messages

abstract class MessageListener() {
    abstract fun onReceive(action: String, message: Any, cb: (message: Any) -> Unit)
}
