package app.adapters

import com.tinder.scarlet.Message
import com.tinder.scarlet.MessageAdapter

class ByteArrayAdapter : MessageAdapter<ByteArray> {
    override fun fromMessage(message: Message): ByteArray {
        // Only Bytes is accepted. A text message throws instead of being converted.
        if (message is Message.Bytes) {
            return message.value
        }
        throw IllegalArgumentException("This Message Adapter only supports bytes Messages")
    }

    override fun toMessage(data: ByteArray): Message {
        return Message.Bytes(data)
    }
}
