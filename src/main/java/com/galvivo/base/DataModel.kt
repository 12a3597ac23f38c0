package com.galvivo.base

import java.lang.reflect.Field
import java.lang.reflect.Modifier
import org.json.JSONObject

/**
 * Base of the SDK's public data classes: toString lists the fields the class declares, by name,
 * and toJSON gives them to the engine bridge the same way (enums by name).
 */
open class DataModel {
    private fun fields(): List<Field> = generateSequence<Class<*>>(javaClass) { it.superclass.takeIf { c -> c != DataModel::class.java } }
        .toList().reversed()
        .flatMap { it.declaredFields.filter { field -> !Modifier.isStatic(field.modifiers) && !field.isSynthetic } }
        .onEach { it.isAccessible = true }

    override fun toString(): String =
        fields().joinToString(", ", "${javaClass.simpleName}(", ")") { field -> "${field.name}=${field.get(this)}" }

    open fun toJSON(): JSONObject = JSONObject().also { json ->
        fields().forEach { field ->
            val value = field.get(this)
            json.put(field.name, if (value is Enum<*>) value.name else JSONObject.wrap(value))
        }
    }
}
