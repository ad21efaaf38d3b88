/*
 * Holds one service's estimate and converts it between a flat JSON object, a database row and
 * back. toJson writes every field under a fixed key, toEntity wraps that text with the id and type
 * in a ServiceEntity, and fromJson rebuilds an item from the same keys. loadFromDb and
 * loadByIdFromDb read rows through the Room service DAO and parse each row's data column with
 * fromJson, so the key names in toJson and fromJson must stay in step or cached rows stop loading.
 */
package com.galnodor.models

import android.content.Context
import com.galnodor.data.db.AppRoomDatabase
import com.galnodor.data.db.models.ServiceEntity
import org.json.JSONArray
import org.json.JSONObject

/** A service with its estimate. Kept as JSON in the local database and in the preferences. */
class ServiceItem {
    var id: String? = null
    var name: String? = null
    var description: String? = null
    var type: String? = null
    var vehicle: String? = null
    var active = false
    var iconUrl: String? = null
    var iconBase64: String? = null
    var mapIcon: String? = null
    var price = 0.0
    var finalPrice = 0.0
    var tax = 0.0
    var farePerStop = 0.0
    var discount = 0.0
    var appFee = 0.0
    var returnToOriginTax = 0.0
    var fee: String? = null
    var stops = 0
    var flags: FlagPair? = null
    var isManual = false
    var maxValue = 0.0
    var maxWeight = 0.0
    var maxWidth = 0.0
    var maxHeight = 0.0
    var showMessage = false

    /**
     * Null string fields are passed straight to put, and flags is written only when it is set, so
     * fromJson must treat both as optional.
     */
    fun toJson(): String = JSONObject().apply {
        put("id", id); put("name", name); put("description", description); put("type", type); put("vehicle", vehicle)
        put("active", active); put("iconUrl", iconUrl); put("iconBase64", iconBase64); put("mapIcon", mapIcon)
        put("price", price); put("finalPrice", finalPrice); put("tax", tax); put("farePerStop", farePerStop)
        put("discount", discount); put("appFee", appFee); put("returnToOriginTax", returnToOriginTax); put("fee", fee)
        put("stops", stops); put("manual", isManual); put("maxValue", maxValue); put("maxWeight", maxWeight)
        put("maxWidth", maxWidth); put("maxHeight", maxHeight); put("showMessage", showMessage)
        // The flags are stored as a four-element array in the order next.type, next.schedule,
        // current.type, current.schedule. Nothing labels the positions, so this order and the
        // indices read in fromJson must change together.
        flags?.let { put("flags", JSONArray(listOf(it.next.type, it.next.schedule, it.current.type, it.current.schedule))) }
    }.toString()

    /**
     * A missing id becomes an empty-string key, so every item without an id maps to the same row
     * key.
     */
    fun toEntity() = ServiceEntity(id ?: "", type, toJson())

    companion object {
        // The string fields and flags are read with opt calls and come back null when absent.
        // Every number and boolean is read with getDouble, getInt or getBoolean, which throw
        // JSONException when the key is missing, so a partial JSON object fails rather than
        // falling back to defaults.
        fun fromJson(json: String): ServiceItem = JSONObject(json).let { j ->
            ServiceItem().apply {
                id = j.optString("id", null); name = j.optString("name", null)
                description = j.optString("description", null); type = j.optString("type", null)
                vehicle = j.optString("vehicle", null); active = j.getBoolean("active")
                iconUrl = j.optString("iconUrl", null); iconBase64 = j.optString("iconBase64", null)
                mapIcon = j.optString("mapIcon", null); price = j.getDouble("price"); finalPrice = j.getDouble("finalPrice")
                tax = j.getDouble("tax"); farePerStop = j.getDouble("farePerStop"); discount = j.getDouble("discount")
                appFee = j.getDouble("appFee"); returnToOriginTax = j.getDouble("returnToOriginTax")
                fee = j.optString("fee", null); stops = j.getInt("stops"); isManual = j.getBoolean("manual")
                maxValue = j.getDouble("maxValue"); maxWeight = j.getDouble("maxWeight"); maxWidth = j.getDouble("maxWidth")
                maxHeight = j.getDouble("maxHeight"); showMessage = j.getBoolean("showMessage")
                // The array indices 0–1 build the first FlagInfo and 2–3 the second, mirroring the
                // write order in toJson.
                flags = j.optJSONArray("flags")?.let { FlagPair(FlagInfo(it.getInt(0), it.getInt(1)), FlagInfo(it.getInt(2), it.getInt(3))) }
            }
        }

        /** The cached services of the last estimate, in its order; type null = all. */
        fun loadFromDb(context: Context, type: String?): ArrayList<ServiceItem> {
            val dao = AppRoomDatabase.getInstance(context).serviceDao()
            // A null type reads every cached row; otherwise only rows of that type are read. Each
            // row is parsed, so one malformed data column makes the whole load throw.
            return (if (type == null) dao.all() else dao.byType(type)).mapTo(ArrayList()) { fromJson(it.data) }
        }

        // Returns null when no row has this id, and parses the row otherwise.
        fun loadByIdFromDb(context: Context, id: String): ServiceItem? =
            AppRoomDatabase.getInstance(context).serviceDao().byId(id)?.let { fromJson(it.data) }
    }
}
