/*
 * Mutable data class grouping six strings, among them a title, message, three short texts and a
 * url.
 */
package com.galvivo.promotion.ui.model

data class Review(
        var title: String,
        var msg: String,
        var ok: String,
        var no: String,
        var next: String,
        var url: String)
