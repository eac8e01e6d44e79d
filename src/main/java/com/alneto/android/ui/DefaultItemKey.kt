/*
 * Item key function that returns null for every item passed in.
 */
package com.alneto.android.ui

object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
