package nl.rensavik.networkmanager.api.models.accounts

/**
 * A web panel account and the account group it belongs to.
 */
class Account(val username: String, val usergroup: String)
