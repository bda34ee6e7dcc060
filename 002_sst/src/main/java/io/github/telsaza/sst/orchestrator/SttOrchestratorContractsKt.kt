package io.github.telsaza.sst.orchestrator
