package com.talterel.nexora20.ui.viewmodels

// Largest catalogue file size in bytes (200 MB).
private const val CATALOGUE_MAX_BYTES = 200L * 1024 * 1024
