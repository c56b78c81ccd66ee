/*
 * Bundles a notification flag, notifications, and two serializable image lists.
 */
package com.kk.footballwalls.data

import java.io.Serializable

/**
 * Lists default empty; only images is reassignable.
 */
data class ImageDB(
    val show_notifications: Boolean = false,
    val notifications: ArrayList<Notification> = arrayListOf(),
    val daily: ArrayList<Image> = arrayListOf(),
    var images: ArrayList<Image> = arrayListOf()
): Serializable
