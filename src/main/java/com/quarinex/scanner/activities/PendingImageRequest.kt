package com.quarinex.scanner.activities

import android.net.Uri
import input.InputSource

/** An image the user chose for a new post, kept while the cropper runs. */
data class PendingImageRequest(val source: InputSource, val uri: Uri)
