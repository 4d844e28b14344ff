package com.talterel.nexora20.ui.hop

import java.io.File

/** A handed-off enquiry: the prepped text + attachments. */
data class WaEnquiryPending(val text: String, val files: List<File>)
