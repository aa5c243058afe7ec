/*
 * Checks whether an image contains a horse by running an object detector inside an IntentService.
 * A caller invokes detect, which starts the service with the image URI and a ResultReceiver, then
 * suspends until that receiver reports back. onHandleIntent loads the image, runs isHorseDetected
 * and sends either a success code with a boolean or an error code to the receiver. The receiver
 * then resumes the caller with that result or an exception.
 */
package com.quarinex.scanner.services

import android.app.IntentService
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.ResultReceiver

import com.quarinex.scanner.ai.siwalu.ObjectDetector
import com.quarinex.scanner.exceptions.BitmapLoadingFailed

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import util.BitmapLoader
import util.Logger
import util.Preconditions
import base.tag

import pe.NetworkConstants

class DetectorService : IntentService {

    companion object {
        private val logTag = DetectorService::class.java.simpleName

        val extraImageSrc = "EXTRA_IMAGE_SRC"
        val extraResultReceiver = "EXTRA_RESULT_RECEIVER"
        val extraResultDetection = "EXTRA_RESULT_DETECTION"
        val resultSuccessCode = 100
        private val resultErrorCode = 200

        /**
         * Handler() binds to the calling thread's Looper, so this must be called from a thread
         * that has one. The continuation is resumed only through ServiceResultReceiver.
         */
        suspend fun detect(context: Context, uri: Uri): Boolean =
             suspendCancellableCoroutine { continuation ->
                val resultReceiver = ServiceResultReceiver(continuation, Handler())
                 val intent = createIntent(context, uri, resultReceiver)
                context.startService(intent)
                // Cancelling the coroutine stops the service.
                continuation.invokeOnCancellation {
                    context.stopService(intent)
                }
        }
        
        /**
         * Converts the service's result code into a value for the suspended caller, or an
         * exception.
         */
        private class ServiceResultReceiver(
            private val continuation: CancellableContinuation<Boolean>,
            handler: Handler
        ) : ResultReceiver(handler) {

            override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
                (resultCode == resultSuccessCode).let { success ->
                    if (success) {
                        // A missing bundle or key gives false.
                        val result = resultData?.getBoolean(extraResultDetection) ?: false
                        continuation.resume(result)
                    } else {
                        // Any code other than resultSuccessCode, including resultErrorCode, makes
                        // detect throw.
                        continuation.resumeWithException(IllegalStateException("Service ran with error"))
                    }
                }
            }
        }
        
        fun createIntent(context: Context, imgUri: Uri, resultReceiver: ResultReceiver) : Intent {
            return Intent(context, DetectorService::class.java).apply {
                putExtra(extraImageSrc, imgUri.toString())
                putExtra(extraResultReceiver, resultReceiver)
            }
        }
    }

    /**
     * Returns null when remote config disables the detector, and isHorseDetected reads that as a
     * positive detection.
     */
    private fun createDetector(): ObjectDetector? {
        return if (NetworkConstants.remoteConfig().isDetectorEnabled()) {
            Logger.info(tag(), "Initializing the detector.")
            ObjectDetector()
        } else null
    }

    fun isHorseDetected(imgUri: Uri): Boolean {
        Preconditions.checkUri(imgUri)
        return try {
            val inputImage: Bitmap = BitmapLoader.load(imgUri)
            return try {
                // The detector is closed in finally, even when detect throws.
                val detectionResult = createDetector()?.let { detector ->
                    try {
                        detector.detect(inputImage)
                    } finally {
                        detector.close()
                    }
                }
                if (detectionResult == null) { // Detector feature is disabled
                    true
                } else {
                    val horseCandidates = detectionResult.candidates().filter { it.label().category().isHorse }
                    // Only horse candidates count, and the check is strict: a confidence of
                    // exactly 0.5 is not enough, while 0.51 returns true.
                    horseCandidates.any { it.confidence > 0.5 }
                }
            } finally {
                // The bitmap is recycled whether detection succeeds or throws.
                inputImage.recycle()
            }
        } catch (e: BitmapLoadingFailed) {
            // A bitmap load failure is rethrown as IllegalArgumentException. onHandleIntent
            // catches it and turns it into an error result.
            throw IllegalArgumentException("The original image could not be loaded.", e)
        }
    }

    @Suppress("DEPRECATION")
    constructor(name: String) : super(name)
    constructor() : this(logTag)

    override fun onHandleIntent(intent: Intent?) {
        // If the image extra or the receiver extra is missing, the service returns without sending
        // any result.
        val imgUri = intent?.getStringExtra(extraImageSrc)?.let { Uri.parse(it) } ?: return
        val resultReceiver = intent?.getParcelableExtra<ResultReceiver>(extraResultReceiver) ?: return
        val horseDetected = try {
            isHorseDetected(imgUri)
        } catch (e: Exception) {
            Logger.logException(logTag, e)
            // Any exception, including a failed load, becomes null, and null leads to the error
            // code.
            null
        }
        if (horseDetected != null) {
            Bundle().apply {
                putBoolean(extraResultDetection, horseDetected)
            }.let {
                resultReceiver.send(resultSuccessCode, it)
            }
        } else {
            // Bundle.EMPTY is sent here, and the receiver ignores the data on error.
            resultReceiver.send(resultErrorCode, Bundle.EMPTY)
        }
    }
}
