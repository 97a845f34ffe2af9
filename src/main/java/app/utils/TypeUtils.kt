package app.utils

import java.lang.reflect.GenericArrayType
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

object TypeUtils {
    /**
     * The raw class of a class, a parameterized type (List<String> gives List) or a generic array.
     */
    fun rawType(type: Type): Class<*> = when (type) {
        is Class<*> -> type
        is ParameterizedType -> rawType(type.rawType)
        is GenericArrayType -> java.lang.reflect.Array.newInstance(rawType(type.genericComponentType), 0).javaClass
        else -> throw IllegalArgumentException("No raw type for $type")
    }
}
