/*
 * Callback for an activity result, given only its request and result codes.
 */
package com.eo.react_native_eo_utilities

interface RNEOActivityEventListener {
  fun onActivityResult(requestCode: Int, resultCode: Int)
}
