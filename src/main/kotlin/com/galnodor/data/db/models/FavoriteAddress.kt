/*
 * Each instance is one favorite_addresses row. An id left at 0 gets a generated key on insert, and
 * unset coordinates stay 0.0.
 */
package com.galnodor.data.db.models

import androidx.room.Entity
import androidx.room.PrimaryKey

/** An origin/destination pair of a requested ride. */
@Entity(tableName = "favorite_addresses")
class FavoriteAddress {
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0
    var originAddress: String? = null
    var originLat = 0.0
    var originLng = 0.0
    var destinationAddress: String? = null
    var destinationLat = 0.0
    var destinationLng = 0.0
}
