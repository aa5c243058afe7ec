package media

/** The MIME type of the images the app stores and shares. */
object ImageMimeTypes {
    @JvmStatic
    fun get() = "image/*"
}
