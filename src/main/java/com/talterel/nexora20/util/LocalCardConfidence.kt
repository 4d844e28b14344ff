package com.talterel.nexora20.util

enum class LocalCardConfidence { HIGH, LOW }
