package com.talterel.nexora20.ui.team

/** The signed-in user's own day and its sessions. */
data class MyDay(
    val date: String = "",
    val sessions: List<MySession> = emptyList(),
)
