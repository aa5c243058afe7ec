package auth

import android.content.Context
import android.widget.Toast
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.quarinex.horsescanner.R
import social.AuthenticatedSocialUser

/** The session of the current (possibly guest) account: its user, scan statistics and achievements. */
class AuthSession internal constructor(val uid: String) {
    private val doc get() = FirebaseFirestore.getInstance().collection("users").document(uid)
    private val statistics = Statistics()
    private val achievements = Achievements()

    fun getUser(): AuthenticatedSocialUser =
        AuthService.instance.currentUser?.takeIf { it.id == uid } ?: throw IllegalStateException("The session of $uid has ended")
    fun getStatistics() = statistics
    fun getAchievements() = achievements
    /** Records the time of the session's last activity. */
    fun save() { doc.update("lastActive", System.currentTimeMillis()) }

    /** Scan counts; each call is stored at once. */
    inner class Statistics {
        private fun count(field: String, by: Long = 1) { doc.update(field, FieldValue.increment(by)) }
        fun countScan(context: Context) = count("scans")
        fun countRerun(context: Context) = count("reruns")
        fun countHumanScan(context: Context) = count("humanScans")
        /** [count] recognitions in one scan; [bestGuess] is the breed recognized best. */
        fun countRecognitions(context: Context, count: Int, bestGuess: breeds.Breed?) = count("recognitions", count.toLong())
        fun getScannedBreeds(): Collection<String> = getUser().stats.scannedBreedInfos.keys
        /** Remembers the first scan of a breed; a breed scanned before stays as it is. */
        fun addScannedBreed(breedKey: String) {
            val scanned = getUser().stats.scannedBreedInfos
            if (breedKey in scanned) return
            doc.update("scanned", scanned.mapValues { it.value.firstScanDateTime.time } + (breedKey to System.currentTimeMillis()))
        }
    }

    inner class Achievements {
        fun addPoints(points: Int) { doc.update("points", FieldValue.increment(points.toLong())) }
        fun getAll(): Map<String, data.Achievement> = getUser().gamingProfile.allAchievement
        /**
         * With [evaluate], achievements earned but not yet recorded are unlocked now and give their treats; [notify]
         * shows a toast for each, [persist] stores them.
         */
        fun save(context: Context, evaluate: Boolean, notify: Boolean, persist: Boolean) {
            if (!evaluate) return
            val all = getAll().values
            val earned = all.filter { it.isUnlocked() && !it.isRecorded }
            if (earned.isEmpty()) return
            if (persist) {
                val now = System.currentTimeMillis()
                val unlocked = all.filter { it.isRecorded }.associate { it.id to it.unlockedDateTime!!.time } + earned.associate { it.id to now }
                doc.update(mapOf("unlocked" to unlocked, "points" to FieldValue.increment(earned.sumOf { it.type.treats }.toLong())))
            }
            if (notify) earned.forEach { Toast.makeText(context, context.getString(R.string.achievement_unlocked, it.type.title), Toast.LENGTH_LONG).show() }
        }
    }

    companion object {
        @JvmStatic fun getCurrent(): AuthSession? = AuthService.instance.session
        @JvmStatic fun getCurrentUser(): AuthenticatedSocialUser? = AuthService.instance.currentUser
    }
}
