package io.github.telsaza.sst.core

/** Desktop-private directory name passed to appdirs user-data-directory lookup. */
private const val APP_DATA_FOLDER = "kryh-voice"
