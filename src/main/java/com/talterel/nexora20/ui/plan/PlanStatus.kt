package com.talterel.nexora20.ui.plan

import com.google.gson.annotations.SerializedName

/**
 * Every field is nullable, so readers compare the flags with == true rather than relying on these
 * defaults.
 */
data class PlanStatus(
    val status: String? = null,
    @SerializedName("ends_at") val endsAt: String? = null,
    @SerializedName("days_left") val daysLeft: Int? = null,
    @SerializedName("is_super_admin") val isSuperAdmin: Boolean? = false,
    @SerializedName("can_invite") val canInvite: Boolean? = false,
    @SerializedName("plan_active") val planActive: Boolean? = false,
    @SerializedName("duration_days") val durationDays: Int? = null,
    @SerializedName("via_company") val viaCompany: Boolean? = false,
    val features: List<String>? = null,
    @SerializedName("feature_catalog") val featureCatalog: List<FeatureItem>? = null,
) {
    /** True for super admins, members who can invite, and any status other than "unlimited". */
    val showInMenu: Boolean
        get() = isSuperAdmin == true || canInvite == true || (status != null && status != "unlimited")
}
