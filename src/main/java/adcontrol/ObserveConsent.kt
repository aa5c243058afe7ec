package adcontrol

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.quarinex.scanner.ads.AdsInitializer
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Follows the user's ad consent while [activity] lives: [observer] learns whether an ad is shown,
 * which needs the consent and [doShow] agreeing.
 */
fun observeConsent(activity: LifecycleOwner, observer: (Boolean) -> Unit, doShow: () -> Boolean): Job =
    activity.lifecycleScope.launch {
        AdsInitializer.getInstance().consentFlow.collect { consented ->
            observer(consented && doShow())
        }
    }
