package nl.rensavik.networkmanager.common.placeholders

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

internal object NMPermissionPlaceholdersOnPlaceholderRequest18 : Lambda<CharSequence>(1), Function1<List<String>, CharSequence> {
    override fun invoke(it: List<String>): CharSequence {
        // Elements are concatenated directly, so ["x", "y", "z"] becomes "xyz"; an empty list
        // yields "".
        return it.joinToString("")
    }
}
