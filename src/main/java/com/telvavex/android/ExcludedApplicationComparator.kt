package com.telvavex.android

import java.util.Comparator

/** Orders excluded applications alphabetically by name, case-insensitively. */
class ExcludedApplicationComparator : Comparator<Pair<String, String>> {
        /**
         * Only second is compared; equal names tie whatever first holds.
         */
        override fun compare(a: Pair<String, String>, b: Pair<String, String>): Int =
            compareValues(a.second.lowercase(), b.second.lowercase())
}
