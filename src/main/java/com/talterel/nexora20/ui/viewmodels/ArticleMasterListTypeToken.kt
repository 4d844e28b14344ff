package com.talterel.nexora20.ui.viewmodels

import com.google.gson.reflect.TypeToken
import com.talterel.nexora20.data.model.ArticleMaster

// Gson type of the cached article list.
internal class ArticleMasterListTypeToken : TypeToken<List<ArticleMaster>>()
