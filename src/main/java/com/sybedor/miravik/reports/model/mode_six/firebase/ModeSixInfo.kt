/*
 * One Mode Six test row, read by Gson, whose JSON key "val" fills the value property.
 */
package com.sybedor.miravik.reports.model.mode_six.firebase

import com.google.gson.annotations.SerializedName

data class ModeSixInfo(
    val icon: String? = null,
    val max: String? = null,
    val middescription: String? = null,
    val min: String? = null,
    val status: String? = null,
    val tid: String? = null,
    val mid: String? = null,
    val tiddescription: String? = null,
    @SerializedName("val")
    val value: String? = null,
)
