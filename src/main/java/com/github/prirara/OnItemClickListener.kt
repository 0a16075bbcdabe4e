/*
 * Declares a no-argument callback to run when an item is clicked.
 */
package com.github.prirara

interface OnItemClickListener {
    fun onItemClick()
}
