/*
 * Keeps the backend config in one volatile slot, null until set.
 */
package com.galnodor.core

import com.galnodor.models.AppConfig

/** Process-wide state: the backend config, set by MobAppsApplication. */
object AppSession {
    @Volatile
    var config: AppConfig? = null
}
