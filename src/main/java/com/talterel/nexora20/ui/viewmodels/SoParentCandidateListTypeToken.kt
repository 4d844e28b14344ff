package com.talterel.nexora20.ui.viewmodels

import com.google.gson.reflect.TypeToken
import com.talterel.nexora20.data.model.SoParentCandidate

/**
 * A named subclass keeps the List element type so Gson builds SoParentCandidate items, not maps.
 */
class SoParentCandidateListTypeToken : TypeToken<List<SoParentCandidate>>()
