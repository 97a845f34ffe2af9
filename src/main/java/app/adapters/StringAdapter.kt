package app.adapters

import app.messaging.Message
import app.messaging.MessageAdapter

class StringAdapter : MessageAdapter<String> {
    override fun fromMessage(message: Message): String {
        // Only TextMessage is accepted. A bytes message throws instead of being decoded.
        if (message is Message.TextMessage) {
            return message.text
        }
        throw IllegalArgumentException("This Message Adapter only supports text Messages")
    }

    override fun toMessage(data: String): Message {
        return Message.TextMessage(data)
    }
}
