package com.talterel.nexora20.ui.update

import java.io.File

/** The update-related UI state. */
sealed interface UpdateUi {
    /**
     * Hidden carries no release; every other state keeps the AppRelease it concerns.
     */
    data object Hidden : UpdateUi
    data class Offer(val rel: AppRelease) : UpdateUi
    data class Downloading(val rel: AppRelease, val progress: Float) : UpdateUi
    data class NeedsPermission(val rel: AppRelease, val apk: File) : UpdateUi
    data class Failed(val rel: AppRelease, val message: String) : UpdateUi
}
