/*
 * Chooses a message adapter from the raw class of the requested type: String maps to StringAdapter
 * and ByteArray to ByteArrayAdapter.
 */
package app.adapters

import com.tinder.scarlet.MessageAdapter
import com.tinder.scarlet.utils.getRawType
import java.lang.reflect.Type

class TypedAdapterFactory : MessageAdapter.Factory {
    override fun create(typeOfMessage: Type, annotations: Array<Annotation>): MessageAdapter<*> {
        val rawType = typeOfMessage.getRawType()
        if (rawType == String::class.java) {
            return StringAdapter()
        } else if (rawType == ByteArray::class.java) {
            return ByteArrayAdapter()
        }
        // Annotations are ignored, and any other type fails here.
        throw IllegalArgumentException("Type is not supported by this MessageAdapterFactory: $typeOfMessage")
    }
}
