/*
 * Exposes NetworkManager data to PlaceholderAPI under the "networkmanager" identifier, turning
 * each requested placeholder name into a string for the player who asked. register() must run
 * first, because it stores the NetworkManager plugin instance that every later lookup goes
 * through. onPlaceholderRequest resolves the player from the players cache, then dispatches on the
 * identifier's leading words to the other-player, group, permission check, translated message or
 * playtime ranking handling. Player and permission keys go to parseOthersPlaceholders and group
 * keys to parseGroupPermissionPlaceholder, and both use getTimeString for relative expiry times.
 * Unmatched keys end as null, while matched keys with missing data return readable error text or
 * "".
 */
package nl.rensavik.networkmanager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import me.clip.placeholderapi.PlaceholderAPI;
import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import nl.rensavik.networkmanager.common.utils.Methods;
import nl.rensavik.networkmanager.common.utils.TimeUtils;
import nl.rensavik.networkmanager.spigot.NetworkManager;
import nl.rensavik.networkmanager.spigot.models.player.NMPlayer;
import nl.rensavik.networkmanager.spigot.utils.Utils;
import nl.rensavik.networkmanager.api.cache.CacheManager;
import nl.rensavik.networkmanager.api.cache.modules.CachedLanguages;
import nl.rensavik.networkmanager.api.cache.modules.CachedPlayers;
import nl.rensavik.networkmanager.api.cache.modules.CachedPunishments;
import nl.rensavik.networkmanager.api.cache.modules.CachedTickets;
import nl.rensavik.networkmanager.api.cache.modules.CachedValues;
import nl.rensavik.networkmanager.api.exceptions.LanguageNotFoundException;
import nl.rensavik.networkmanager.api.models.permissions.CachedGroup;
import nl.rensavik.networkmanager.api.models.permissions.Group;
import nl.rensavik.networkmanager.api.models.permissions.Permission;
import nl.rensavik.networkmanager.api.models.permissions.PermissionPlayer;
import nl.rensavik.networkmanager.api.models.punishments.Punishment;
import nl.rensavik.networkmanager.api.models.tickets.Ticket;
import nl.rensavik.networkmanager.api.values.Message;
import nl.rensavik.networkmanager.api.values.Module;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Hooked into PlaceholderAPI through its registerPlaceholderHook call; the only state it keeps is
 * the NetworkManager reference.
 */
public class NetworkManagerPlaceholderAPIExpension extends PlaceholderExpansion {

    /**
     * Set only by register(). Until that succeeds it is null, and every placeholder request reads
     * it through getNetworkManager().
     */
    private NetworkManager networkManager;

    /**
     * True only while a plugin named "NetworkManager" is loaded and enabled, so registration is
     * skipped when that plugin is missing or disabled.
     */
    public boolean canRegister() {
        return Bukkit.getPluginManager().isPluginEnabled("NetworkManager");
    }

    /**
     * Stores the plugin instance before registering the hook, so a request arriving after a
     * successful call already finds the field set.
     */
    public boolean register() {
        if (canRegister()) {
            // The cast assumes the plugin registered as "NetworkManager" is this project's
            // NetworkManager class.
            networkManager = (NetworkManager) Bukkit.getPluginManager().getPlugin("NetworkManager");
            // Registration succeeds only when the plugin instance was found and PlaceholderAPI
            // accepted the hook for this identifier.
            return networkManager  != null && PlaceholderAPI.registerPlaceholderHook(getIdentifier(), this);
        }
        return false;
    }

    /**
     * PlaceholderAPI prefixes every placeholder with this, so %networkmanager_username% reaches
     * onPlaceholderRequest with the identifier "username".
     */
    public String getIdentifier() {
        return "networkmanager";
    }

    public String getAuthor() {
        return "PluginDeveloper";
    }

    public String getVersion() {
        return "1.0.8";
    }

