/*
 * Declares storing LoginData records, either one at a time or as a list.
 */
package nl.rensavik.networkmanager.api.storage.dao

import nl.rensavik.networkmanager.api.models.login.LoginData

interface LoginDao {
    fun insertLogin(loginData: LoginData): Boolean

    fun insertLogins(loginObjects: List<LoginData>): Boolean
}
