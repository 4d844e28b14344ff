package com.talterel.nexora20.ui.theme

import androidx.compose.material3.Typography

/**
 * The app's type scale, which [Nexora20Theme] hands to MaterialTheme. It keeps the Material 3
 * defaults; form screens resize it further through NxFormTheme.
 */
val Typography = Typography()
