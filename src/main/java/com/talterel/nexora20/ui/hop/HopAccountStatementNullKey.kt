package com.talterel.nexora20.ui.hop
