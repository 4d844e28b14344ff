package com.talterel.nexora20.ui.viewmodels

import com.google.gson.reflect.TypeToken

/**
 * A named subclass that captures List<String>, which erasure would otherwise hide from Gson.
 */
private class DsrCompetitorBrandsTypeToken : TypeToken<List<String>>()
