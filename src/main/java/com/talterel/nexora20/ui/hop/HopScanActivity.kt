package com.talterel.nexora20.ui.hop

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme

/** Full-screen barcode scanner for a single code (extra "many" = false) or
 *  several codes (extra "many" = true). Delivers through [HopBarcodeScan]
 *  either way; back is cancel. */
class HopScanActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra means single-code mode.
        val many = intent.getBooleanExtra(EXTRA_MANY, false)
        setContent {
            MaterialTheme {
                if (many) {
                    // Every callback reports through HopBarcodeScan before finishing, so each exit
                    // path sends exactly one outcome.
                    ScanManyScreen(
                        onScan = { found ->
                            HopBarcodeScan.deliverMany(found)
                            finish()
                        },
                        onAddNew = { existing, newLot ->
                            HopBarcodeScan.deliverAddNew(existing, newLot)
                            finish()
                        },
                        onCancel = {
                            HopBarcodeScan.cancelled()
                            finish()
                        },
                    )
                } else {
                    ScanScreen(
                        onScan = { code ->
                            HopBarcodeScan.deliver(code)
                            finish()
                        },
                        onCancel = {
                            HopBarcodeScan.cancelled()
                            finish()
                        },
                    )
                }
            }
        }
    }

    /**
     * Back reports cancel first, then the default handling finishes the activity.
     */
    @Deprecated("Back = cancel")
    override fun onBackPressed() {
        HopBarcodeScan.cancelled()
        super.onBackPressed()
    }

    companion object {
        /**
         * Intent key for a boolean; callers put true here for multi-code mode.
         */
        const val EXTRA_MANY = "many"

    }
}
