/*
 * Sealed hierarchy of camera failures in which each nested subtype passes a cause or a built
 * message to a private base constructor and reports isRetryable, which all three subtypes set to
 * false.
 */
package com.quarinex.scanner.camera

sealed class CameraException : Exception {

    abstract val isRetryable: Boolean

    private constructor() : super()

    // message constructor für subtypes
    private constructor(message: String) : super(message)

    // Throwable constructor für PhotoTakingException
    private constructor(cause: Throwable) : super(cause)

    /**
     * Passes the wrapped exception as the cause, so the base message comes from it.
     */
    data class PhotoTakingException(val exception: java.lang.Exception) : CameraException(exception) {
        override val isRetryable: Boolean = false
    }

    /**
     * The message joins all three fields, so ("stop", 3, null) gives "stop: 3. null".
     */
    data class VideoRecordingException(
        val msg: String,
        val errorCode: Int,
        override val cause: Throwable?
    ) : CameraException("$msg: $errorCode. $cause") {
        override val isRetryable: Boolean = false
    }

    data class CannotChangeDuringCapturing(val msg: String) :
        CameraException("Cannot doing this during capture mode: $msg") {
        override val isRetryable: Boolean = false
    }
}
