/*
 * Defines a serializable notification record: identity, text, link and button titles.
 */
package com.kk.footballwalls.data

import java.io.Serializable

/**
 * Both button titles default empty.
 */
data class Notification (
    val id: String,
    val title: String,
    val content: String,
    val url: String,
    val no_btn_title: String = "",
    val ok_btn_title: String = ""
): Serializable
