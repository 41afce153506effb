/*
 * One transaction row, built by Home from /customer/transactions JSON.
 */
package com.brabenia.customer

data class Entry(
    val shop: String,
    val type: String,
    val amt: Long,
    val after: Long,
    val note: String,
    val at: Long,
)
