package nl.rensavik.networkmanager.common.placeholders

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

internal object NMPermissionPlaceholdersOnPlaceholderRequest22 : Lambda<CharSequence>(1), Function1<List<String>, CharSequence> {
    override fun invoke(it: List<String>): CharSequence {
        // Parts are joined back to back, so ["ab", "c"] gives "abc"; no elements gives an empty
        // string.
        return it.joinToString("")
    }
}
