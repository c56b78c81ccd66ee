/*
 * Holds one app's id, name, logo URL, description and link.
 */
package com.kk.footballwalls.fragments

data class AppDefinition(
    var id: String,
    var name: String,
    var logo_url: String,
    var description: String,
    var link: String
    )
