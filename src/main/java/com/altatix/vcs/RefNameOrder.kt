package com.altatix.vcs

import org.eclipse.jgit.lib.Ref

/** Orders refs by their full name. */
class RefNameOrder : Comparator<Ref> {
    override fun compare(a: Ref, b: Ref) = compareValues(a.name, b.name)
}
