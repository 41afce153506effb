package com.brabenia.customer

/**
 * Equality, hashCode and copy cover all four fields.
 */
data class S(
    val n: String,
    val u: Long,
    val j: Long,
    val net: Long,
)
