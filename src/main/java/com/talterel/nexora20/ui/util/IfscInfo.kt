package com.talterel.nexora20.ui.util

/** Bank details resolved from an 11-character IFSC via the backend's `/masters/ifsc-lookup`. */
data class IfscInfo(val bankName: String, val branch: String, val address: String, val branchWithAddress: String)
