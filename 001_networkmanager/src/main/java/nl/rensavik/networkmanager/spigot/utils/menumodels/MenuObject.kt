package nl.rensavik.networkmanager.spigot.utils.menumodels

/**
 * A menu as stored in its JSON file: its options and its items by key, in file order.
 */
class MenuObject {
    var menuOptions: MenuOptions? = null
    var items: MutableMap<String, MenuItem> = LinkedHashMap()

    fun menuOptions(menuOptions: MenuOptions): MenuObject = apply { this.menuOptions = menuOptions }

    fun addItem(key: String, item: MenuItem): MenuObject = apply { items[key] = item }
}
