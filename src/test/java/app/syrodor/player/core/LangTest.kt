/*
 * Checks that Lang follows the default Locale until a tag is stored in the amber_lang preferences,
 * after which init loads that tag.
 */
package app.syrodor.player.core

import android.content.Context
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Lang: the phone's locale decides until a choice is saved; the saved choice wins at start. */
@RunWith(RobolectricTestRunner::class)
class LangTest {
    @Test
    fun savedChoiceWinsOverTheLocale() {
        val app = RuntimeEnvironment.getApplication()
        val prefs = app.getSharedPreferences("amber_lang", Context.MODE_PRIVATE)
        // A Russian locale counts as not English, while a German one counts as English.
        Locale.setDefault(Locale("ru"))
        assertFalse(Lang.isEn())
        Locale.setDefault(Locale.GERMANY)
        assertTrue(Lang.isEn())
        // commit writes synchronously, unlike apply, so the init on the next line sees the value.
        prefs.edit().putString("lang", "ru").commit()
        Lang.init(app)
        assertEquals("ru", Lang.tag)
        // set returns false when the tag is already current, true when it changes, and stores the
        // new tag under lang.
        assertFalse(Lang.set(app, "ru"))
        assertTrue(Lang.set(app, "en"))
        assertEquals("en", prefs.getString("lang", null))
    }
}
