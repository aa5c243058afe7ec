package ie

import com.quarinex.horsescanner.R

/** View ids the screens look up through this holder; each is the R.id of the same name. */
object ViewIds {
    @JvmField val historyEntriesRecycler = R.id.historyEntriesRecycler
    @JvmField val noHistoryAvailable = R.id.noHistoryAvailable
    @JvmField val mainImage = R.id.mainImage
    @JvmField val textDescription = R.id.textDescription
    // inference error screen
    @JvmField val retryLaterButtonOne = R.id.retryLaterButtonOne
    @JvmField val tryNowButtonOne = R.id.tryNowButtonOne
    @JvmField val btn_settings_androidrejection = R.id.btn_settings_androidrejection
    @JvmField val btn_settings_nointernet = R.id.btn_settings_nointernet
    @JvmField val imageView = R.id.imageView
    @JvmField val layoutTryNow = R.id.layoutTryNow
    @JvmField val textViewTitle = R.id.textViewTitle
    @JvmField val textViewDescription = R.id.textViewDescription
    @JvmField val btn_update_layout = R.id.btn_update_layout
    @JvmField val layoutRetry = R.id.layoutRetry
    @JvmField val layoutOfflineMode = R.id.layoutOfflineMode
    // Profiles, follow lists and achievements
    @JvmField val followersLayout = R.id.followersLayout
    @JvmField val followingLayout = R.id.followingLayout
    @JvmField val followersCountText = R.id.followersCountText
    @JvmField val followingCountText = R.id.followingCountText
    @JvmField val profileHeader = R.id.profileHeader
    @JvmField val actionButton = R.id.actionButton
    @JvmField val actionsLayout = R.id.actionsLayout
    @JvmField val secondaryActionsLayout = R.id.secondaryActionsLayout
    @JvmField val tabLayout = R.id.tabLayout
    @JvmField val viewPager = R.id.viewPager
    @JvmField val discoveredBreedsText = R.id.discoveredBreedsText
    @JvmField val treatsText = R.id.treatsText
    @JvmField val userBadgeIcon = R.id.userBadgeIcon
    @JvmField val headerButton = R.id.headerButton
    @JvmField val userDescriptionText = R.id.userDescriptionText
    @JvmField val blockedLayout = R.id.blockedLayout
    @JvmField val signup_with_email_button = R.id.signup_with_email_button
    @JvmField val login_with_email_button = R.id.login_with_email_button
    @JvmField val error_retry_button = R.id.error_retry_button
    @JvmField val login_with_email_buttons_container = R.id.login_with_email_buttons_container
    @JvmField val edit_profile_button = R.id.edit_profile_button
    @JvmField val error_container = R.id.error_container
    @JvmField val followButton = R.id.followButton
    @JvmField val unblockButton = R.id.unblockButton
    @JvmField val userList = R.id.userList
    @JvmField val swipeRefresh = R.id.swipeRefresh
    @JvmField val emptyPlaceholder = R.id.emptyPlaceholder
    @JvmField val achievementBadge = R.id.achievementBadge
    @JvmField val achievementTitle = R.id.achievementTitle
    @JvmField val achievementTreats = R.id.achievementTreats
    @JvmField val achievementDescription = R.id.achievementDescription
    @JvmField val achievementDescriptionLabel = R.id.achievementDescriptionLabel
    @JvmField val achievementsRecyclerView = R.id.achievementsRecyclerView
    @JvmField val breedsRecyclerView = R.id.breedsRecyclerView
    @JvmField val descriptionText = R.id.descriptionText
    @JvmField val appBarLayout = R.id.activity_head
    // breed popup, breed list
    @JvmField val breedBadgeIcon = R.id.breedBadgeIcon
    @JvmField val txtBreedName = R.id.txtBreedName
    @JvmField val txtBreedSummary = R.id.txtBreedSummary
    @JvmField val txtBreedSummaryHeading = R.id.txtBreedSummaryHeading
    @JvmField val btnShowBreed = R.id.btnShowBreed
    @JvmField val breed_me_list = R.id.breed_me_list
    @JvmField val allow_email_switch = R.id.allow_email_switch
    @JvmField val close_button = R.id.close_button
    @JvmField val containerTipImageQualityContent = R.id.containerTipImageQualityContent
    @JvmField val email_edit_text = R.id.email_edit_text
    @JvmField val email_input_container = R.id.email_input_container
    @JvmField val message_container = R.id.message_container
    @JvmField val moretabslistView = R.id.moretabslistView
    @JvmField val send_button = R.id.send_button
    @JvmField val success_container = R.id.success_container
    @JvmField val toolbar = R.id.toolbar
    @JvmField val txtTipAmIRight = R.id.txtTipAmIRight
    @JvmField val user_message_edit_text = R.id.user_message_edit_text
    @JvmField val recyclerView = R.id.recyclerView
    @JvmField val swipeRefreshLayout = R.id.swipeRefreshLayout
    @JvmField val scansRecycler = R.id.scansRecycler
    @JvmField val txtNoScans = R.id.txtNoScans
}
