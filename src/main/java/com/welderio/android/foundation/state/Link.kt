/*
 * Session connection state; refresh and polling set Online on success and Offline on failure.
 */
package com.welderio.android.foundation.state

enum class Link { Disconnected, Connecting, Online, Offline }
