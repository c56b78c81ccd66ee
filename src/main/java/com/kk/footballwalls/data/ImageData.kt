/*
 * Describes one serializable image by resource id, description, locality flag and URL.
 */
package com.kk.footballwalls.data

import java.io.Serializable

data class ImageData(
    val resId: Int,
    val description: String,
    val fromLocal: Boolean = true,
    val url: String = ""
): Serializable
