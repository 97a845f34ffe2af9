package app.adapters

import app.messaging.MessageAdapter
import app.utils.TypeUtils
import java.lang.reflect.Type

class TypedAdapterFactory : MessageAdapter.AdapterFactory {
    override fun createAdapter(typeOfMessage: Type, annotations: Array<Annotation>): MessageAdapter<*> {
        // Matching is on the raw type only. Any type other than String or ByteArray throws.
        val rawType = TypeUtils.rawType(typeOfMessage)
        if (rawType == String::class.java) {
            return StringAdapter()
        } else if (rawType == ByteArray::class.java) {
            return ByteArrayAdapter()
        }
        throw IllegalArgumentException("Type is not supported by this MessageAdapterFactory: $typeOfMessage")
    }
}
