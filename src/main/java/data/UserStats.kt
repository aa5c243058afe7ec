package data

import com.quarinex.scanner.ai.siwalu.BreedKeys
import java.util.Date

/** One breed a user has scanned, with the time of its first scan. */
class ScannedBreedInfo(val breedKey: String, val firstScanDateTime: Date)

/** A user's scan statistics, as stored in the user's document. */
class UserStats(val scans: Long, val reruns: Long, val humanScans: Long, val recognitions: Long, scanned: Map<String, Long>) {
    /** Every scanned breed key (closed- and open-world), by key. */
    val scannedBreedInfos: Map<String, ScannedBreedInfo> = scanned.mapValues { (k, t) -> ScannedBreedInfo(k, Date(t)) }
    val scannedBreedInfosClosedWorld: Map<String, ScannedBreedInfo>
        get() = BreedKeys.getClosedWorldBreedKeys().toSet().let { closed -> scannedBreedInfos.filterKeys { it in closed } }

    fun hasScanned(breedKey: String) = breedKey in scannedBreedInfos
    fun hasScanned(breed: breeds.Breed) = hasScanned(breed.key)
}

/** A user's state for one achievement ([type] is the definition); unlocked ones sort first, then by treats and id. */
class Achievement(val type: achievements.Achievement, private val unlockedAt: Long?, stats: UserStats) : Comparable<Achievement> {
    private val unlocked = unlockedAt != null || type.isEarned(stats)
    val id get() = type.id
    val xPText get() = type.treats.toString()
    fun isUnlocked() = unlocked
    /** Unlocked and stored as such. */
    internal val isRecorded get() = unlockedAt != null
    /** When it was unlocked; now for one earned but not yet saved; null while locked. */
    val unlockedDateTime: Date? get() = if (unlocked) Date(unlockedAt ?: System.currentTimeMillis()) else null
    override fun compareTo(other: Achievement) = compareValuesBy(this, other, { !it.isUnlocked() }, { it.type.treats }, { it.id })
}

/** Points (treats) and achievements of a user. */
class GamingProfile(val points: Long, stats: UserStats, unlocked: Map<String, Long>) {
    /** All of the user's achievements by id. */
    val allAchievement: Map<String, Achievement> = achievements.Achievement.byId.mapValues { (id, type) -> Achievement(type, unlocked[id], stats) }
    val totalXPText get() = points.toString()
    /** Keys of the breeds the user has scanned. */
    val breeds: List<String> = stats.scannedBreedInfos.keys.toList()
}
