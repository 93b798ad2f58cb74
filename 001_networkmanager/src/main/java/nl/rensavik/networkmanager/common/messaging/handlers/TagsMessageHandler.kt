/*
 * Keeps the local tag cache in step with tag changes made on other servers, ignoring messages sent
 * from this server's own name.
 */
package nl.rensavik.networkmanager.common.messaging.handlers

import nl.rensavik.networkmanager.api.NetworkManagerPlugin
import nl.rensavik.networkmanager.common.messaging.MessagingHandler
import nl.rensavik.networkmanager.common.messaging.data.DataAction
import nl.rensavik.networkmanager.common.messaging.data.TagsData
import nl.rensavik.networkmanager.common.modules.NMCachedTags

class TagsMessageHandler(private val networkManagerPlugin: NetworkManagerPlugin) :
    MessagingHandler<TagsData>() {
    override fun getResultType(): Class<TagsData> {
        return TagsData::class.java
    }

    override fun handle(data: TagsData) {
        if (data.sentFrom == networkManagerPlugin.serverName) return
        val cachedTags = networkManagerPlugin.cacheManager.cachedTags as NMCachedTags
        // Create and update both reload the tag by id, delete removes it from the tags map, and
        // any other action is ignored.
        when (data.action) {
            DataAction.UPDATE, DataAction.CREATE -> cachedTags.reload(data.tag.id)
            DataAction.DELETE -> cachedTags.tags.remove(data.tag.id)
            else -> {}
        }
    }
}
