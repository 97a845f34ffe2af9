package app.adapters

import app.messaging.Message
import app.messaging.MessageAdapter

class ByteArrayAdapter : MessageAdapter<ByteArray> {
    override fun fromMessage(message: Message): ByteArray {
        // Only BytesMessage is accepted. A text message throws instead of being converted.
        if (message is Message.BytesMessage) {
            return message.bytes
        }
        throw IllegalArgumentException("This Message Adapter only supports bytes Messages")
    }

    override fun toMessage(data: ByteArray): Message {
        return Message.BytesMessage(data)
    }
}
