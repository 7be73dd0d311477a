// Part of the backend stand-in (see Backend.kt): a Pusher-protocol (7) socket server over
// WebSocket at /app/<key>. Private channels need the auth that /broadcasting/auth signed.
package backend

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger

class PusherSocket(port: Int, private val secret: String) : WebSocketServer(InetSocketAddress("127.0.0.1", port)) {

    class Client(val socketId: String, val channels: MutableSet<String> = mutableSetOf())

    private val gson = Gson()
    private val counter = AtomicInteger()

    init {
        isReuseAddr = true
    }

    private fun send(conn: WebSocket, event: String, data: Any, channel: String? = null) {
        val frame = mutableMapOf<String, Any>("event" to event, "data" to if (data is String) data else gson.toJson(data))
        channel?.let { frame["channel"] = it }
        conn.send(gson.toJson(frame))
    }

    /**
     * Any resource path is accepted and the app key is never checked, unlike Pusher, which refuses
     * a connection with an unknown app key with error 4001.
     */
    override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {
        val client = Client("${counter.incrementAndGet()}.${(Math.random() * 1e6).toInt()}")
        conn.setAttachment(client)
        send(conn, "pusher:connection_established", mapOf("socket_id" to client.socketId, "activity_timeout" to 120))
        println("[backend] socket ${client.socketId} connected to ${handshake.resourceDescriptor}")
    }

    override fun onMessage(conn: WebSocket, message: String) {
        val client = conn.getAttachment<Client>()
        val frame = gson.fromJson(message, JsonObject::class.java)
        val raw: JsonElement? = frame["data"]
        val data = if (raw != null && raw.isJsonPrimitive) gson.fromJson(raw.asString, JsonObject::class.java) else raw?.asJsonObject
        val channel = data?.get("channel")?.asString ?: ""
        when (frame["event"]?.asString) {
            "pusher:ping" -> send(conn, "pusher:pong", "{}")
            "pusher:subscribe" -> {
                val signature = data?.get("auth")?.asString?.substringAfter(":")
                // Only private- channels need a valid signature here, so presence- channels
                // subscribe without auth, unlike Pusher, which also requires signed auth for
                // presence channels.
                if (channel.startsWith("private-") && signature != Backend.sign(secret, "${client.socketId}:$channel")) {
                    send(conn, "pusher:error", mapOf("code" to 4009, "message" to "Invalid signature for $channel"))
                    println("[backend] socket ${client.socketId} refused on $channel")
                } else {
                    client.channels.add(channel)
                    send(conn, "pusher_internal:subscription_succeeded", "{}", channel)
                    println("[backend] socket ${client.socketId} subscribed to $channel")
                }
            }
            "pusher:unsubscribe" -> {
                client.channels.remove(channel)
                println("[backend] socket ${client.socketId} unsubscribed from $channel")
            }
        }
    }

    /**
     * Sends the event to every socket subscribed to the app's channel.
     */
    fun push(event: String, data: String) {
        val listeners = connections.filter { it.getAttachment<Client>()?.channels?.contains(CHANNEL) == true }
        for (conn in listeners) send(conn, event, data, CHANNEL)
        println("[backend] push $event to ${listeners.size} socket(s): $data")
    }

    override fun onClose(conn: WebSocket, code: Int, reason: String?, remote: Boolean) {}

    override fun onError(conn: WebSocket?, ex: Exception) {
        println("[backend] socket error: $ex")
    }

    override fun onStart() {}

    companion object {
        const val KEY = "sofchat-stand-in"
        const val CHANNEL = "private-sofchat"
    }
}
