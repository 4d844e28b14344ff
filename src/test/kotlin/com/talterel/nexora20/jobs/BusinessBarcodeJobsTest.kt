package com.talterel.nexora20.jobs

import android.content.Context
import android.content.Intent
import android.graphics.Point
import android.graphics.Rect
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.google.android.gms.common.Feature
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.barcode.common.internal.BarcodeSource
import com.google.mlkit.vision.codescanner.GmsBarcodeScanner
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import com.talterel.nexora20.appRule
import com.talterel.nexora20.check
import com.talterel.nexora20.newOwner
import com.talterel.nexora20.openPage
import com.talterel.nexora20.settle
import com.talterel.nexora20.startBusiness
import com.talterel.nexora20.stubCall
import com.talterel.nexora20.tapFirst
import com.talterel.nexora20.typeLast
import com.talterel.nexora20.texts
import com.talterel.nexora20.ui.hop.HopScanActivity
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** Issue "Items and stock: ... barcode look-up": the phone's code scanner reads a code and the Item Master finds its item. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1280dp-xhdpi", shadows = [BusinessBarcodeJobsTest.PhoneScanner::class],
    instrumentedPackages = ["com.google.mlkit.vision.codescanner"])
class BusinessBarcodeJobsTest {
    @get:Rule
    val app = appRule()

    private val tag = System.nanoTime().toString().takeLast(6)

    /** No camera here: the phone's Google code scanner "reads" [code], the code the test holds up to it. */
    @Implements(GmsBarcodeScanning::class)
    class PhoneScanner {
        companion object {
            var code = ""

            @JvmStatic @Implementation
            fun getClient(context: Context, options: GmsBarcodeScannerOptions): GmsBarcodeScanner = object : GmsBarcodeScanner {
                override fun startScan(): Task<Barcode> = Tasks.forResult(Barcode(Read(code)))
                override fun getOptionalFeatures(): Array<Feature> = emptyArray()
            }
        }
    }

    private class Read(val raw: String) : BarcodeSource {
        override fun getFormat() = Barcode.FORMAT_EAN_13
        override fun getValueType() = Barcode.TYPE_PRODUCT
        override fun getBoundingBox(): Rect? = null
        override fun getCalendarEvent(): Barcode.CalendarEvent? = null
        override fun getContactInfo(): Barcode.ContactInfo? = null
        override fun getDriverLicense(): Barcode.DriverLicense? = null
        override fun getEmail(): Barcode.Email? = null
        override fun getGeoPoint(): Barcode.GeoPoint? = null
        override fun getPhone(): Barcode.Phone? = null
        override fun getSms(): Barcode.Sms? = null
        override fun getUrl(): Barcode.UrlBookmark? = null
        override fun getWifi(): Barcode.WiFi? = null
        override fun getDisplayValue() = raw
        override fun getRawValue() = raw
        override fun getRawBytes() = raw.toByteArray()
        override fun getCornerPoints(): Array<Point>? = null
    }

    private var scanner: ActivityController<HopScanActivity>? = null

    /** The scan screen the last tap opened, as the phone shows it over the app (the one before it gone). */
    private fun openedScanner() {
        var opened: Intent? = null
        repeat(40) { if (opened?.component?.className != HopScanActivity::class.java.name) { app.settle(500); opened = shadowOf(app.activity).nextStartedActivity } }
        scanner?.run { pause(); stop(); destroy() }
        scanner = Robolectric.buildActivity(HopScanActivity::class.java, opened!!).setup()
        app.settle(1_000)
    }

    /** Holds [code] up to the scanner and taps Scan. */
    private fun scan(code: String) {
        PhoneScanner.code = code
        app.onNodeWithText("Scan").performClick()
        app.settle(1_000)
    }

    @Test
    fun aScannedBarcodeFindsItsItem() {
        val t = newOwner("bc$tag", "Owner#$tag", "Bala $tag")
        stubCall("hop/products", """{"name":"Towel $tag","barcode":"89$tag","stock_qty":4,"selling_price":250}""", t)
        app.startBusiness("bc$tag", "Owner#$tag")
        app.openPage("Item Master")
        app.tapFirst("Scan barcode")
        openedScanner()
        scan("89$tag")
        app.check("1 items · 1 scans")
        assertTrue(app.texts().toString(), "Towel $tag" in app.texts())     // matched on the phone through the scan index
        app.onNodeWithText("Done").performClick()
        app.settle(2_000)
        app.check("Scanned: Towel $tag · 89$tag · stock 4")
    }

    @Test
    fun aCodeNewToTheShopIsAddedAsAnItemAndTheScanGoesOn() {
        newOwner("bn$tag", "Owner#$tag", "Bina $tag")
        app.startBusiness("bn$tag", "Owner#$tag")
        app.openPage("Item Master")
        app.tapFirst("Scan barcode")
        openedScanner()
        scan("77$tag")
        app.check("New code 77$tag: type its name and tap Add item")
        app.typeLast("Item name", "Pillow $tag")
        app.tapFirst("Add item")
        openedScanner()                     // the scan goes on, the new item counted once
        app.check("1 items · 1 scans")
        app.onNodeWithText("Done").performClick()
        app.settle(2_000)
        app.check("Scanned: Pillow $tag · 77$tag")
    }
}
