package nl.rensavik.networkmanager.api.utils

/**
 * Minecraft releases by protocol number. Releases that share a protocol number are one entry,
 * whose versionName names the range, e.g. "1.20.3-1.20.4". Unknown protocol numbers map to
 * SNAPSHOT.
 */
enum class ProtocolVersion(val protocol: Int, private vararg val versions: String) {
    MINECRAFT_1_7_2(4, "1.7.2", "1.7.3", "1.7.4", "1.7.5"),
    MINECRAFT_1_7_6(5, "1.7.6", "1.7.7", "1.7.8", "1.7.9", "1.7.10"),
    MINECRAFT_1_8(47, "1.8", "1.8.1", "1.8.2", "1.8.3", "1.8.4", "1.8.5", "1.8.6", "1.8.7", "1.8.8", "1.8.9"),
    MINECRAFT_1_9(107, "1.9"),
    MINECRAFT_1_9_1(108, "1.9.1"),
    MINECRAFT_1_9_2(109, "1.9.2"),
    MINECRAFT_1_9_4(110, "1.9.3", "1.9.4"),
    MINECRAFT_1_10(210, "1.10", "1.10.1", "1.10.2"),
    MINECRAFT_1_11(315, "1.11"),
    MINECRAFT_1_11_1(316, "1.11.1", "1.11.2"),
    MINECRAFT_1_12(335, "1.12"),
    MINECRAFT_1_12_1(338, "1.12.1"),
    MINECRAFT_1_12_2(340, "1.12.2"),
    MINECRAFT_1_13(393, "1.13"),
    MINECRAFT_1_13_1(401, "1.13.1"),
    MINECRAFT_1_13_2(404, "1.13.2"),
    MINECRAFT_1_14(477, "1.14"),
    MINECRAFT_1_14_1(480, "1.14.1"),
    MINECRAFT_1_14_2(485, "1.14.2"),
    MINECRAFT_1_14_3(490, "1.14.3"),
    MINECRAFT_1_14_4(498, "1.14.4"),
    MINECRAFT_1_15(573, "1.15"),
    MINECRAFT_1_15_1(575, "1.15.1"),
    MINECRAFT_1_15_2(578, "1.15.2"),
    MINECRAFT_1_16(735, "1.16"),
    MINECRAFT_1_16_1(736, "1.16.1"),
    MINECRAFT_1_16_2(751, "1.16.2"),
    MINECRAFT_1_16_3(753, "1.16.3"),
    MINECRAFT_1_16_4(754, "1.16.4", "1.16.5"),
    MINECRAFT_1_17(755, "1.17"),
    MINECRAFT_1_17_1(756, "1.17.1"),
    MINECRAFT_1_18(757, "1.18", "1.18.1"),
    MINECRAFT_1_18_2(758, "1.18.2"),
    MINECRAFT_1_19(759, "1.19"),
    MINECRAFT_1_19_1(760, "1.19.1", "1.19.2"),
    MINECRAFT_1_19_3(761, "1.19.3"),
    MINECRAFT_1_19_4(762, "1.19.4"),
    MINECRAFT_1_20(763, "1.20", "1.20.1"),
    MINECRAFT_1_20_2(764, "1.20.2"),
    MINECRAFT_1_20_3(765, "1.20.3", "1.20.4"),
    MINECRAFT_1_20_5(766, "1.20.5", "1.20.6"),
    MINECRAFT_1_21(767, "1.21", "1.21.1"),
    MINECRAFT_1_21_2(768, "1.21.2", "1.21.3"),
    MINECRAFT_1_21_4(769, "1.21.4"),
    MINECRAFT_1_21_5(770, "1.21.5"),
    MINECRAFT_1_21_6(771, "1.21.6"),
    MINECRAFT_1_21_7(772, "1.21.7", "1.21.8"),
    MINECRAFT_1_21_9(773, "1.21.9", "1.21.10"),
    SNAPSHOT(-1, "Snapshot");

    /**
     * The single release, or the first and last release sharing this protocol number.
     */
    val versionName: String
        get() = if (versions.size == 1) versions[0] else "${versions.first()}-${versions.last()}"

    companion object {
        @JvmStatic
        fun getByProtocol(protocol: Int): ProtocolVersion = entries.firstOrNull { it.protocol == protocol } ?: SNAPSHOT

        @JvmStatic
        fun getVersionName(protocol: Int): String = getByProtocol(protocol).versionName

        /**
         * The protocol number of a release such as "1.20.4" (or of a range name such as
         * "1.20.3-1.20.4"), or -1 when the version is unknown.
         */
        @JvmStatic
        fun getProtocolVersion(version: String): Int {
            val name = version.trim()
            return entries.firstOrNull { it != SNAPSHOT && (name in it.versions || name == it.versionName) }?.protocol ?: -1
        }
    }
}
