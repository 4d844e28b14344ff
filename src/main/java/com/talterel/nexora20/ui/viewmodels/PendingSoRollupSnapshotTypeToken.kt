package com.talterel.nexora20.ui.viewmodels

import com.google.gson.reflect.TypeToken
import com.talterel.nexora20.ui.screens.PendingSoRollupSnapshot

/**
 * Supplies the Type that offline cache loads need for rollup snapshots.
 */
private object PendingSoRollupSnapshotTypeToken : TypeToken<PendingSoRollupSnapshot>()
