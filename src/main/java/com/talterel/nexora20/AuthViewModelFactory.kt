package com.talterel.nexora20

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.talterel.nexora20.data.local.GDriveFileCache
import com.talterel.nexora20.data.local.OfflineSnapshotCache
import com.talterel.nexora20.data.local.PartyMasterCache
import com.talterel.nexora20.data.local.TokenManager
import com.talterel.nexora20.data.repository.AuthRepository
import com.talterel.nexora20.ui.viewmodels.AuthViewModel

/** Simple factory for AuthViewModel */
class AuthViewModelFactory(
    private val authRepository: AuthRepository,
    private val tokenManager: TokenManager,
    private val partyMasterCache: PartyMasterCache,
    private val gdriveFileCache: GDriveFileCache,
    private val activity: MainActivity,
) : ViewModelProvider.Factory {
    /**
     * The cast is unchecked because an AuthViewModel is built whatever modelClass asks for.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // The application context, not the activity, is handed over, so the view model does not
        // keep the activity alive. The offline cache comes from the shared graph, not a
        // constructor argument.
        return AuthViewModel(
            authRepository,
            tokenManager,
            partyMasterCache,
            gdriveFileCache,
            NexoraAppGraph.offlineSnapshotCache(activity.applicationContext),
            activity.applicationContext,
        ) as T
    }
}
