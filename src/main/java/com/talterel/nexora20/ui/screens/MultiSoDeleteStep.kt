package com.talterel.nexora20.ui.screens

/** Steps of the delete flow. */
internal enum class MultiSoDeleteStep { Choose, PickSo, ConfirmOne, ConfirmAll }
