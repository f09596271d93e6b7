package com.welderio.android.foundation.state

import kotlinx.coroutines.CompletableDeferred

/** Suspends until the host's mDNS origin has been resolved. */
suspend fun awaitMdnsOrigin(deferred: CompletableDeferred<String>): String = deferred.await()