    /**
     * Branch order matters: the prefixes player_, group_, has_permission, message_ and
     * playtime_top are tried first, and anything else is treated as a key about the requesting
     * player.
     */
    public String onPlaceholderRequest(Player player, String identifier) {
        // A request without a player gets error text rather than null, since every branch below
        // needs one.
        if (player == null) {
            return "Error: Player not found";
        }
        CacheManager cacheManager = getNetworkManager().getCacheManager();
        CachedPlayers cachedPlayers = cacheManager.getCachedPlayers();
        // The player must also be in the NetworkManager players cache; an online Bukkit player
        // missing from it gets the same error text.
        Optional<nl.rensavik.networkmanager.api.models.player.Player> opPlayer = cachedPlayers.getPlayerSafe(player.getUniqueId());
        if (!opPlayer.isPresent()) {
            return "Error: Player not found";
        }

        nl.rensavik.networkmanager.api.models.player.Player p = opPlayer.get();
        // Reads permission data of another, named player: "player_Steve_prefix" strips to
        // "Steve_prefix", temp[0] is "Steve" and the remaining key is "prefix".
        if (identifier.startsWith("player_")) {
            identifier = identifier.replaceFirst("player_", "");
            String[] temp = identifier.split("_");
            // split drops trailing empty strings, so the array is empty only when the remainder is
            // underscores alone, e.g. "player___" leaves "__".
            if (temp.length == 0) return null;

            //Get the player data
            String group = temp[0];
            // With no underscore after the name, e.g. "player_Steve", nothing is removed and the
            // key stays "Steve", which then goes through the same key lookup.
            identifier = identifier.replaceFirst(group + "_", "");

            // Only the PermissionPlayer is looked up by the name; keys that read player data such
            // as username or playtime still read the requesting player p.
            return parseOthersPlaceholders((NMPlayer) p, getNetworkManager().getPermissionManager().getPermissionPlayer(group), identifier);
        } else if (identifier.startsWith("group_")) {
            identifier = identifier.replaceFirst("group_", "");
            String[] temp = identifier.split("_");
            if (temp.length == 0) return null;

            String group = temp[0];
            identifier = identifier.replaceFirst(group + "_", "");
            return parseGroupPermissionPlaceholder(getNetworkManager().getPermissionManager().getGroup(group), identifier);
        } else if (identifier.startsWith("has_permission")) {
            String[] temp = identifier.split("_");
            // Expects exactly "has_permission_<node>", split into ["has", "permission", node]. A
            // node containing an underscore yields more parts and "has_permissionX" yields two, so
            // both return null.
            if (temp.length != 3) return null;

            // Get permission
            String permission = temp[2];

            if (permission != null) {
                // Checks the requesting player's own PermissionPlayer; an undefined tri-state
                // answer becomes false, so the result is the text "true" or "false".
                return String.valueOf(getNetworkManager().getPermissionManager().getPermissionPlayer(p.getUuid()).hasPermissionTriState(permission).toBooleanOrElse(false));
            }
        } else if (identifier.startsWith("message_")) {
            identifier = identifier.replaceFirst("message_", "");
            // Splitting and rejoining with "_" keeps inner underscores but drops trailing ones,
            // since split discards trailing empty parts: "lang_welcome__" becomes "lang_welcome".
            String[] temp = identifier.split("_");

            StringBuilder sb = new StringBuilder();
            for (String arg : temp) {
                sb.append(arg).append("_");
            }

            // Removes the one separator appended after the last part; on an empty remainder the
            // array is [""] and the builder "_" is trimmed back to "".
            if (sb.length() > 0 && temp.length > 0) {
                sb = new StringBuilder(sb.substring(0, sb.length() - 1));
            }

            String message = getNetworkManager().getMessage(p.getLanguage(), sb.toString());
            if (message == null) {
                // A key with no message comes back as the key text itself, without the "message_"
                // prefix, rather than null.
                return identifier;
            }

            return message;
        } else if (identifier.startsWith("playtime_top")) {
            // Expects "playtime_top_<n>", split into ["playtime", "top", n]; any other part count
            // returns null.
            String[] temp = identifier.split("_");
            if (temp.length != 3) return null;

            String posision = temp[2];
            if (posision != null) {

                // A non-numeric position gets the same message as one out of range.
                int pos;
                try {
                    pos = Integer.parseInt(posision);
                } catch (NumberFormatException e) {
                    return "Please define an number between 1 - 10";
                }
                // Accepts 1 through 10 only; 0 or 11 returns the hint text.
                if (pos >= 11 || pos < 1) {
                    return "Please define an number between 1 - 10";
                }

                // Every cached player is ranked, not just ten. The false flag to
                // Methods.sortByComparator sets the order the result map iterates in, and position
                // n reads the nth entry of that order.
                Map<String, Long> sortedMapDesc = Methods.sortByComparator(getTopPlayTimes(), false);
                ArrayList<String> top10list = new ArrayList<>();
                // Each line uses the requesting player's language for both the template and the
                // time strings. %playtime% is the stored playtime divided by 1000, so 5,400,000
                // gives 5,400 seconds; %liveplaytime% adds the time since that player's last login
                // before dividing.
                sortedMapDesc.forEach((key, value) -> top10list.add(getNetworkManager().getMessage(p.getLanguage(), "lang_playtime_list")
                        .replace("%playername%", cachedPlayers.getName(UUID.fromString(key)))
                        .replace("%playtime%", TimeUtils.getTimeString(p.getLanguage().getId(), value / 1000))
                        .replaceAll("%liveplaytime%", TimeUtils.getTimeString(p.getLanguage().getId(), (cachedPlayers.getPlayer(UUID.fromString(key)).getPlaytime() + (System.currentTimeMillis() - cachedPlayers.getPlayer(UUID.fromString(key)).getLastlogin())) / 1000))));
                // Position 1 maps to index 0. A position beyond the cached players gives "".
                if (pos > top10list.size()) {
                    return "";
                }
                String message = top10list.get(pos - 1);
                return getNetworkManager().format(message);
            }
        } else {
            // Keys without a known prefix describe the requesting player, using that player's own
            // PermissionPlayer.
            return parseOthersPlaceholders((NMPlayer) p, getNetworkManager().getPermissionManager().getPermissionPlayer(p.getUuid()), identifier);
        }

        // Reached only when the has_permission or playtime_top branch skips its inner block after
        // a valid split.
        return "Invalid placeholder.";
    }

