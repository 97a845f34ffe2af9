package app.messaging

/**
 * A message as a client sends or receives it: text or bytes.
 */
sealed class Message {
    class TextMessage(val text: String) : Message()

    class BytesMessage(val bytes: ByteArray) : Message()
}
