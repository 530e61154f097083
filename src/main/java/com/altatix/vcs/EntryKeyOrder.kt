/*
 * Sorts string-keyed entries ascending by key, whatever their value type.
 */
package com.altatix.vcs

/** Orders map entries by key. */
class EntryKeyOrder : Comparator<MutableMap.MutableEntry<String, *>> {
    /**
     * Values are never compared.
     */
    override fun compare(a: MutableMap.MutableEntry<String, *>, b: MutableMap.MutableEntry<String, *>): Int =
        compareValues(a.key, b.key)
}
