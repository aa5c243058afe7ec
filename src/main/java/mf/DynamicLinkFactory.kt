package mf

import android.net.Uri
import breeds.Breed
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

/** Links to the app's pages that can be shared. */
object DynamicLinkFactory {
    /** The link of the breed's page; fails for a breed without a page. */
    @JvmStatic
    fun createShareLink(breed: Breed): Task<Uri> {
        val url = breed.urlForBreedDetailPage
            ?: return Tasks.forException(IllegalArgumentException("The breed ${breed.key} has no page to share."))
        return Tasks.forResult(Uri.parse(url))
    }
}
