package intents

import android.content.Context
import android.content.Intent
import android.net.Uri
import breeds.BreedRepository

/**
 * The screen a link names, by its path: /breeds (the breed list), /breeds/<key> (the breed, or the list when the
 * breed data doesn't know the key), /posts/<id> (a post with its comments). Anything else opens the app's start screen.
 */
object DeepLinkIntents {
    private const val ACTIVITIES = "com.quarinex.scanner.activities."

    @JvmStatic
    fun intentFor(context: Context, link: Uri): Intent {
        val path = link.pathSegments
        val id = path.getOrNull(1)
        return when (path.firstOrNull()) {
            "breeds" -> if (id == null || BreedRepository.getInstance().findBreed(id) == null) screen(context, "DatabaseListActivity")
                else screen(context, "BreedActivity").putExtra("com.quarinex.horsescanner.EXTRA_BREED_KEY", id)
            "posts" -> if (id == null) null else screen(context, "PostWithCommentsActivity").putExtra("EXTRA_POST_ID", id)
            else -> null
        } ?: startScreen(context)
    }

    @JvmStatic
    fun startScreen(context: Context): Intent =
        context.packageManager.getLaunchIntentForPackage(context.packageName) ?: screen(context, "MainActivity")

    private fun screen(context: Context, activity: String) = Intent().setClassName(context, ACTIVITIES + activity)
}
