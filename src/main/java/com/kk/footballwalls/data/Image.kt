/*
 * Holds a wallpaper's link, description and optional HD link; serializable.
 */
package com.kk.footballwalls.data

import java.io.Serializable

data class Image(
    val url: String,
    val description: String,
    val url_hd: String = ""
) : Serializable
