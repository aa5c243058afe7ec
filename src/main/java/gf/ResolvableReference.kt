/*
 * ResolvableReference names a stored user, post or record by collection and document id, and looks
 * it up through the app's database only when resolved. StoredImage wraps an image file's uri and
 * decodes it off the main thread. Each class writes its fields to a Parcel in the same order its
 * CREATOR reads them back.
 */
package gf

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import com.quarinex.scanner.MainApp
import com.quarinex.scanner.persisting.firestore.database.FirestoreDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import resolving.Resolvable
import social.SocialUser

/** Parcelable reference to a stored user, post or history record: [kind] is its collection, [id] its document. */
class ResolvableReference<T>(val kind: String, val id: String) : Resolvable<T> {
    /**
     * T is erased at runtime, so this cast checks nothing; the caller must ask for the type that
     * matches kind.
     */
    @Suppress("UNCHECKED_CAST")
    override suspend fun resolve(): T? = (MainApp.getApp().database as FirestoreDatabase).resolve(kind, id) as T?
    fun resolvesTo(user: SocialUser) = kind == USER && id == user.id
    override fun describeContents() = 0
    /**
     * The kind is written before the id, and createFromParcel reads them in that order; swapping
     * one side swaps the fields.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) { dest.writeString(kind); dest.writeString(id) }
    override fun equals(other: Any?) = other is ResolvableReference<*> && other.kind == kind && other.id == id
    /**
     * Hashing only the id agrees with equals, because equal references always have equal ids.
     */
    override fun hashCode() = id.hashCode()

    companion object {
        const val USER = "users"
        const val POST = "posts"
        @JvmField
        val CREATOR = object : Parcelable.Creator<ResolvableReference<Any>> {
            override fun createFromParcel(p: Parcel) = ResolvableReference<Any>(p.readString()!!, p.readString()!!)
            override fun newArray(size: Int) = arrayOfNulls<ResolvableReference<Any>>(size)
        }
    }
}

/** An image that can be had as a uri or as its decoded content. */
interface BitmapSource<T> : Resolvable<T> {
    suspend fun toUri(): Uri?
}

/** An image file kept by the database (profile pictures, post images). */
class StoredImage(private val uri: Uri) : BitmapSource<Bitmap> {
    override suspend fun toUri() = uri
    /**
     * A uri without a path gives null; decoding runs on the IO dispatcher.
     */
    override suspend fun resolve(): Bitmap? = withContext(Dispatchers.IO) { uri.path?.let { BitmapFactory.decodeFile(it) } }
    override fun describeContents() = 0
    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeString(uri.toString())

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<StoredImage> {
            // Parses the string that writeToParcel wrote back into a uri.
            override fun createFromParcel(p: Parcel) = StoredImage(Uri.parse(p.readString()))
            override fun newArray(size: Int) = arrayOfNulls<StoredImage>(size)
        }
    }
}
