/*
 * Holds app definitions plus app_active strings, both lists empty by default.
 */
package com.kk.footballwalls.fragments

import java.util.ArrayList

data class Config(
        var app_list: ArrayList<AppDefinition> = ArrayList(),
        var app_active : ArrayList<String> = ArrayList()
)
