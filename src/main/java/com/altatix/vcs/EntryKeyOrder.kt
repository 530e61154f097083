package com.altatix.vcs

class VcsRepositoryStatusInlinedSortedByClosure2 : Comparator<MutableMap.MutableEntry<String, *>> {
    override fun compare(a: MutableMap.MutableEntry<String, *>, b: MutableMap.MutableEntry<String, *>): Int =
        compareValues(a.key, b.key)
}
