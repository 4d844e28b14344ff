package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Request body for creating a product.
 */
data class HopCreateProductRequest(
    val name:                        String,
    val code:                        String? = null,  // Product code
    val hsn:                         String? = null,
    @SerializedName("gst_pct")
    val gstPct:                      Double? = null,  // GST %
    @SerializedName("selling_price")
    val sellingPrice:                Double? = null,
    @SerializedName("purchase_price")
    val purchasePrice:               Double? = null,
    @SerializedName("stock_qty")
    val stockQty:                    Double? = null,
    val brand:                       String? = null,
    val category:                    String? = null,
    val unit:                        String? = null,
    @SerializedName("item_type")
    val itemType:                    String? = null,
    val mrp:                         Double? = null,
    @SerializedName("wholesale_price")
    val wholesalePrice:              Double? = null,
    @SerializedName("wholesale_min_qty")
    val wholesaleMinQty:             Double? = null,
    @SerializedName("min_stock")
    val minStock:                    Double? = null,  // Reorder level
    @SerializedName("sale_disc")
    val saleDisc:                    Double? = null,
    @SerializedName("sale_disc_type")
    val saleDiscType:                String? = null,
    @SerializedName("alt_unit")
    val altUnit:                     String? = null,
    @SerializedName("alt_unit_factor")
    val altUnitFactor:               Double? = null,
    val barcode:                     String? = null,
    @SerializedName("custom_fields")
    val customFields:                Map<String, String>? = null,
    @SerializedName("cess_pct")
    val cessPct:                     Double? = null,  // Cess %
    @SerializedName("service_period_days")
    val servicePeriodDays:           Int? = null      // Service period in days
)
