/*
 * Shows one achievement or challenge in a dialog-styled activity: its badge, title, treat count
 * and optional description. Callers start it through start or startWithUser, which put the
 * achievement id and, optionally, a resolvable user reference into the intent. onCreate reads them
 * back under the same keys, looks the id up in Achievement.byId and fills the views through
 * showChallenge. When a user is given, the reference is resolved in a coroutine on the activity
 * lifecycle before the badge is drawn for that user.
 */
package com.quarinex.scanner.activities

import achievements.Achievement
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.lifecycle.coroutineScope
import base.BaseActivity
import base.LogTagProvider
import com.quarinex.horsescanner.R
import com.quarinex.scanner.gui.AchievementBadgeIcon
import kotlinx.coroutines.launch
import util.Logger
import gf.ResolvableReference
import social.SocialUser

/**
 * A popup activity that displays the details of an achievement or challenge.
 */
class AchievementPopupActivity : BaseActivity(R.layout.activity_inner_achievement_popup) {

    /**
     * Uses a dialog wrapper layout and a dialog theme, and shows no toolbar.
     */
    override val outerLayoutResId: Int = R.layout.activity_outer_dialog_wrap_content
    override val hasToolbar: Boolean = false

    override val themeStyle: Int? = R.style.AppThemeColorFlavor1_Dialog

    /** The challenge that needs to be displayed, set in [onCreate]. */
    private lateinit var challenge: Achievement

    /**
     * Shows the details of the given challenge to the user.
     */
    private fun showChallenge(challengeDonor: SocialUser? = null) {
        // With no donor the badge shows the plain achievement; with a donor it is drawn for that
        // user.
        if (challengeDonor == null) {
            findViewById<AchievementBadgeIcon>(R.id.achievementBadge).setAchievement(challenge)
        } else {
            findViewById<AchievementBadgeIcon>(R.id.achievementBadge).setAchievementForUser(challenge, challengeDonor)
        }

        val title = findViewById<TextView>(R.id.achievementTitle)
        title.text = challenge.title
        val requirement = findViewById<TextView>(R.id.achievementTreats)
        val requirementString = getString(R.string.x_treats)
        // x_treats is a format string that is filled with the treat count.
        requirement.text = String.format(requirementString, challenge.treats)
        val multipleRequirements = challenge.description
        // A null description hides both the label and the text rather than leaving an empty field.
        if (multipleRequirements != null) {
            val requirementOr = findViewById<TextView>(R.id.achievementDescription)
            requirementOr.text = multipleRequirements
        } else {
            findViewById<TextView>(R.id.achievementDescriptionLabel).visibility = View.GONE
            findViewById<TextView>(R.id.achievementDescription).visibility = View.GONE
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The id extra is required; without it the activity fails at once rather than showing an
        // empty popup.
        if (!intent.hasExtra("com.quarinex.horsescanner.ACHIEVEMENT_ID")) {
            val e = IllegalArgumentException("Intent did not contain an achievement id.")
            Logger.error(LogTagProvider.tagFor(this), "Intent did not contain an achievement id.")
            throw e
        }
        val challengeId = intent.getStringExtra("com.quarinex.horsescanner.ACHIEVEMENT_ID")!!
        // An id missing from Achievement.byId throws here, so callers must pass a known id.
        challenge = Achievement.byId[challengeId]!!

        if (intent.hasExtra("com.quarinex.horsescanner.EXTRA_USER")) {
            val socialUser =
                intent.getParcelableExtra<ResolvableReference<out SocialUser>>("com.quarinex.horsescanner.EXTRA_USER")
            // The user is resolved in the lifecycle scope, so showChallenge runs only after
            // resolve returns and is cancelled if the activity is destroyed first.
            lifecycle.coroutineScope
                .launch {
                    showChallenge(socialUser!!.resolve())
                }
        } else {
            // Without a user, the views are filled synchronously during onCreate.
            showChallenge()
        }
    }

    companion object {
        /**
         * The extra keys used here must match the keys read in onCreate.
         */
        fun start(presentingActivity: Activity, achievementOrChallengeId: String) {
            val intent = Intent(presentingActivity, AchievementPopupActivity::class.java)
            intent.putExtra("com.quarinex.horsescanner.ACHIEVEMENT_ID", achievementOrChallengeId)
            presentingActivity.startActivity(intent)
        }

        fun startWithUser(presentingActivity: Activity, achievementOrChallengeId: String, socialUser: SocialUser) {
            val intent = Intent(presentingActivity, AchievementPopupActivity::class.java)
            intent.putExtra("com.quarinex.horsescanner.ACHIEVEMENT_ID", achievementOrChallengeId)
            // The user is passed as a resolvable reference, not as the user itself, and onCreate
            // resolves it back.
            intent.putExtra("com.quarinex.horsescanner.EXTRA_USER", socialUser.asResolvable())
            presentingActivity.startActivity(intent)
        }
    }
}