    /**
     * Maps each cached player's UUID string to stored playtime in milliseconds, in the order the
     * cache's values() yields them; playtime_top sorts this map afterwards.
     */
    private LinkedHashMap<String, Long> getTopPlayTimes() {
        LinkedHashMap<String, Long> playtime = new LinkedHashMap<>();
        getNetworkManager().getCacheManager().getCachedPlayers().getPlayers().values().forEach(player -> {
            Long playtimeval = player.getPlaytime();
            playtime.put(player.getUuid().toString(), playtimeval.longValue());
        });
        return playtime;
    }

    /**
     * Exact keys are matched first, and prefixed forms in the default branch. Unknown identifiers
     * return null. Unlike the exact prefix, suffix and group keys, the prefixed forms below do not
     * check the permissions module, and a null permissionPlayer gives error text.
     */
    private String parseOthersPlaceholders(NMPlayer player, PermissionPlayer permissionPlayer, String identifier) {
        CacheManager cacheManager = getNetworkManager().getCacheManager();
        CachedPlayers cachedPlayer = cacheManager.getCachedPlayers();
        CachedPunishments cachedPunishment = cacheManager.getCachedPunishments();
        CachedLanguages cachedLanguages = cacheManager.getCachedLanguages();
        CachedTickets cachedTickets = cacheManager.getCachedTickets();
        CachedValues cachedValues = cacheManager.getCachedValues();

        // Exact keys are matched by a string switch and are case-sensitive, so "Username" falls
        // through to the prefixed forms in the default branch.
        switch (identifier) {
            case "players":
                // An empty player cache gives a text message instead of "0".
                return cachedPlayer.getPlayers().size() == 0 ? "No players in database" : String.valueOf(cachedPlayer.getPlayers().size());
            case "username":
                return player.getUserName();
            case "nickname":
                // No nickname (null) or an empty one falls back to the real name.
                return player.getNickName() == null || player.getNickName().equalsIgnoreCase("") ? player.getRealName() : player.getNickName();
            case "tag":
                return player.getTag() == null ? "" : player.getTag().getTag();
            case "language":
                try {
                    // Re-fetches the language by id from the languages cache, so a language
                    // removed since the player chose it is caught as LanguageNotFoundException.
                    return cachedLanguages.getLanguage(player.getLanguage().getId()).getName();
                } catch (LanguageNotFoundException e) {
                    return "The language you selected does not exist any longer!";
                }
            case "country":
                // String.valueOf turns a null country into the text "null" instead of throwing.
                return String.valueOf(player.getCountry());
            case "playtime":
                return Utils.parseOnlineTimeToTimeFormat(player.getPlaytime());
            case "liveplaytime":
                // Adds the time since last login to stored playtime, treating the current session
                // as started at lastlogin; the sum is still in milliseconds before formatting.
                return Utils.parseOnlineTimeToTimeFormat(player.getPlaytime() + (System.currentTimeMillis() - player.getLastlogin()));
            case "version":
                // The snapshot check runs on the protocol version's string form; only other
                // versions reach getVersionName.
                return String.valueOf(player.getProtocolVersion()).contains("snapshot") ? "Snapshot or unknown version!" : player.getProtocolVersion().getVersionName();
            case "firstlogin":
                // The stored millisecond timestamp is passed as a string, which is what
                // ConvertMilliSecondsToFormattedDate takes.
                return Utils.ConvertMilliSecondsToFormattedDate(String.valueOf(player.getFirstlogin()));
            case "lastlogin":
                return Utils.ConvertMilliSecondsToFormattedDate(String.valueOf(player.getLastlogin()));
            case "lastlogout":
                return Utils.ConvertMilliSecondsToFormattedDate(String.valueOf(player.getLastlogout()));
            case "total_punishments":
                // This and the punishment and ticket totals below count every entry in the caches,
                // not only those of this player.
                return String.valueOf(cachedPunishment.getPunishments().size());
            case "total_bans":
                // A punishment counts as a ban when its type is any of the listed ban types, the
                // G-prefixed ones included; the mute count below uses the matching mute types.
                return String.valueOf(cachedPunishment.getPunishments().values().stream().filter(punishment -> (punishment.getType().equals(Punishment.Type.GBAN) ||
                                 punishment.getType().equals(Punishment.Type.GTEMPBAN) ||
                                 punishment.getType().equals(Punishment.Type.GIPBAN) ||
                                 punishment.getType().equals(Punishment.Type.GTEMPBAN) ||
                                 punishment.getType().equals(Punishment.Type.GTEMPIPBAN) ||
                                 punishment.getType().equals(Punishment.Type.BAN) ||
                                 punishment.getType().equals(Punishment.Type.TEMPBAN) ||
                                 punishment.getType().equals(Punishment.Type.IPBAN) ||
                                 punishment.getType().equals(Punishment.Type.TEMPIPBAN))).count());
            case "total_mutes":
                return String.valueOf(cachedPunishment.getPunishments().values().stream().filter(punishment -> (punishment.getType().equals(Punishment.Type.GMUTE) ||
                                 punishment.getType().equals(Punishment.Type.GTEMPMUTE) ||
                                 punishment.getType().equals(Punishment.Type.GIPMUTE) ||
                                 punishment.getType().equals(Punishment.Type.GTEMPMUTE) ||
                                 punishment.getType().equals(Punishment.Type.GTEMPIPMUTE) ||
                                 punishment.getType().equals(Punishment.Type.MUTE) ||
                                 punishment.getType().equals(Punishment.Type.TEMPMUTE) ||
                                 punishment.getType().equals(Punishment.Type.IPMUTE) ||
                                 punishment.getType().equals(Punishment.Type.TEMPIPMUTE))).count());
            case "total_kicks":
                // Kicks, warns and reports are read per type from the cache instead of filtering
                // the whole map.
                return String.valueOf(cachedPunishment.getPunishment(Punishment.Type.KICK).size());
            case "total_warns":
                return String.valueOf(cachedPunishment.getPunishment(Punishment.Type.WARN).size());
            case "total_reports":
                return String.valueOf(cachedPunishment.getPunishment(Punishment.Type.REPORT).size());
            case "total_tickets":
                return String.valueOf(cachedTickets.getTickets().size());
            case "closed_tickets":
                // A ticket counts as closed when getActive is false and as open when it is true.
                return String.valueOf(cachedTickets.getTickets().values().stream().filter(ticket -> !ticket.getActive()).count());
            case "open_tickets":
                return String.valueOf(cachedTickets.getTickets().values().stream().filter(Ticket::getActive).count());
            case "prefix":
                // The exact prefix, suffix, own and primary group keys first need the
                // PERMISSIONS_SPIGOT module value to be true; after that a missing
                // PermissionPlayer gives error text and a null value gives "".
                if (cachedValues.getBoolean(Module.PERMISSIONS_SPIGOT)) {
                    if (permissionPlayer == null) {
                        return "Error: PermissionPlayer not found";
                    }
                    return permissionPlayer.getPrefix() != null ? permissionPlayer.getPrefix() : "";
                } else {
                    return "NMPerms is disabled!";
                }
            case "suffix":
                if (cachedValues.getBoolean(Module.PERMISSIONS_SPIGOT)) {
                    if (permissionPlayer == null) {
                        return "Error: PermissionPlayer not found";
                    }
                    return permissionPlayer.getSuffix() != null ? permissionPlayer.getSuffix() : "";
                } else {
                    return "NMPerms is disabled!";
                }
            case "ownprefix":
                if (cachedValues.getBoolean(Module.PERMISSIONS_SPIGOT)) {
                    if (permissionPlayer == null) {
                        return "Error: PermissionPlayer not found";
                    }
                    return permissionPlayer.getOwnPrefix() != null ? permissionPlayer.getOwnPrefix() : "";
                } else {
                    return "NMPerms is disabled!";
                }
            case "ownsuffix":
                if (cachedValues.getBoolean(Module.PERMISSIONS_SPIGOT)) {
                    if (permissionPlayer == null) {
                        return "Error: PermissionPlayer not found";
                    }
                    return permissionPlayer.getOwnSuffix() != null ? permissionPlayer.getOwnSuffix() : "";
                } else {
                    return "NMPerms is disabled!";
                }
            case "primarygroup":
                if (cachedValues.getBoolean(Module.PERMISSIONS_SPIGOT)) {
                    if (permissionPlayer == null) {
                        return "Error: PermissionPlayer not found";
                    }
                    return permissionPlayer.getPrimaryGroup() != null ? permissionPlayer.getPrimaryGroup().getName() : "";
                } else {
                    return "NMPerms is disabled!";
                }
            // The PermissionPlayer check runs before any prefix test, so even an unknown key with
            // no PermissionPlayer returns the error text, not null.
            default:
                if (permissionPlayer == null) {
                    return "Error: PermissionPlayer not found";
                }
                if (identifier.startsWith("prefix_")) {
                    // replace removes every occurrence of the prefix, not only the leading one;
                    // the remainder is passed as one name to getPrefix.
                    String groupName = identifier.replace("prefix_", "");
                    String out = permissionPlayer.getPrefix(groupName);
                    return out != null ? out : "";
                } else if (identifier.startsWith("firstprefix_")) {
                    String groupName = identifier.replace("firstprefix_", "");
                    // The remainder is a list of names separated by "_": "firstprefix_staff_donor"
                    // tries "staff", then "donor", and returns the first non-empty prefix, else
                    // "". firstsuffix_ works the same way, and firstgroup_ takes the first
                    // non-null group.
                    String[] ladders = groupName.split("_");
                    for (String ladder : ladders) {
                        String out = permissionPlayer.getPrefix(ladder);
                        if (out != null && !out.isEmpty()) {
                            return out;
                        }
                    }
                    return "";
                } else if (identifier.startsWith("suffix_")) {
                    String groupName = identifier.replace("suffix_", "");
                    String out = permissionPlayer.getSuffix(groupName);
                    return out != null ? out : "";
                } else if (identifier.startsWith("firstsuffix_")) {
                    String groupName = identifier.replace("firstsuffix_", "");
                    String[] ladders = groupName.split("_");
                    for (String ladder : ladders) {
                        String out = permissionPlayer.getSuffix(ladder);
                        if (out != null && !out.isEmpty()) {
                            return out;
                        }
                    }
                    return "";
                } else if (identifier.startsWith("groupname_")) {
                    String groupName = identifier.replace("groupname_", "");
                    Group group = permissionPlayer.getGroup(groupName);
                    return group != null ? group.getName() : "";
                } else if (identifier.startsWith("firstgroup_")) {
                    String groupName = identifier.replace("firstgroup_", "");
                    String[] ladders = groupName.split("_");
                    for (String ladder : ladders) {
                        Group group = permissionPlayer.getGroup(ladder);
                        if (group != null) {
                            return group.getName();
                        }
                    }
                    return "";
                } else if (identifier.startsWith("permexpirytime_")) {
                    String groupName = identifier.replace("permexpirytime_", "");

                    // Matches the permission node case-insensitively against getAllPermissions;
                    // the own* keys below search getPermissions instead. A null expiration date
                    // gives "Never", and no match gives "".
                    List<Permission> perms = permissionPlayer.getAllPermissions();

                    for (Permission permission : perms) {
                        if (permission.getPermissionString().equalsIgnoreCase(groupName)) {
                            return permission.getExpirationDate() == null ? "Never" : getTimeString(permission.getExpirationDate());
                        }
                    }

                    return "";
                } else if (identifier.startsWith("permexpirydate_")) {
                    String groupName = identifier.replace("permexpirydate_", "");
                    List<Permission> perms = permissionPlayer.getAllPermissions();

                    for (Permission permission : perms) {
                        if (permission.getPermissionString().equalsIgnoreCase(groupName)) {
                            // The date pattern comes from the PERMISSIONS_DATETIME_FORMAT message,
                            // and a new SimpleDateFormat is built for each match.
                            SimpleDateFormat dateFormat = new SimpleDateFormat(getNetworkManager().getMessage(Message.PERMISSIONS_DATETIME_FORMAT));
                            return permission.getExpirationDate() == null ? "Never" : dateFormat.format(permission.getExpirationDate());
                        }
                    }
                    return "";
                } else if (identifier.startsWith("ownpermexpirytime_")) {
                    String groupName = identifier.replace("ownpermexpirytime_", "");

                    List<Permission> perms = permissionPlayer.getPermissions();

                    for (Permission permission : perms) {
                        if (permission.getPermissionString().equalsIgnoreCase(groupName)) {
                            return permission.getExpirationDate() == null ? "Never" : getTimeString(permission.getExpirationDate());
                        }
                    }
                    return "";
                } else if (identifier.startsWith("ownpermexpirydate_")) {
                    String groupName = identifier.replace("ownpermexpirydate_", "");
                    List<Permission> perms = permissionPlayer.getPermissions();

                    for (Permission permission : perms) {
                        if (permission.getPermissionString().equalsIgnoreCase(groupName)) {
                            SimpleDateFormat dateFormat = new SimpleDateFormat(getNetworkManager().getMessage(Message.PERMISSIONS_DATETIME_FORMAT));
                            return permission.getExpirationDate() == null ? "Never" : dateFormat.format(permission.getExpirationDate());
                        }
                    }
                    return "";
                } else if (identifier.startsWith("groupexpirytime_")) {
                    String groupName = identifier.replace("groupexpirytime_", "");

                    // Resolves the name to a Group through the permission manager, then scans
                    // every list in the player's cached groups for an entry with that group's id;
                    // the first match decides the result.
                    Group group = getNetworkManager().getPermissionManager().getGroup(groupName);
                    if (group != null) {
                        Map<String, List<CachedGroup>> cachedGroups = permissionPlayer.getCachedGroups();

                        for (Map.Entry<String, List<CachedGroup>> entries : cachedGroups.entrySet()) {
                            for (CachedGroup cachedGroup : entries.getValue()) {
                                if (cachedGroup.getGroupId() == group.getId()) {
                                    return cachedGroup.getExpirationDate() == null ? "Never" : getTimeString(cachedGroup.getExpirationDate());
                                }
                            }
                        }
                    }
                    return "";
                } else if (identifier.startsWith("groupexpirydate_")) {
                    String groupName = identifier.replace("groupexpirydate_", "");

                    Group group = getNetworkManager().getPermissionManager().getGroup(groupName);
                    if (group != null) {
                        Map<String, List<CachedGroup>> cachedGroups = permissionPlayer.getCachedGroups();

                        for (Map.Entry<String, List<CachedGroup>> entries : cachedGroups.entrySet()) {
                            for (CachedGroup cachedGroup : entries.getValue()) {
                                if (cachedGroup.getGroupId() == group.getId()) {
                                    SimpleDateFormat dateFormat = new SimpleDateFormat(getNetworkManager().getMessage(Message.PERMISSIONS_DATETIME_FORMAT));
                                    return cachedGroup.getExpirationDate() == null ? "Never" : dateFormat.format(cachedGroup.getExpirationDate());
                                }
                            }
                        }
                    }
                    // Unlike the other prefixed keys, an unknown group or one the player does not
                    // hold returns the text "Invalid placeholder." rather than "".
                    return "Invalid placeholder.";
                }
        }
        // Reached when no exact key or prefix matched; the null result tells PlaceholderAPI the
        // placeholder is not recognised.
        return null;
    }

