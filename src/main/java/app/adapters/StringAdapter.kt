package app.adapters

import com.tinder.scarlet.Message
import com.tinder.scarlet.MessageAdapter

class StringAdapter : MessageAdapter<String> {
    override fun fromMessage(message: Message): String {
        // Only Text is accepted. A bytes message throws instead of being decoded.
        if (message is Message.Text) {
            return message.value
        }
        throw IllegalArgumentException("This Message Adapter only supports text Messages")
    }

    override fun toMessage(data: String): Message {
        return Message.Text(data)
    }
}
