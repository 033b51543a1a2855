package com.sybedor.miravik.utils;

import com.google.gson.annotations.SerializedName;

/**
 * The log IV and key as hex strings, filled by Gson from the asset Log.json. Both start empty,
 * so a default instance (the asset could not be read) reads as "not loaded" in LogKeys.
 */
class LogCombo {

    @SerializedName("iv")
    String iv = "";

    @SerializedName("key")
    String key = "";
}
