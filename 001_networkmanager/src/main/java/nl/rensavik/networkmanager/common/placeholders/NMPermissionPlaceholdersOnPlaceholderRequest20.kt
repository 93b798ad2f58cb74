package nl.rensavik.networkmanager.common.placeholders

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

internal object NMPermissionPlaceholdersOnPlaceholderRequest20 : Lambda<CharSequence>(1), Function1<List<String>, CharSequence> {
    override fun invoke(it: List<String>): CharSequence {
        // No separator or prefix is added, so ["1", "2"] returns "12" and an empty list returns
        // "".
        return it.joinToString("")
    }
}
