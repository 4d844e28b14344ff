package com.talterel.nexora20.ui.guard

import androidx.compose.runtime.staticCompositionLocalOf

/** Access token of the Guard screen's calls, provided by [GuardScreen]. */
val LocalToken = staticCompositionLocalOf { "" }

/** Business whose issues the Guard screen shows ("hop" unless provided). */
val LocalBusiness = staticCompositionLocalOf { "hop" }
