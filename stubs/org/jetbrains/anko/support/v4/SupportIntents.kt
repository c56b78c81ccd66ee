// Stand-in for Anko (org.jetbrains.anko.support.v4), which no registry serves: browse from a
// support fragment through its activity.
package org.jetbrains.anko.support.v4

import android.support.v4.app.Fragment
import org.jetbrains.anko.browse

fun Fragment.browse(url: String): Boolean = activity?.browse(url) ?: false
