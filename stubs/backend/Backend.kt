// Stand-in for the chat backend, which can't be had here: the REST API that MyAPI calls, the
// private-channel auth endpoint and (PusherSocket.kt) a Pusher-protocol socket server. It keeps its
// state in memory, seeded from seed.json, and prints one line for each request and pushed event.
// Start: see README.md. The socket listens one port above the REST port.
package backend

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.file.Files
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class Agent(val uid: String, val name: String, val email: String, val password: String) {
    @Transient var pushIds = mutableSetOf<String>()
}

class User(val usuarioid: Int, val nombre: String)

class Message(val id: Int, val conversation_id: Int, val message: String, val caption: String?, val user: User?) {
    val fromMe = user != null
    val created_at: String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").format(Date())
    val updated_at_time: String = SimpleDateFormat("HH:mm").format(Date())
}

class Conversation(val id: Int, val phone: String, val sender_name: String) {
    var state = 3
    var assignment_user_id: String? = null
    var tipificacion_id: String? = null
    var number_new_messages = 0
    var activity = 0L
    val messages = mutableListOf<Message>()

    fun row() = mapOf("id" to id, "name" to sender_name, "last_message" to (messages.lastOrNull()?.message ?: ""),
        "updated_at_time" to (messages.lastOrNull()?.updated_at_time ?: ""), "number_new_messages" to number_new_messages)

    fun event() = row() + mapOf("state_conversations_id" to state, "sender_name" to sender_name, "phone" to phone,
        "assignment_user_id" to assignment_user_id)
}

class HttpError(val status: Int, message: String) : Exception(message)

class Backend(val port: Int, seed: File) {

    private val gson = Gson()
    private val seedJson = gson.fromJson(seed.readText(), JsonObject::class.java)
    val agents = gson.fromJson(seedJson["agents"], Array<Agent>::class.java).toList()
    private val tokens = mutableMapOf<String, Agent>()
    val log = mutableListOf<String>()

    @Synchronized
    fun tokens() = tokens.keys.toSet()
    val conversations = mutableListOf<Conversation>()
    private var nextMessageId = 1
    private var clock = 0L
    private val files = Files.createTempDirectory("backend-files").toFile()
    val secret = UUID.randomUUID().toString()
    val socket = PusherSocket(port + 1, secret)
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    init {
        for (agent in agents) agent.pushIds = mutableSetOf()
        for (seeded in seedJson.getAsJsonArray("conversations").map { it.asJsonObject }) {
            val conversation = Conversation(seeded["id"].asInt, seeded["phone"].asString, seeded["sender_name"].asString)
            conversation.state = seeded["state"].asInt
            conversation.assignment_user_id = seeded["assignment_user_id"]?.asString
            for (message in seeded.getAsJsonArray("messages").map { it.asJsonObject }) {
                val agent = agents.find { it.uid == message["from"].asString }
                addMessage(conversation, message["message"].asString, null, agent, push = false)
            }
            conversations.add(conversation)
        }
        server.createContext("/") { exchange -> handle(exchange) }
    }

    fun start() {
        socket.start()
        server.start()
        println("[backend] REST on http://127.0.0.1:$port/, socket on ws://127.0.0.1:${port + 1}/app/<key>")
    }

    fun stop() {
        server.stop(0)
        socket.stop(1000)
    }

