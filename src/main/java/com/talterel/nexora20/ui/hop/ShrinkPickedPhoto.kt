package com.talterel.nexora20.ui.hop

/**
 * Uses the same shrink as camera captures, so both photo sources match.
 */
internal suspend fun shrinkPickedPhoto(raw: ByteArray): ByteArray = HopProductPhotoApi.shrink(raw)
