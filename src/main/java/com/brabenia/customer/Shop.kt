/*
 * Per-shop udhaar, jama and net totals, built by Home from /customer/shops.
 */
package com.brabenia.customer

data class Shop(
    val name: String,
    val udhaar: Long,
    val jama: Long,
    val net: Long,
)
