/*
 * Declares one shared, mutable, initially empty ImageData list as a top-level property.
 */
@file:JvmName("ImageDataKt")

package com.kk.footballwalls.data

val images_list_storage: ArrayList<ImageData> = arrayListOf()
