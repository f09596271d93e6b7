/*
 * Keeps one install-wide device id and one saved session (workspace id, token, origin) in a
 * private SharedPreferences file. The device id is created on the first deviceId call and survives
 * clear, while the session values are written, read and removed together.
 */
package com.welderio.android.foundation.net

import android.content.Context
import android.content.SharedPreferences

import java.util.UUID

/**
 * Stable per-install device id + persisted (workspaceId, token, origin)
 * triple.
 */
class TokenStore(context: Context) {
    private val prefs: SharedPreferences = context.applicationContext
        .getSharedPreferences("kernelhub", Context.MODE_PRIVATE)

    /** Returns the stored device id, generating and persisting one on first use. */
    fun deviceId(): String {
        val existing = prefs.getString(KEY_DEVICE, null)
        if (existing != null) return existing
        // The UUID without dashes is 32 hex characters, and take(12) keeps the first 12, so ids
        // look like "android-" plus 12 hex characters, 20 in all.
        val fresh = "android-" + UUID.randomUUID().toString().replace("-", "").take(12)
        prefs.edit().putString(KEY_DEVICE, fresh).apply()
        return fresh
    }

    fun saveSession(workspaceId: String, token: String, origin: String) {
        prefs.edit()
            .putString(KEY_WS, workspaceId)
            .putString(KEY_TOKEN, token)
            .putString(KEY_ORIGIN, origin)
            .apply()
    }

    fun loadSession(): Session? {
        // If any of the three values is missing, no session is returned.
        val ws = prefs.getString(KEY_WS, null) ?: return null
        val tk = prefs.getString(KEY_TOKEN, null) ?: return null
        val org = prefs.getString(KEY_ORIGIN, null) ?: return null
        return Session(ws, tk, org)
    }

    /** Soft forget — keeps the device id. */
    fun clear() {
        prefs.edit()
            .remove(KEY_WS)
            .remove(KEY_TOKEN)
            .remove(KEY_ORIGIN)
            .apply()
    }

    data class Session(val workspaceId: String, val token: String, val origin: String)

    companion object {
        /**
         * These strings are the stored keys, so renaming one strands values already saved.
         */
        private const val KEY_DEVICE = "device_id"
        private const val KEY_WS = "workspace_id"
        private const val KEY_TOKEN = "workspace_token"
        private const val KEY_ORIGIN = "origin"
    }
}
