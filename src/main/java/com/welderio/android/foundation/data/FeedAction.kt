/*
 * Feed actions: an action string with a note, or a permission decision that approves by default.
 */
package com.welderio.android.foundation.data

interface FeedAction {
    data class ActFeed(val action: String, val note: String) : FeedAction
    data class ConfirmPermission(val key: String, val approve: Boolean = true) : FeedAction
}
