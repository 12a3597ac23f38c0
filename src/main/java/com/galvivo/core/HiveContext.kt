/*
 * Keeps one shared Context whose resources are reconfigured for a chosen language or screen
 * orientation. Assigning resourceContext also fills HiveCoreInitializer.initContext with the
 * application context if it is still unset, and reading resourceContext falls back to that
 * initContext. updateLocale and updateOrientation pass the current context through the matching
 * wrap overload and store the result. Each wrap copies the configuration, edits the copy, writes
 * it back into the context's Resources, then returns a ContextWrapper.
 */
package com.galvivo.core

import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import android.os.Build
import java.util.Locale

/**
 * 切换应用多语言和方向
 */
object HiveContext {

    /**
     * 优先使用的Context
     */
    private var resourceContextField: Context? = null
    /**
     * Reading this before any assignment and before the initializer has run throws, because
     * initContext is lateinit.
     */
    var resourceContext: Context
        set(value){
            resourceContextField = value
            // Only the first assignment made before the initializer runs seeds initContext. Later
            // assignments leave it unchanged.
            if(!HiveCoreInitializer.isInitContextInitialized())
            {
                HiveCoreInitializer.initContext = value.applicationContext
            }
        }
        get() = resourceContextField ?: HiveCoreInitializer.initContext


    /**
     * 设置语言
     *
     * @param language 国际标准语言code
     * @return 新的context
     */
    fun updateLocale(language: String) : Context {
        // An empty code leaves the context as it is and returns the current one.
        if (language.isEmpty()) {
            Logger.coreLog("language is empty")
        }
        else {
            // Each call wraps the previous wrapper, so repeated calls nest ContextWrappers around
            // the same base.
            resourceContext = wrap(resourceContext, language)
        }
        return resourceContext
    }

    /**
     * 修改方向
     *
     * @param orientation
     * @return 新的context
     */
    fun updateOrientation(orientation: Int) : Context {
        resourceContext = wrap(resourceContext, orientation)
        return resourceContext
    }

    /**
     * 设置语言
     *
     * @param context
     * @param locale 语言对象
     * @return 新的context
     */
    fun wrap(context: Context, locale: Locale): ContextWrapper {
        val config = Configuration(context.resources.configuration)
        // When the locales are already equal, the locale is not set again, but the configuration
        // is still written back.
        if (getSystemLocale(config) != locale) {
            setSystemLocale(config, locale)
        }
        // updateConfiguration changes the shared Resources object in place, so the original
        // context also sees the new locale.
        context.resources.updateConfiguration(config, context.resources.displayMetrics)
        return ContextWrapper(context)
    }

    /**
     * 设置语言
     *
     * @param context
     * @param language 国际标准语言code
     * @return 新的context
     */
    fun wrap(context: Context, language: String): ContextWrapper {
        // Only these two tags get a region. Any other string, such as "en-US", becomes the
        // language part of a Locale as given.
        return when (language) {
            "zh-hans" -> wrap(context, Locale.SIMPLIFIED_CHINESE)
            "zh-hant" -> wrap(context, Locale.TRADITIONAL_CHINESE)
            else -> wrap(context, Locale(language))
        }
    }

    /**
     * 修改方向
     *
     * @param context
     * @param orientation
     * @return 新的context
     */
    fun wrap(context: Context, orientation: Int): ContextWrapper {
        val config = Configuration(context.resources.configuration)
        // The value is not checked. It is meant to be one of the Configuration orientation
        // constants.
        config.orientation = orientation
        context.resources.updateConfiguration(config, context.resources.displayMetrics)
        return ContextWrapper(context)
    }

    /**
     * 获取系统的Locale
     *
     * @return Locale对象
     */
    val systemLocale: Locale
        get() = getSystemLocale(resourceContext.resources.configuration)

    @Suppress("DEPRECATION")
    private fun getSystemLocale(config: Configuration): Locale {
        // From API 24 this reads the first entry of the locale list. Older versions read the
        // single deprecated locale field.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) config.locales[0]
        else config.locale
    }

    private fun setSystemLocale(config: Configuration, locale: Locale) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) config.setLocale(locale)
        else config.locale = locale
    }

}
