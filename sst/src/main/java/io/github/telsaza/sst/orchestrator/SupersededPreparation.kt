package io.github.telsaza.sst.orchestrator

import java.util.concurrent.CancellationException

/** Signals that a model setup pass was superseded by a newer selection. */
internal class SupersededPreparation : CancellationException("Model setup superseded by a newer selection")
