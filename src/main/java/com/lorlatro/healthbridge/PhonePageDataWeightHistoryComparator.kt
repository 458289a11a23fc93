/*
 * Orders pairs by their Instant alone, earliest first. Pairs with equal instants compare as equal.
 */
package com.lorlatro.healthbridge

import java.time.Instant
import kotlin.comparisons.compareValues
import kotlin.Pair

class PhonePageDataWeightHistoryComparator<T> : Comparator<Pair<Instant, T>> {

    override fun compare(
        a: Pair<Instant, T>,
        b: Pair<Instant, T>
    ) = compareValues(
        a.first,
        b.first
    )
}
