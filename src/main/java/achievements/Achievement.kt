/*
 * Defines the fixed set of achievements, each with an id, a localized title and description, a
 * treat reward and a predicate over UserStats that decides whether it is earned. The companion
 * builds them once into byId, keyed by id, for lookup elsewhere. Title and description are read
 * from resources through the app context on every access, so they follow the current locale.
 */
package achievements

import androidx.annotation.StringRes
import com.quarinex.horsescanner.R
import com.quarinex.scanner.MainApp
import com.quarinex.scanner.ai.siwalu.BreedKeys
import data.UserStats

/** The definition of an achievement: what earns it and how many treats (points) it gives. */
class Achievement private constructor(
    val id: String, @StringRes private val titleRes: Int, @StringRes private val descriptionRes: Int, val treats: Int,
    internal val isEarned: (UserStats) -> Boolean
) {
    val key get() = id
    val title: String get() = MainApp.getAppContext().getString(titleRes)
    val description: String? get() = MainApp.getAppContext().getString(descriptionRes)
    /** Drawable of the badge; null means the default badge. */
    val iconResource: Int? get() = null

    companion object {
        /**
         * associateBy keeps the last entry when ids repeat, so ids must stay unique. scanAllClosed
         * also needs a non-empty closed-world key list, so an empty list never awards its 1000
         * treats.
         */
        @JvmField
        val byId: Map<String, Achievement> = listOf(
            Achievement("scanFirstClosed", R.string.achievement_scan_first_closed, R.string.achievement_scan_first_closed_description, 50) {
                it.scannedBreedInfosClosedWorld.isNotEmpty()
            },
            Achievement("scanAllClosed", R.string.achievement_scan_all_closed, R.string.achievement_scan_all_closed_description, 1000) { s ->
                BreedKeys.getClosedWorldBreedKeys().let { it.isNotEmpty() && s.scannedBreedInfosClosedWorld.size >= it.size }
            },
            Achievement("scanHuman", R.string.achievement_scan_human, R.string.achievement_scan_human_description, 10) { it.humanScans > 0 },
            Achievement("scans10", R.string.achievement_scans_10, R.string.achievement_scans_10_description, 20) { it.scans >= 10 },
            Achievement("scans100", R.string.achievement_scans_100, R.string.achievement_scans_100_description, 200) { it.scans >= 100 },
        ).associateBy { it.id }
    }
}
