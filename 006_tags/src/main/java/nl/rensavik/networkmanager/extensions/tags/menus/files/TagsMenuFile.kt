package nl.rensavik.networkmanager.extensions.tags.menus.files

import java.io.File

import nl.rensavik.networkmanager.api.NetworkManagerPlugin
import nl.rensavik.networkmanager.spigot.utils.XMaterial
import nl.rensavik.networkmanager.spigot.utils.menumodels.AbstractMenuFile
import nl.rensavik.networkmanager.spigot.utils.menumodels.MenuItem
import nl.rensavik.networkmanager.spigot.utils.menumodels.MenuObject
import nl.rensavik.networkmanager.spigot.utils.menumodels.MenuOptions

/**
 * The file sits at <dataFolder>/menus/tagsmenu.json, joined with the platform's separator.
 */
class TagsMenuFile(networkManager: NetworkManagerPlugin) :
        AbstractMenuFile(networkManager.dataFolder.absolutePath + File.separator + "menus" + File.separator + "tagsmenu.json") {

    fun init() {
        // Defaults are set only while the file is empty, so a menu already saved there is left as
        // it is. Slots 45 to 53 form the bottom row of a 54-slot inventory, and 53 needs all six
        // rows. The Tag and TagNoAccess items carry no slot.
        if (isEmpty) {
            set(MenuObject()
                    .menuOptions(
                            MenuOptions()
                                    .title("&cTagsGUI")
                                    .selectedGlow(true)
                                    .showNoAccessItems(false)
                    )
                    .addItem("PreviousPage", MenuItem(XMaterial.ARROW)
                            .amount(1)
                            .name("Previous")
                            .slot(45)
                    )
                    .addItem("NextPage", MenuItem(XMaterial.ARROW)
                            .amount(1)
                            .name("Next")
                            .slot(53)
                    )
                    .addItem("Tag", MenuItem(XMaterial.NAME_TAG)
                            .amount(1)
                            .name("&o%name%")
                            .lore("%tag%")
                            .lore("%description%")
                    )
                    .addItem("TagNoAccess", MenuItem(XMaterial.RED_STAINED_GLASS_PANE)
                            .amount(1)
                            .name("&o%name%")
                            .lore("%tag%")
                            .lore("%description%")
                    )
                    .addItem("ClearTag", MenuItem(XMaterial.BARRIER)
                            .amount(1)
                            .name("Clear Tag")
                            .slot(52)
                    )
                    .addItem("CloseMenu", MenuItem(XMaterial.BOOK)
                            .amount(1)
                            .name("Close")
                            .slot(49)
                    )
            )
        }
    }
}
