/*
 * Callback interface that is told when the ad controller has finished initializing.
 */
package adcontrol

interface AdControllerListener {
    fun onAdControllerInitialized()
}
