/*
 * Tests the achievement screens: the popup for one achievement, the grid of all achievements, the
 * screen of closed-world breeds, and the two teasers on the user's own profile. Each test instance
 * signs in a new user first. It records the scanned breeds arabian and horse and ten scans on the
 * session's statistics, then saves the achievements, so the user has some earned badges and one
 * discovered closed-world breed. A badge or tile counts as earned when its border image comes from
 * the achieved border drawable. Screens are launched from the intents their start helpers fire,
 * and until waits for data that loads later.
 */
package profiles

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.*
import androidx.recyclerview.widget.RecyclerView
import auth.AuthSession
import com.quarinex.horsescanner.R
import com.quarinex.scanner.activities.*
import com.quarinex.scanner.ai.siwalu.BreedKeys
import com.quarinex.scanner.gui.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Issue 9 jobs 1-4, for a user who scanned arabian (closed world), horse (open world), ten scans. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h720dp")
class AchievementScreensTest {
    /**
     * Closed-world breed keys, in the order the grids show them. Only one of the two scanned
     * breeds is among them, which is why the discovered count is 1.
     */
    private val closed = BreedKeys.getClosedWorldBreedKeys()
    /**
     * This runs when the test class is built, so every test gets its own fresh user. The save
     * flags are passed as they stand.
     */
    private val achiever = signIn(name("al")).let {
        val stats = AuthSession.getCurrent()!!.getStatistics()
        stats.addScannedBreed("arabian")
        stats.addScannedBreed("horse")
        repeat(10) { stats.countScan(app) }
        AuthSession.getCurrent()!!.getAchievements().save(app, true, false, true)
        me
    }
    private val breedKey = "com.quarinex.horsescanner.EXTRA_BREED_KEY"

    /**
     * The shadow drawable records which resource the border was created from, so earned and
     * unearned badges can be told apart without drawing them.
     */
    private fun achieved(badge: View) =
        shadowOf(badge.findViewById<ImageView>(R.id.border).drawable).createdFromResId == R.drawable.badge_border_achieved
    private fun popup(id: String): Activity {
        val host = host()
        // startWithUser only starts an intent from host. That intent is then launched as a real
        // activity.
        AchievementPopupActivity.startWithUser(host, id, achiever)
        return launch<AchievementPopupActivity>(next(host))
    }

    @Test
    fun popupShowsTheAchievementAndTheUsersProgress() {
        // Ten scans do not reach scans100, so its badge stays unearned. scans10 is earned.
        val locked = popup("scans100")
        until { locked.text(R.id.achievementTitle) == str(R.string.achievement_scans_100) }
        assertEquals(str(R.string.x_treats, "200"), locked.text(R.id.achievementTreats))
        assertEquals(str(R.string.achievement_scans_100_description), locked.text(R.id.achievementDescription))
        assertFalse(achieved(locked.v(R.id.achievementBadge)))
        val earned = popup("scans10")
        until { achieved(earned.v(R.id.achievementBadge)) }
    }

    @Test
    fun allAchievementsShowsTheUsersBadgesThatOpenTheirPopups() {
        val host = host()
        AllAchievementsActivity.start(host, achiever)
        val a = launch<AllAchievementsActivity>(next(host))
        val grid = a.v<RecyclerView>(R.id.achievementsRecyclerView)
        // The grid shows four badges, and only the first two are earned.
        until { grid.childCount == 4 }
        assertEquals(listOf(true, true, false, false), (0 until 4).map { achieved(grid.getChildAt(it)) })
        // The first badge is scans10. Its popup gets the achievement id and the user as
        // EXTRA_USER.
        grid.getChildAt(0).performClick()
        val popup = opened(a, AchievementPopupActivity::class.java)
        assertEquals("scans10", popup.getStringExtra("com.quarinex.horsescanner.ACHIEVEMENT_ID"))
        assertEquals(achiever.id, popup.ref())
    }

    @Test
    fun catchThemAllCountsClosedWorldBreedsAndOpensScannedOnes() {
        val a = launch<AchievementScanAllClosedActivity>(Intent(app, AchievementScanAllClosedActivity::class.java).putExtra(EXTRA_USER, achiever.asResolvable()))
        // One of all the closed-world breeds is discovered.
        until { a.text(R.id.discoveredBreedsText) == str(R.string.x_x_discovered_breeds, "1", "${closed.size}") }
        assertEquals(str(R.string.x_treats, "1000"), a.text(R.id.treatsText))
        val grid = a.v<RecyclerView>(R.id.breedsRecyclerView)
        until { grid.childCount == closed.size }
        // Only the tile for arabian shows the earned border.
        assertEquals(closed.map { it == "arabian" }, closed.indices.map { achieved(grid.getChildAt(it)) })
        grid.getChildAt(closed.indexOf("arabian")).performClick()
        assertEquals("arabian", next(a).getStringExtra(breedKey))
        // Tapping an undiscovered breed starts nothing.
        grid.getChildAt(closed.indexOfFirst { it != "arabian" }).performClick()
        assertNull(shadowOf(a).nextStartedActivity)
    }

    @Test
    fun profileTeasersOpenTheirScreensAndBadgesAndBreedsHintAtMore() {
        val a = launch<CurrentlyLoggedInUserProfileActivity>()
        val breeds = { a.window.decorView.find(AchievementScanAllClosedTeaser::class.java) }
        val badges = { a.window.decorView.find(FurtherAchievementsTeaser::class.java) }
        val first = { t: View? -> t?.findViewById<LinearLayout>(R.id.teaserFirstRow)?.getChildAt(0) }
        until { first(breeds()) != null && first(badges()) != null }
        // There are more than six closed-world breeds, so the breeds teaser shows its hint that
        // more exist.
        assertTrue(closed.size > 6 && breeds()!!.findViewById<View>(R.id.teaserMore).visibility == View.VISIBLE)
        breeds()!!.performClick()
        assertEquals(achiever.id, opened(a, AchievementScanAllClosedActivity::class.java).ref())
        badges()!!.performClick()
        assertEquals(achiever.id, opened(a, AllAchievementsActivity::class.java).ref())
        first(breeds())!!.performClick()
        assertEquals("arabian", next(a).getStringExtra(breedKey))
        first(badges())!!.performClick()
        assertEquals(achiever.id, opened(a, AchievementPopupActivity::class.java).ref())
    }

    @Test
    fun teasersOfferClosedWorldBreedsAndShowMoreWhenTheyOverflow() {
        val a = host()
        // itemCount is set before show, so the number of slots is fixed before the items are
        // picked. keys reads the picked items.
        class Breeds(slots: Int) : AchievementScanAllClosedTeaser(a, null) {
            init { itemCount = slots; show(a, achiever) }
            val keys get() = itemsToShow.map { it.key }
        }
        val more = { t: View -> t.findViewById<View>(R.id.teaserMore).visibility == View.VISIBLE }
        val all = Breeds(closed.size)
        assertEquals(closed.toSet(), all.keys.toSet())
        // The discovered breed is offered first.
        assertEquals("arabian", all.keys[0])
        assertFalse(more(all))
        // One slot fewer than there are breeds is enough to show the hint. The badges teaser with
        // two slots shows it too.
        assertTrue(more(Breeds(closed.size - 1)))
        assertTrue(more(object : FurtherAchievementsTeaser(a, null) { init { itemCount = 2; show(a, achiever) } }))
    }
}
