/*
 * Maps a category JSON object to a Category; fromJson never sets censored, so it stays false.
 */
package com.velvarex.tv.data

import org.json.JSONObject

data class Category(
    val id: String,
    val name: String,
    val censored: Boolean = false,
) {
    companion object {
        fun fromJson(json: JSONObject) = Category(
            id = json.str("category_id"),
            name = json.str("category_name", "Unnamed"),
        )
    }
}
