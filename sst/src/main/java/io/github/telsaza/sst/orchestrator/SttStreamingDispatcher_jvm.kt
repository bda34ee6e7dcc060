package io.github.telsaza.sst.orchestrator

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/** IO dispatcher used for streaming work. */
internal val sttStreamingIoDispatcher: CoroutineDispatcher = Dispatchers.IO
