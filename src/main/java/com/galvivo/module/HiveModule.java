package com.galvivo.module;

import java.util.Map;

/**
 * A part of the SDK that a game may leave out (a store, a sign-in provider, an analytics service).
 * A module registers itself with HiveModuleManager under its name; the others find it by that name.
 */
public interface HiveModule {
    /** The name others look the module up by: the module interface it implements. */
    default String getHiveModuleName() {
        for (Class<?> type : getClass().getInterfaces()) {
            if (HiveModule.class.isAssignableFrom(type) && type != HiveModule.class) return type.getName();
        }
        return getClass().getName();
    }

    /** The versions of the module and of the libraries it brings, by ModuleCheckName. */
    Map<String, String> getVersionInfo();
}
