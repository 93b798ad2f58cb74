// Stand-in for the Velocity proxy itself (not served by any registry): a plain working implementation.
package com.velocitypowered.proxy.standin;

import com.velocitypowered.api.proxy.Player;
import de.myzelyam.api.vanish.VelocityVanishAPI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import me.TechsCode.UltraPermissions.UltraPermissions;
import me.TechsCode.UltraPermissions.UltraPermissionsAPI;
import me.TechsCode.UltraPermissions.storage.objects.Group;
import me.TechsCode.UltraPermissions.storage.objects.GroupReference;
import me.TechsCode.UltraPermissions.storage.objects.Permission;
import me.TechsCode.UltraPermissions.storage.objects.User;
import me.lucko.luckperms.standin.StandInLuckPerms;

/**
 * The state of the other plugins' stand-ins that the runner's plugin actions change: PremiumVanish
 * (its API's plugin), LuckPerms and UltraPermissions (started here when the property
 * {@code standin.plugins} names them).
 */
final class StandInPlugins {
    private final Map<String, Group> ultraPermissionsGroups = new ConcurrentHashMap<>();
    private final StandInProxy proxy;
    private StandInLuckPerms luckPerms;
    private UltraPermissionsAPI ultraPermissions;

    StandInPlugins(StandInProxy proxy) {
        this.proxy = proxy;
    }

    /**
     * Starts the stand-in of LuckPerms (registered with LuckPermsProvider) or UltraPermissions
     * and returns its instance; null for another plugin.
     */
    Object start(String name) throws ReflectiveOperationException {
        if (name.equalsIgnoreCase("LuckPerms")) {
            return luckPerms = new StandInLuckPerms(proxy, "standin").register();
        }
        if (name.equalsIgnoreCase("UltraPermissions")) {
            ultraPermissions = new UltraPermissionsAPI();
            UltraPermissions.setAPI(ultraPermissions);
            return ultraPermissions;
        }
        return null;
    }

    /**
     * vanish &lt;player&gt; [off]; luckperms &lt;user|group&gt; &lt;name&gt; parent &lt;group&gt; [key=value ...]
     * | permission &lt;node&gt; [key=value ...] | meta &lt;key&gt; &lt;value&gt;; ultrapermissions user
     * &lt;player&gt; group &lt;group&gt; | prefix|suffix &lt;value&gt; | permission &lt;node&gt; [false];
     * ultrapermissions group &lt;group&gt; prefix|suffix|server &lt;value&gt;.
     */
    void handle(String[] words, String line) {
        switch (words[0]) {
            case "vanish" -> {
                Set<UUID> vanished = running(VelocityVanishAPI.getPlugin(), "PremiumVanish").getInvisiblePlayers();
                UUID uuid = uuid(words[1]);
                if (words.length > 2 && words[2].equals("off")) vanished.remove(uuid);
                else vanished.add(uuid);
            }
            case "luckperms" -> {
                StandInLuckPerms.Holder holder = words[1].equals("group") ? running(luckPerms, "LuckPerms").group(words[2])
                        : running(luckPerms, "LuckPerms").user(uuid(words[2]), words[2]);
                Map<String, Set<String>> contexts = new LinkedHashMap<>();
                if (!words[3].equals("meta")) {
                    Arrays.stream(words).skip(5).map(word -> word.split("=", 2))
                            .forEach(pair -> contexts.computeIfAbsent(pair[0], k -> new LinkedHashSet<>()).add(pair[1]));
                }
                switch (words[3]) {
                    case "parent" -> holder.addParent(words[4], contexts);
                    case "permission" -> holder.addPermission(words[4], contexts);
                    case "meta" -> holder.setMeta(words[4], ProxyRunner.rest(line, 5));
                    default -> throw new IllegalArgumentException("unknown luckperms action '" + words[3] + "'");
                }
            }
            case "ultrapermissions" -> {
                running(ultraPermissions, "UltraPermissions");
                if (words[1].equals("group")) {
                    Group group = ultraPermissionsGroup(words[2]);
                    switch (words[3]) {
                        case "prefix" -> group.setPrefix(ProxyRunner.rest(line, 4));
                        case "suffix" -> group.setSuffix(ProxyRunner.rest(line, 4));
                        case "server" -> group.setServer(words[4]);
                        default -> throw new IllegalArgumentException("unknown ultrapermissions action '" + words[3] + "'");
                    }
                    return;
                }
                UUID uuid = uuid(words[2]);
                User user = ultraPermissions.getUsers().uuid(uuid).orElseGet(() -> {
                    User created = new User(uuid);
                    ultraPermissions.getUsers().add(created);
                    return created;
                });
                switch (words[3]) {
                    case "group" -> user.getGroups().add(new GroupReference(ultraPermissionsGroup(words[4])));
                    case "prefix" -> user.setPrefix(ProxyRunner.rest(line, 4));
                    case "suffix" -> user.setSuffix(ProxyRunner.rest(line, 4));
                    case "permission" -> user.getPermissions().add(new Permission(words[4], words.length < 6 || !words[5].equals("false")));
                    default -> throw new IllegalArgumentException("unknown ultrapermissions action '" + words[3] + "'");
                }
            }
            default -> throw new IllegalArgumentException("unknown action '" + words[0] + "'");
        }
    }

    private Group ultraPermissionsGroup(String name) {
        return ultraPermissionsGroups.computeIfAbsent(name, Group::new);
    }

    private static <T> T running(T plugin, String id) {
        if (plugin == null) throw new IllegalStateException(id + " is not loaded (the property standin.plugins names the plugins)");
        return plugin;
    }

    /**
     * The online player's id, or the one the runner's join gives that name.
     */
    private UUID uuid(String name) {
        return proxy.getPlayer(name).map(Player::getUniqueId)
                .orElseGet(() -> UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
    }
}
