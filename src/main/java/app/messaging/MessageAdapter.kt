package app.messaging

import java.lang.reflect.Type

/**
 * Turns messages into data of type T and back.
 */
interface MessageAdapter<T> {
    fun fromMessage(message: Message): T

    fun toMessage(data: T): Message

    interface AdapterFactory {
        fun createAdapter(typeOfMessage: Type, annotations: Array<Annotation>): MessageAdapter<*>
    }
}
