package com.talterel.nexora20.ui.viewmodels

import okhttp3.RequestBody

// Orders upload form fields by their key.
internal class UploadFieldsKeyComparator : Comparator<Map.Entry<String, RequestBody>> {
    /**
     * Case-sensitive String order, so key "Z" sorts before key "a".
     */
    override fun compare(a: Map.Entry<String, RequestBody>, b: Map.Entry<String, RequestBody>) =
        compareValues(a.key, b.key)
}
