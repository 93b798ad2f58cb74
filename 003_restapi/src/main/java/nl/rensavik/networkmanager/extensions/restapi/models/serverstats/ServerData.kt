/*
 * Pairs a server name with a JSON array of data, empty unless given.
 */
package nl.rensavik.networkmanager.extensions.restapi.models.serverstats

import com.google.gson.JsonArray

data class ServerData(val name: String, val data: JsonArray = JsonArray())
