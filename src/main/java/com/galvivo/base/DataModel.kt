package com.galvivo.base

import java.lang.reflect.Modifier

/**
 * Base of the SDK's public data classes: toString lists the fields the class declares, by name.
 */
open class DataModel {
    override fun toString(): String {
        val fields = generateSequence<Class<*>>(javaClass) { it.superclass.takeIf { c -> c != DataModel::class.java } }
            .toList().reversed()
            .flatMap { it.declaredFields.filter { field -> !Modifier.isStatic(field.modifiers) && !field.isSynthetic } }
        return fields.joinToString(", ", "${javaClass.simpleName}(", ")") { field ->
            field.isAccessible = true
            "${field.name}=${field.get(this)}"
        }
    }
}
