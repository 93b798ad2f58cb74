/*
 * Holds the sending origin, a DataAction and the Tag it concerns.
 */
package nl.rensavik.networkmanager.common.messaging.data

import nl.rensavik.networkmanager.api.models.tags.Tag

class TagsData(val sentFrom: String, val action: DataAction, val tag: Tag)