    private fun handle(exchange: HttpExchange) {
        var status = 200
        var body: Any
        try {
            body = synchronized(this) { route(exchange) }
        } catch (e: HttpError) {
            status = e.status
            body = mapOf("message" to e.message)
        }
        if (body is File) {
            exchange.responseHeaders.add("Content-Type", "image/jpeg")
            exchange.sendResponseHeaders(status, body.length())
            exchange.responseBody.use { body.inputStream().copyTo(it) }
        } else {
            val bytes = gson.toJson(body).toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        log.add("${exchange.requestMethod} ${exchange.requestURI} -> $status")
        println("[backend] ${log.last()}")
    }

    private fun parse(text: String?): Map<String, String> =
        (text ?: "").split("&").filter { it.contains("=") }.associate {
            URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
        }

    private fun route(exchange: HttpExchange): Any {
        val method = exchange.requestMethod
        val path = exchange.requestURI.path.trimEnd('/')
        val form = parse(exchange.requestBody.readBytes().toString(Charsets.UTF_8)) + parse(exchange.requestURI.rawQuery)
        val base = "http://${exchange.requestHeaders.getFirst("Host")}"
        val parts = path.split("/")

        if (method == "POST" && path == "/oauth/token") return login(form, base)
        if (method == "POST" && path == "/stub/incoming") {
            return mapOf("message" to incoming(form["phone"] ?: throw HttpError(422, "Falta el teléfono"), form["name"], form["message"] ?: ""))
        }
        if (method == "GET" && parts.size == 3 && parts[1] == "files") {
            return File(files, parts[2]).takeIf { it.isFile } ?: throw HttpError(404, "No existe el archivo")
        }

        val agent = tokens[exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")]
            ?: throw HttpError(401, "No autenticado")
        return when {
            method == "POST" && path == "/broadcasting/auth" -> {
                val signed = "${form["socket_id"]}:${form["channel_name"]}"
                mapOf("auth" to "${PusherSocket.KEY}:${sign(secret, signed)}")
            }
            method == "GET" && path == "/api/conversations" -> {
                val open = conversations.sortedByDescending { it.activity }
                mapOf("conversations" to mapOf(
                    "ASIGNADA" to open.filter { it.state == 4 && it.assignment_user_id == agent.uid }.map { it.row() },
                    "SIN_ASIGNAR" to open.filter { it.state == 3 }.map { it.row() }))
            }
            parts.size == 4 && parts[2] == "conversations" -> {
                val conversation = conversation(parts[3])
                when (method) {
                    "GET" -> {
                        conversation.number_new_messages = 0
                        mapOf("conversation" to mapOf("id" to conversation.id, "sender_name" to conversation.sender_name, "messages" to conversation.messages))
                    }
                    "PATCH" -> {
                        if (conversation.state != 3) throw HttpError(422, "La conversación ya fue asignada")
                        conversation.state = 4
                        conversation.assignment_user_id = form["assignment_user_id"] ?: agent.uid
                        changed(conversation)
                        mapOf("message" to "Conversación asignada")
                    }
                    "DELETE" -> {
                        conversation.state = 8
                        conversation.tipificacion_id = form["tipificacion_id"]
                        changed(conversation)
                        mapOf("message" to "Conversación finalizada")
                    }
                    else -> throw HttpError(405, "Método no permitido")
                }
            }
            method == "POST" && path == "/api/messages" -> {
                val conversation = conversation(form["conversation_id"])
                var text = form["message"] ?: ""
                if (form["type"] == "image") {
                    val file = File(files, "${UUID.randomUUID()}.jpg")
                    file.writeBytes(Base64.getMimeDecoder().decode(text))
                    text = "$base/files/${file.name}"
                }
                mapOf("message" to addMessage(conversation, text, form["caption"]?.ifEmpty { null }, agent))
            }
            method == "POST" && path == "/api/transactionrequest" -> {
                val conversation = conversation(form["id"])
                val amount = form["monto"]?.toBigDecimalOrNull()?.takeIf { it.signum() > 0 } ?: throw HttpError(422, "El monto no es válido")
                val link = "$base/pay/${UUID.randomUUID()}"
                mapOf("message" to addMessage(conversation, "Link de pago por Q ${amount.setScale(2)}: $link", null, agent))
            }
            method == "POST" && path == "/api/authusuarioonesignals" -> {
                agent.pushIds.add(form["onesignalid"] ?: throw HttpError(422, "Falta el id"))
                mapOf("message" to "Registrado")
            }
            method == "DELETE" && parts.size == 4 && parts[2] == "authusuarioonesignals" -> {
                if (!agent.pushIds.remove(parts[3])) throw HttpError(404, "No existe el id")
                mapOf("message" to "Eliminado")
            }
            else -> throw HttpError(404, "No existe la ruta")
        }
    }

    private fun conversation(id: String?) =
        conversations.find { it.id.toString() == id } ?: throw HttpError(404, "No existe la conversación")

    /**
     * Any request whose username and password match a seeded agent gets a token here: no
     * grant_type or client fields are read, though the OAuth 2 standard's password grant requires
     * grant_type=password. The token never expires and lives only in memory, so it stops working
     * once this process stops.
     */
    private fun login(form: Map<String, String>, base: String): Any {
        val agent = agents.find { it.email == form["username"]?.trim() && it.password == form["password"] }
            ?: throw HttpError(401, "Las credenciales no son correctas")
        val token = UUID.randomUUID().toString()
        tokens[token] = agent
        val predefined = seedJson.getAsJsonArray("predefined").deepCopy()
        for (item in predefined.map { it.asJsonObject }) {
            if (item["file"].asString.startsWith("/")) item.addProperty("file", base + item["file"].asString)
        }
        // The answer has no token_type, which the OAuth 2 standard requires in a token response.
        // Besides access_token, it also carries the agent's uid and name, the seeded
        // tipifications, and the predefined items with their /-relative file paths made absolute
        // against the request's Host.
        return mapOf("uid" to agent.uid, "access_token" to token, "name" to agent.name,
            "tipifications" to seedJson["tipifications"], "predefined" to predefined)
    }

    /**
     * A customer's message as the chat channel brings it: into the customer's open conversation,
     * or a new one waiting for an agent.
     */
    @Synchronized
    fun incoming(phone: String, name: String?, text: String): Message {
        val conversation = conversations.find { it.phone == phone && it.state != 8 }
            ?: Conversation((conversations.maxOfOrNull { it.id } ?: 0) + 1, phone, name ?: phone).also { conversations.add(it) }
        return addMessage(conversation, text, null, null)
    }

    private fun addMessage(conversation: Conversation, text: String, caption: String?, agent: Agent?, push: Boolean = true): Message {
        val message = Message(nextMessageId++, conversation.id, text, caption, agent?.let { User(it.uid.toInt(), it.name) })
        conversation.messages.add(message)
        conversation.activity = ++clock
        conversation.number_new_messages = if (agent == null) conversation.number_new_messages + 1 else 0
        if (push) {
            socket.push("messagesupdate-${conversation.id}", gson.toJson(mapOf("message" to message)))
            changed(conversation)
        }
        return message
    }

    private fun changed(conversation: Conversation) {
        conversation.activity = ++clock
        for (agent in agents) {
            socket.push("conversationupdate-${agent.uid}", gson.toJson(mapOf("conversation" to conversation.event())))
        }
    }

    companion object {
        fun sign(secret: String, text: String): String {
            val mac = Mac.getInstance("HmacSHA256")
            mac.init(SecretKeySpec(secret.toByteArray(), "HmacSHA256"))
            return mac.doFinal(text.toByteArray()).joinToString("") { "%02x".format(it) }
        }

        @JvmStatic
        fun main(args: Array<String>) {
            val port = args.getOrNull(0)?.toInt() ?: 8080
            Backend(port, File(args.getOrNull(1) ?: "stubs/backend/seed.json")).start()
        }
    }
}
