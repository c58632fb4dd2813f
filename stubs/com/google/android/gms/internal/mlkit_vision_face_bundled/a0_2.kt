// Stand-in for an obfuscated helper of Google's bundled ML Kit library (not served here): wraps an
// error in a result.Failure.
package com.google.android.gms.internal.mlkit_vision_face_bundled

import result.Failure

object a0_2 {
    fun a(error: Throwable) = Failure(error)
}
