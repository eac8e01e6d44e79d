// Starts the stand-in for the chat server (which can't be had here) on its own: on 127.0.0.1 only,
// at the port given as the first argument, else the system property chat.port, else 18480. Blocks.
package stubs.server

fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toIntOrNull() ?: System.getProperty("chat.port")?.toIntOrNull() ?: 18480
    val server = ChatServer()
    server.start(port)
    Runtime.getRuntime().addShutdownHook(Thread(server::close))
    println("[chat-server] listening on ${server.url()} (e-mail codes are printed here)")
    Thread.currentThread().join()
}
