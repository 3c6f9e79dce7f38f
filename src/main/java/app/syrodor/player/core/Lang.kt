package app.syrodor.player.core

import android.content.Context

/**
 * Язык UI: пользователь выбирает RU/EN, выбор хранится в SharedPreferences;
 * без сохранённого выбора язык определяется по локали телефона.
 */
object Lang {
    private const val PREFS = "amber_lang"
    @Volatile
    private var en: Boolean? = null

    fun init(ctx: Context) {
        // Later calls keep the value already loaded.
        if (en != null) return
        val saved = ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("lang", null)
        // Any saved value other than "en" means Russian. Without one, every non-Russian locale
        // gets English.
        en = if (saved != null) saved == "en"
             else !java.util.Locale.getDefault().language.equals("ru", true)   // локаль телефона
    }
    /** Сохраняет выбранный язык. true — язык сменился. */
    fun set(ctx: Context, lang: String): Boolean {
        val v = lang == "en"
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("lang", lang).apply()
        // Before init, en is null, so the first set always reports a change.
        val changed = en != v; en = v; return changed
    }
    fun isEn(): Boolean = en ?: !java.util.Locale.getDefault().language.equals("ru", true)
    fun t(ru: String, en: String): String = if (isEn()) en else ru
    val tag: String get() = if (isEn()) "en" else "ru"

}
