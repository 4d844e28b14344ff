package com.talterel.nexora20.ui.screens
