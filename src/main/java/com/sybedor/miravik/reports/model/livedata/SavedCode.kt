/*
 * Holds a saved code's description, its code, status and description lists, and related fields,
 * all nullable and mutable.
 */
package com.sybedor.miravik.reports.model.livedata

data class SavedCode (
    var description: String?,
    var codeList: List<String>?,
    var acronym: String?,
    var light: String?,
    var category: String?,
    var requestId: String?,
    var statusList: List<String>?,
    var descriptionList: List<String>?
)
