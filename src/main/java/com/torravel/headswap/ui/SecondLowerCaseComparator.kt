/*
 * Orders pairs by the lower-cased string form of their second element.
 */
package com.torravel.headswap.ui

class SecondLowerCaseComparator : Comparator<Pair<*, *>> {
    override fun compare(a: Pair<*, *>, b: Pair<*, *>) =
        compareValues(a.second.toString().lowercase(), b.second.toString().lowercase())
}