    /**
     * Serves the group_ placeholders: id, ladder and rank of the named group, plus the expiry of
     * its own permissions. A null group gives error text, and unknown keys give null.
     */
    private String parseGroupPermissionPlaceholder(Group group, String identifier) {
        if (group == null) {
            return "Error: Group not found";
        }
        switch (identifier) {
            case "id":
                return String.valueOf(group.getId());
            case "ladder": {
                String permission = group.getLadder();
                return permission != null ? permission : "";
            }
            case "rank":
                return String.valueOf(group.getRank());
            default:
                // Works like the player permission expiry keys but searches only
                // group.getPermissions(): a case-insensitive match, "Never" for no expiry, and ""
                // when the node is not found.
                if (identifier.startsWith("permexpirytime_")) {
                    String permission = identifier.replace("permexpirytime_", "");

                    List<Permission> perms = group.getPermissions();
                    for (Permission perm : perms) {
                        if (perm.getPermissionString().equalsIgnoreCase(permission)) {
                            return perm.getExpirationDate() == null ? "Never" : getTimeString(perm.getExpirationDate());
                        }
                    }

                    return "";
                } else if (identifier.startsWith("permexpirydate_")) {
                    String permission = identifier.replace("permexpirydate_", "");

                    List<Permission> perms = group.getPermissions();
                    for (Permission perm : perms) {
                        if (perm.getPermissionString().equalsIgnoreCase(permission)) {
                            SimpleDateFormat dateFormat = new SimpleDateFormat(getNetworkManager().getMessage(Message.PERMISSIONS_DATETIME_FORMAT));
                            return perm.getExpirationDate() == null ? "Never" : dateFormat.format(perm.getExpirationDate());
                        }
                    }

                    return "";
                }
        }
        return null;
    }

    /**
     * Returns the time from now until the given date as TimeUtils text.
     */
    private String getTimeString(Date date) {
        Date fromDate = new Date();
        // Difference in milliseconds, negative for a date already past. Example: an expiry 90
        // seconds ahead gives about 90,000, passed on as 90 seconds.
        long diff = date.getTime() - fromDate.getTime();

        // The first argument is fixed at 1, whereas the playtime list passes the player's language
        // id in that position.
        return TimeUtils.getTimeString(1, diff / 1000);
    }

    /**
     * Returns null until register() has stored the plugin instance.
     */
    private NetworkManager getNetworkManager() {
        return this.networkManager;
    }
}
