/*
 * Checks LangPref, the process-wide language choice: it normalises values to a supported code or
 * "system", persists through a PrefsLangStore only after bind, and steers tr lookups, following
 * the device locale while set to "system". The state is global, so tearDown clears it, restores
 * the default locale and flushes pending Compose snapshot changes after each test.
 */
package com.welderio.android.foundation.data

import androidx.compose.runtime.snapshots.Snapshot
import androidx.test.core.app.ApplicationProvider
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LangPrefTest {
    private val defaultLocale = Locale.getDefault()
    private fun store() = PrefsLangStore(ApplicationProvider.getApplicationContext())

    @After
    fun tearDown() {
        LangPref.resetForTest()
        Locale.setDefault(defaultLocale)
        // The choice is Compose state written outside any composition: apply it now, or a later
        // Compose test would wait for these pending changes forever.
        Snapshot.sendApplyNotifications()
    }

    @Test
    fun choiceIsNormalisedAndPersistedOnlyOnceBound() {
        LangPref.choice = "zh-Hant"
        // Before bind the change lives in memory only.
        assertNull(store().readLang())
        assertEquals("zh-Hant", LangPref.choice)

        LangPref.bind(store())
        // bind reads the empty store and replaces the in-memory choice with "system".
        assertEquals("system", LangPref.choice)
        LangPref.choice = "zh-Hans"
        assertEquals("zh-Hans", store().readLang())
        // An unsupported code is normalised to "system", and that normalised value is what gets
        // stored.
        LangPref.choice = "fr"
        assertEquals("system", LangPref.choice)
        assertEquals("system", store().readLang())
    }

    @Test
    fun bindRestoresAStoredChoiceOrFallsBackToSystem() {
        store().writeLang("zh-Hant")
        LangPref.bind(store())
        assertEquals("zh-Hant", LangPref.choice)
        assertEquals("跟隨系統", tr("lang.system"))

        // An unknown stored value also falls back to "system" when bound.
        store().writeLang("klingon")
        LangPref.bind(store())
        assertEquals("system", LangPref.choice)
    }

    @Test
    fun systemChoiceFollowsTheDeviceLocaleOnEachLookup() {
        Locale.setDefault(Locale.TAIWAN)
        // With the choice at "system", effectiveTag reports the device locale's tag, read afresh
        // on each call.
        assertEquals("zh-TW", LangPref.effectiveTag())
        assertEquals("跟隨系統", tr("lang.system"))
        Locale.setDefault(Locale.US)
        assertEquals("System", tr("lang.system"))
        LangPref.choice = "zh-Hans"
        assertEquals("跟随系统", tr("lang.system"))
    }
}
