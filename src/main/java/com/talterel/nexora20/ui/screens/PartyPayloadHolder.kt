package com.talterel.nexora20.ui.screens

/** Holds the last chosen party kind. */
private object PartyPayloadHolder { var lastKind: String = "customer" }
