/*
 * Holds one location lookup record as ten strings, filled by Gson from JSON whose keys the
 * SerializedName annotations name.
 */
package com.github.prirara.ad

import com.google.gson.annotations.SerializedName

/**
 * Gson fills these fields by reflection, so a key absent from the JSON leaves its field null
 * despite the non-null String type.
 */
data class LocalInfo(
    @SerializedName("city")
    val city: String,
    @SerializedName("country")
    val country: String,
    @SerializedName("hostname")
    val hostname: String,
    @SerializedName("ip")
    val ip: String,
    @SerializedName("loc")
    val loc: String,
    @SerializedName("org")
    val org: String,
    @SerializedName("postal")
    val postal: String,
    @SerializedName("readme")
    val readme: String,
    @SerializedName("region")
    val region: String,
    @SerializedName("timezone")
    val timezone: String
)
