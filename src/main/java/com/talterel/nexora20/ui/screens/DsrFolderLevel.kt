package com.talterel.nexora20.ui.screens

/** Calendar-folder levels: Years → Months → Visits → single visit detail. */
private enum class DsrFolderLevel { Years, Months, Visits, Detail }
