package nl.rensavik.networkmanager.spigot.utils.menumodels

/**
 * The options of a menu as stored in its JSON file; each is null when the file leaves it out.
 */
class MenuOptions {
    var title: String? = null
    var selectedGlow: Boolean? = null
    var showNoAccessItems: Boolean? = null

    fun title(title: String): MenuOptions = apply { this.title = title }

    fun selectedGlow(selectedGlow: Boolean): MenuOptions = apply { this.selectedGlow = selectedGlow }

    fun showNoAccessItems(showNoAccessItems: Boolean): MenuOptions = apply { this.showNoAccessItems = showNoAccessItems }
}
