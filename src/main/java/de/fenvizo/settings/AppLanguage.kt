package de.fenvizo.settings

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import androidx.core.content.edit
import java.util.Locale

/**
 * The app language: the system's, or one forced in the settings. The forced tag is kept in the
 * private preferences file "language"; [wrap] applies it to a base context.
 */
object AppLanguage {
    /** The languages the app is written in; res/xml/locales_config.xml names the same. */
    val forceable: List<String> = listOf("en")

    /** The forced language tag, or "" for the system language. */
    fun current(context: Context): String = prefs(context).getString(KEY_TAG, "") ?: ""

    /** Stores [tag] ("" = system language) and recreates [activity] so it takes effect. */
    fun set(activity: Activity, tag: String) {
        // commit = true writes synchronously, so the tag is stored before the recreated activity
        // reads it in wrap.
        prefs(activity).edit(commit = true) { putString(KEY_TAG, tag) }
        activity.recreate()
    }

    /** [base] with the forced language applied, or [base] itself when the system language is used. */
    fun wrap(base: Context): Context {
        val tag = current(base)
        if (tag.isEmpty()) return base
        // Copied so the base context's own configuration is left unchanged.
        val config = Configuration(base.resources.configuration)
        config.setLocale(Locale.forLanguageTag(tag))
        return base.createConfigurationContext(config)
    }

    private fun prefs(context: Context) = context.getSharedPreferences("language", Context.MODE_PRIVATE)

    private const val KEY_TAG = "tag"
}
