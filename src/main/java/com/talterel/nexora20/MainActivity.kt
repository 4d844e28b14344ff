package com.talterel.nexora20

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavHostController
import androidx.navigation.compose.ComposeNavigator
import androidx.navigation.compose.DialogNavigator

/** Remembers a new NavHostController with composable and dialog navigators registered. */
@Composable
fun rememberFreshNavController(): NavHostController {
    val context = LocalContext.current
    // remember keeps one controller across recompositions of this call site.
    return remember {
        NavHostController(context).also { navController ->
            navController.navigatorProvider.addNavigator(ComposeNavigator())
            // Dialog destinations can only be navigated to once this navigator is registered.
            navController.navigatorProvider.addNavigator(DialogNavigator())
        }
    }
}
