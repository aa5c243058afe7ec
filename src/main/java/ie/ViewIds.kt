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
}
