/*
 * Property delegate that cancels the previously stored coroutine Job each time a new value,
 * including null, is assigned.
 */
package com.quarinex.scanner.activities

import kotlinx.coroutines.Job
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class OpenAdJobDelegate(defaultValue: Job?) : ObservableProperty<Job?>(defaultValue) {
    override fun afterChange(property: KProperty<*>, oldValue: Job?, newValue: Job?) {
        oldValue?.cancel()
    }
}
