/*
 * Process-wide selected input id, null until set; @Volatile publishes writes across threads.
 */
package io.github.telsaza.sst.audio.capture

object DesktopInputSelectionState {
    @Volatile
    var selectedDeviceId: String? = null
}
