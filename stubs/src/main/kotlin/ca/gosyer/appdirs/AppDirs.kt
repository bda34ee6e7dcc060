/*
 * Stand-in for ca.gosyer.appdirs.AppDirs, which no registry serves: the few members that
 * SttStoragePaths calls, handing on to net.harawata:appdirs.
 */
package ca.gosyer.appdirs

import net.harawata.appdirs.AppDirsFactory

class AppDirs(configure: AppDirs.() -> Unit) {
    var appName: String = ""

    init {
        configure()
    }

    fun getUserDataDir(roaming: Boolean): String =
        AppDirsFactory.getInstance().getUserDataDir(appName, null, null, roaming)
}
