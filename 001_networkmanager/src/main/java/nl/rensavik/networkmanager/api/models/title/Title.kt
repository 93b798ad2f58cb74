package nl.rensavik.networkmanager.api.models.title

/**
 * A title that can be shown to a player with Player.sendTitle.
 */
interface Title
