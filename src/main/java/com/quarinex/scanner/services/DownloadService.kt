/*
 * Downloads the labels and model files for offline classification from the inference server, or
 * deletes them. requestDownloadIfAppropriate queues a download only when offline mode is unlocked
 * and enabled and the model is not yet present. A single background thread runs one download at a
 * time. Each file is written to a ".part" file and then renamed into place.
 */
package com.quarinex.scanner.services

import billing.BillingManager
import com.quarinex.scanner.ai.siwalu.ModelFile
import modelfiles.ModelFileStore
import models.ModelRegistry
import okhttp3.OkHttpClient
import okhttp3.Request
import pe.NetworkConstants
import settings.AppSettings
import util.Logger
import java.io.File
import java.io.IOException
import java.util.concurrent.Executors

/**
 * Downloads the offline classifier's model files (model and labels, from the inference server) for users who
 * unlocked offline mode and switched it on. One download at a time, on a background thread.
 */
object DownloadService {
    private const val TAG = "DownloadService"
    /**
     * With a single thread, a second request waits behind the first instead of running beside it.
     */
    private val executor = Executors.newSingleThreadExecutor()

    @JvmStatic
    fun requestDownloadIfAppropriate() {
        if (!BillingManager.entitlements().isOfflineModeUnlocked) {
            Logger.debug("DownloadService", "Offline mode is locked: no model download")
            return
        }
        if (!AppSettings.getInstance().isOfflineModeEnabled || ModelFileStore.getInstance().isModelFilePresent) return
        Logger.info("DownloadService", "Offline model download requested")
        executor.execute { download() }
    }

    /** Deletes the (broken) files and downloads them again if appropriate. */
    @JvmStatic
    fun redownloadModelFiles() {
        deleteOfflineData()
        requestDownloadIfAppropriate()
    }

    /** Deletes all downloaded offline data. */
    @JvmStatic
    fun deleteOfflineData() {
        // listFiles() is null when the directory is missing, and then nothing is deleted. Each
        // file that cannot be deleted is logged, and the loop goes on.
        ModelFile.getDirectory().listFiles()?.forEach { if (!it.delete()) Logger.warn(TAG, "Could not delete $it") }
    }

    private fun download() {
        // Checked again because a queued request may run after an earlier download has already
        // finished.
        if (ModelFileStore.getInstance().isModelFilePresent) return
        val client = OkHttpClient()
        try {
            // The labels come first. If the model fetch fails, the labels stay in place, and the
            // error is only logged, with no retry.
            fetch(client, "v1/model/labels.txt", ModelRegistry.getInstance().labelsFile.file)
            fetch(client, "v1/model/model.tflite", ModelRegistry.getInstance().modelFile.file)
            Logger.info(TAG, "Offline model downloaded.")
        } catch (e: IOException) {
            Logger.error(TAG, "Offline model download failed: $e")
        }
    }

    private fun fetch(client: OkHttpClient, path: String, target: File) {
        target.parentFile?.let { if (!it.isDirectory && !it.mkdirs()) throw IOException("Cannot create $it") }
        // Streaming into a separate file means the target path only ever holds a complete
        // download. A failed copy can leave the ".part" file behind.
        val partial = File(target.path + ".part")
        val request = Request.Builder().url(NetworkConstants.getInferenceServerUrl() + path).build()
        client.newCall(request).execute().use { response ->
            val body = response.body
            if (!response.isSuccessful || body == null) throw IOException("HTTP ${response.code} for $path")
            partial.outputStream().use { out -> body.byteStream().use { it.copyTo(out) } }
        }
        if (!partial.renameTo(target)) throw IOException("Cannot move $partial to $target")
    }
}
