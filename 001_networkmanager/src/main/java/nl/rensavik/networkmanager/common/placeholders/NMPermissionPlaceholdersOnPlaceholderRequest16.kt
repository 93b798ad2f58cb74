package nl.rensavik.networkmanager.common.placeholders

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

internal object NMPermissionPlaceholdersOnPlaceholderRequest16 : Lambda<CharSequence>(1), Function1<List<String>, CharSequence> {
    override fun invoke(it: List<String>): CharSequence {
        // Joins with no separator, so ["a", "b"] gives "ab"; an empty list gives "".
        return it.joinToString("")
    }
}
