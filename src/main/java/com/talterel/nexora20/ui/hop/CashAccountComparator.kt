package com.talterel.nexora20.ui.hop

import com.google.gson.JsonObject

/** Orders cash accounts before all others. */
private fun cashAccountComparator() = compareBy<JsonObject> { if (s(it, "account_type") == "cash") 0 else 1 }
