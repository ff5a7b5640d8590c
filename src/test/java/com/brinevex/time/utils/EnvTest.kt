/*
 * Checks, under Robolectric at xhdpi density, three things: Env gives a context and a default
 * locale for a language with its region, Env turns dp values and dimension resources into pixels,
 * and AppTheme returns the dark counterpart of a named colour when asked for it.
 */
package com.brinevex.time.utils

import androidx.core.content.ContextCompat
import com.brinevex.time.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "xhdpi")
class EnvTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun aLanguageContextUsesTheLanguageAndItsRegion() {
        // The default locale is saved before getLangContext changes it and is restored in finally,
        // so the next tests see the system locale even when an assertion fails.
        val system = Locale.getDefault()
        try {
            val german = Env.getLangContext("de", context)
            // For "de", both the new context's first locale and the process default are expected
            // to be Locale("de", "DE").
            assertEquals(listOf(Locale("de", "DE"), Locale("de", "DE")),
                    listOf(german.resources.configuration.locales[0], Locale.getDefault()))
            // The application context's own configuration must keep the system locale; only the
            // returned context is switched.
            assertEquals(system, Locale.forLanguageTag(context.resources.configuration.locales[0].toLanguageTag()))
        } finally {
            Locale.setDefault(system)
        }
    }

    @Test
    fun dimensionsFollowTheScreenDensity() {
        // At xhdpi one dp is two pixels, so 10 dp gives 20 px; 32 is the expected pixel value of
        // widgetTextSize at this density.
        assertEquals(listOf(20f, 32f), listOf(Env.dpToPixels(context, 10), Env.getDimension(context, R.dimen.widgetTextSize)))
    }

    @Test
    fun darkThemeColoursAreTheDarkNamesOnes() {
        // With false the named colour itself comes back, and with true the colour of its
        // dark_theme_ counterpart.
        assertEquals(listOf(ContextCompat.getColor(context, R.color.theme_blue), ContextCompat.getColor(context, R.color.dark_theme_blue)),
                listOf(false, true).map { AppTheme.getThemeColorId(context, it, "theme_blue") })
    }
}
