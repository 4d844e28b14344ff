package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.local.GDriveFileCache

/** This account's persisted Google Drive file index. */
internal fun OrderDeskViewModel.loadOrderMatchPdfIndex(uid: Long): GDriveFileCache.IndexSnapshot? =
        deps.gdriveFileCache.loadIndex(uid)
