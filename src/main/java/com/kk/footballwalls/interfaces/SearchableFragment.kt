package com.kk.footballwalls.interfaces

import android.support.v4.app.Fragment

/**
 * This Abstract Class extend [Fragment] in order to implement the SearchView
 * to search for a key in the list of our wall or team
 */
abstract class SearchableFragment : Fragment() {
    /**
     * Receives the submitted search key; the Boolean reports whether the fragment handled it.
     */
    abstract fun onQueryTextSubmit(query: String): Boolean

    abstract fun onQueryTextChange(newText: String): Boolean
}
