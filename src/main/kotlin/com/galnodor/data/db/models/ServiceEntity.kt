package com.galnodor.data.db.models

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A cached service of the last estimate: its id, its type for the tabs and the item as JSON. */
@Entity(tableName = "services")
data class ServiceEntity(@PrimaryKey val id: String, val type: String?, val data: String)
