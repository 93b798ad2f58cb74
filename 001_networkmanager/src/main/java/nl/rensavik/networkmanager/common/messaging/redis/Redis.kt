/*
 * Publishes and receives network messages through a single Redis pub/sub channel. init builds a
 * connection pool from the config settings. On an async task, it holds one pooled connection in a
 * blocking subscribe. sendMessage borrows a connection per message and publishes
 * "<route>_<payload>". Incoming messages are split back into route and JSON and passed to the
 * handler registered for that route. init must run before sending or closing, since both read
 * lateinit fields.
 */
package nl.rensavik.networkmanager.common.messaging.redis

import com.google.gson.JsonSyntaxException

import nl.rensavik.networkmanager.common.messaging.MessagingHandler
import nl.rensavik.networkmanager.common.messaging.MessagingService
import nl.rensavik.networkmanager.common.messaging.MessagingServiceManager
import nl.rensavik.networkmanager.common.plugin.NetworkManagerPluginBase
import nl.rensavik.networkmanager.lib.jedis.Jedis
import nl.rensavik.networkmanager.lib.jedis.JedisPool
import nl.rensavik.networkmanager.lib.jedis.JedisPoolConfig
import nl.rensavik.networkmanager.lib.jedis.JedisPubSub

class Redis(private val networkManager: NetworkManagerPluginBase) : MessagingService {
 private lateinit var jedisPool: JedisPool
 private lateinit var subscription: Subscription

 override fun init() {
  val host = networkManager.configSettings.redisHost
  val port = networkManager.configSettings.redisPort
  val username = networkManager.configSettings.redisUsername
  val password = networkManager.configSettings.redisPassword
  val database = networkManager.configSettings.redisDatabase
  val ssl = networkManager.configSettings.redisSSL

  // There are three pool forms: no password means no auth, a password alone uses password auth,
  // and otherwise both username and password are used; each passes a 2000 ms timeout.
  jedisPool = if (password.isEmpty()) {
   JedisPool(JedisPoolConfig(), host, port, 2000, null, database, ssl)
  } else if (username.isEmpty()) {
   JedisPool(JedisPoolConfig(), host, port, 2000, password, database, ssl)
  } else {
   JedisPool(JedisPoolConfig(), host, port, 2000, username, password, database, ssl)
  }

  subscription = Subscription()
  // Jedis subscribe blocks for as long as the subscription lasts, so it runs on an async task and
  // keeps one pooled connection borrowed the whole time.
  networkManager.scheduler.runAsync {
   try {
    jedisPool.resource.use { jedis ->
     networkManager.debug("----- Redis Server Info -----")
     networkManager.debug { jedis.info("Server") }
     networkManager.debug("------------------------------")
     jedis.subscribe(subscription, "nm:main")
     networkManager.logger.info("Subscribed Redis pubsub channel nm:main")
    }
   } catch (ex: Exception) {
    ex.printStackTrace()
   }
  }
 }

 override fun close() {
  if (!isClosed()) {
   // Unsubscribing ends the blocking subscribe before the pool is destroyed.
   subscription.unsubscribe()
   jedisPool.destroy()
  }
 }

 private fun isClosed(): Boolean {
  return jedisPool.isClosed
 }

 /**
  * The caller gets a pooled connection and must close it to return it to the pool.
  */
 fun getRedisConnection(): Jedis? {
  return jedisPool.resource
 }

 override fun sendMessage(route: String, message: String) {
  networkManager.scheduler.runAsync {
   try {
    // Route and message are joined by an underscore, which onMessage uses to split them again; for
    // example, route "test" with {"a":1} publishes test_{"a":1}.
    jedisPool.resource.use { jedis -> jedis.publish("nm:main", "${route}_${message}") }
   } catch (ex: Exception) {
    ex.printStackTrace()
   }
  }
 }

 class Subscription : JedisPubSub() {
  override fun onMessage(channel: String, message: String) {
   if (channel != "nm:main")
    return

   val messagingServiceManager = MessagingServiceManager.getInstance()
   // Messages are published as "<route>_<json>"
   val (route, json) = message.split("_", limit = 2)
   // limit = 2 splits only at the first underscore, so underscores inside the JSON stay in the
   // payload.
   if (!messagingServiceManager.routeExists(route)) return

   @Suppress("UNCHECKED_CAST")
   val messagingHandler = messagingServiceManager.getHandler(route) as? MessagingHandler<Any>
   // On a JSON parse failure the route, payload and stack trace are printed and the message is skipped.
   try {
    messagingHandler?.doHandle(json)
   } catch (ex: JsonSyntaxException) {
    println("route=$route")
    println("json=$json")
    ex.printStackTrace()
   }
  }
 }
}
