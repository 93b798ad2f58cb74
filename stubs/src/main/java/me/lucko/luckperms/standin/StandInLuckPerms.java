// Stand-in for the LuckPerms plugin (not served by any registry; its API, net.luckperms:api, is real): only what the code calls.
package me.lucko.luckperms.standin;

import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.cacheddata.CachedDataManager;
import net.luckperms.api.cacheddata.CachedMetaData;
import net.luckperms.api.context.Context;
import net.luckperms.api.context.ContextCalculator;
import net.luckperms.api.context.ContextConsumer;
import net.luckperms.api.context.ContextManager;
import net.luckperms.api.context.ContextSet;
import net.luckperms.api.context.ContextSetFactory;
import net.luckperms.api.context.ImmutableContextSet;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.group.GroupManager;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;
import net.luckperms.api.node.Node;
import net.luckperms.api.node.NodeType;
import net.luckperms.api.node.types.InheritanceNode;
import net.luckperms.api.node.types.PermissionNode;
import net.luckperms.api.platform.PluginMetadata;
import net.luckperms.api.query.QueryOptions;

/**
 * The LuckPerms plugin: users and groups (holders) with permission and inheritance nodes, each
 * node in a set of contexts, and meta values ("prefix" and "suffix" are meta keys here). A user's
 * contexts are those the registered context calculators give for the online player. Registered
 * with {@link LuckPermsProvider} as the real plugin does. The API objects are proxies that answer
 * the methods listed in them; any other method throws UnsupportedOperationException.
 */
public final class StandInLuckPerms {
    private final ProxyServer proxy;
    private final String version;
    private final Map<UUID, Holder> users = new ConcurrentHashMap<>();
    private final Map<String, Holder> groups = new ConcurrentHashMap<>();
    private final List<ContextCalculator<?>> calculators = new CopyOnWriteArrayList<>();
    private final LuckPerms api;

    public StandInLuckPerms(ProxyServer proxy, String version) {
        this.proxy = proxy;
        this.version = version;
        group("default");
        // getContext always gives a present Optional here, holding an empty set while the player
        // is offline; LuckPerms gives an empty Optional for a user whose player is not online.
        ContextManager contextManager = object(ContextManager.class, Map.of(
                "registerCalculator", args -> calculators.add((ContextCalculator<?>) args[0]),
                "unregisterCalculator", args -> calculators.remove(args[0]),
                "getContext", args -> Optional.of(contexts(((User) args[0]).getUniqueId())),
                "getContextSetFactory", args -> object(ContextSetFactory.class, Map.of(
                        "immutableBuilder", a -> builder(new LinkedHashMap<>()),
                        "immutableEmpty", a -> contextSet(Map.of()),
                        "immutableOf", a -> contextSet(Map.of((String) a[0], Set.of((String) a[1])))))));
        api = object(LuckPerms.class, Map.of(
                "getPluginMetadata", args -> object(PluginMetadata.class, Map.of("getVersion", a -> this.version)),
                "getUserManager", args -> object(UserManager.class, Map.of("getUser", a -> user(a[0]))),
                "getGroupManager", args -> object(GroupManager.class, Map.of("getGroup", a -> {
                    Holder group = groups.get(((String) a[0]).toLowerCase());
                    return group == null ? null : group.api;
                })),
                "getContextManager", args -> contextManager));
    }

    /**
     * Registers the API with LuckPermsProvider, as the plugin does on enable.
     */
    public StandInLuckPerms register() throws ReflectiveOperationException {
        Method register = LuckPermsProvider.class.getDeclaredMethod("register", LuckPerms.class);
        register.setAccessible(true);
        register.invoke(null, api);
        return this;
    }

    /**
     * The context calculators registered now.
     */
    public List<ContextCalculator<?>> getCalculators() {
        return List.copyOf(calculators);
    }

    /**
     * The user with this id, created with its name when new.
     */
    public Holder user(UUID uuid, String name) {
        return users.computeIfAbsent(uuid, id -> new Holder(User.class, name, id));
    }

    /**
     * The group with this name, created when new.
     */
    public Holder group(String name) {
        return groups.computeIfAbsent(name.toLowerCase(), key -> new Holder(Group.class, key, null));
    }

    /**
     * A user by id or name; an online player is always loaded, as LuckPerms loads users on login.
     */
    private User user(Object key) {
        Optional<Player> online = key instanceof UUID uuid ? proxy.getPlayer(uuid) : proxy.getPlayer((String) key);
        if (online.isPresent()) {
            return (User) user(online.get().getUniqueId(), online.get().getUsername()).api;
        }
        return users.values().stream().filter(h -> key instanceof UUID ? key.equals(h.uuid) : h.name.equalsIgnoreCase((String) key))
                .map(h -> (User) h.api).findFirst().orElse(null);
    }

    /**
     * What the registered calculators give for the online player; none while offline.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private ImmutableContextSet contexts(UUID uuid) {
        Map<String, Set<String>> contexts = new LinkedHashMap<>();
        proxy.getPlayer(uuid).ifPresent(player -> {
            ContextConsumer consumer = object(ContextConsumer.class, Map.of("accept", args -> {
                if (args.length == 2) contexts.computeIfAbsent((String) args[0], k -> new LinkedHashSet<>()).add((String) args[1]);
                else if (args[0] instanceof Context context) contexts.computeIfAbsent(context.getKey(), k -> new LinkedHashSet<>()).add(context.getValue());
                else ((ContextSet) args[0]).forEach(c -> contexts.computeIfAbsent(c.getKey(), k -> new LinkedHashSet<>()).add(c.getValue()));
                return null;
            }));
            calculators.forEach(calculator -> ((ContextCalculator) calculator).calculate(player, consumer));
        });
        return contextSet(contexts);
    }

    /**
     * A user or a group.
     */
    public final class Holder {
        final String name;
        final UUID uuid;
        final List<Node> nodes = new CopyOnWriteArrayList<>();
        final Map<String, String> meta = new ConcurrentHashMap<>();
        final Object api;

        Holder(Class<?> type, String name, UUID uuid) {
            this.name = name;
            this.uuid = uuid;
            Map<String, Function<Object[], Object>> methods = new LinkedHashMap<>();
            methods.put("getName", args -> name);
            methods.put("getUsername", args -> name);
            methods.put("getFriendlyName", args -> name);
            methods.put("getUniqueId", args -> uuid);
            // The primary group is the first inheritance node added, whatever its contexts, else
            // "default"; groups carry no weights here, while LuckPerms by default works the
            // primary group out from the weights of the parent groups.
            methods.put("getPrimaryGroup", args -> nodes.stream().filter(NodeType.INHERITANCE::matches)
                    .map(node -> ((InheritanceNode) node).getGroupName()).findFirst().orElse("default"));
            methods.put("getQueryOptions", args -> queryOptions(uuid));
            methods.put("getNodes", args -> args == null || args.length == 0 ? List.copyOf(nodes)
                    : nodes.stream().filter(((NodeType<?>) args[0])::matches).toList());
            // The holder's own nodes are all kept whatever their contexts, and each reached group
            // adds every node it holds; LuckPerms keeps only the nodes whose contexts the query
            // options satisfy.
            methods.put("resolveInheritedNodes", args -> {
                List<Node> all = new ArrayList<>(nodes);
                inheritedGroups((QueryOptions) args[0]).forEach(group -> all.addAll(group.nodes));
                return all;
            });
            methods.put("getInheritedGroups", args -> inheritedGroups((QueryOptions) args[0]).stream().map(group -> group.api).toList());
            Object metaData = object(CachedMetaData.class, Map.of(
                    "getPrefix", args -> metaValue("prefix", uuid),
                    "getSuffix", args -> metaValue("suffix", uuid),
                    "getMetaValue", args -> metaValue((String) args[0], uuid)));
            methods.put("getCachedData", args -> object(CachedDataManager.class, Map.of("getMetaData", a -> metaData)));
            this.api = object(type, methods);
        }

        /**
         * Inherits the group in these contexts (key=value; none: everywhere).
         */
        public void addParent(String group, Map<String, Set<String>> contexts) {
            group(group);
            nodes.add((Node) object(InheritanceNode.class, Map.of(
                    "getGroupName", args -> group.toLowerCase(),
                    "getKey", args -> "group." + group.toLowerCase(),
                    "getValue", args -> true,
                    "getContexts", args -> contextSet(contexts))));
        }

        public void addPermission(String permission, Map<String, Set<String>> contexts) {
            nodes.add((Node) object(PermissionNode.class, Map.of(
                    "getPermission", args -> permission,
                    "getKey", args -> permission,
                    "getValue", args -> true,
                    "getContexts", args -> contextSet(contexts))));
        }

        public void setMeta(String key, String value) {
            meta.put(key, value);
        }

        /**
         * The groups reached through inheritance nodes whose contexts apply, nearest first.
         */
        private List<Holder> inheritedGroups(QueryOptions options) {
            Set<Holder> found = new LinkedHashSet<>();
            List<Holder> todo = new ArrayList<>(List.of(this));
            while (!todo.isEmpty()) {
                Holder holder = todo.remove(0);
                for (Node node : holder.nodes) {
                    if (node instanceof InheritanceNode inheritance && options.satisfies(node.getContexts())) {
                        Holder group = groups.get(inheritance.getGroupName());
                        if (group != null && found.add(group)) todo.add(group);
                    }
                }
            }
            return List.copyOf(found);
        }

        /**
         * The holder's own value, else the first inherited group's.
         */
        private String metaValue(String key, UUID uuid) {
            if (meta.containsKey(key)) return meta.get(key);
            return inheritedGroups(queryOptions(uuid)).stream().map(group -> group.meta.get(key))
                    .filter(value -> value != null).findFirst().orElse(null);
        }
    }

    /**
     * The query of a user (its current contexts); a group's query applies in every context.
     */
    private QueryOptions queryOptions(UUID uuid) {
        ImmutableContextSet context = uuid == null ? null : contexts(uuid);
        return object(QueryOptions.class, Map.of(
                "context", args -> context == null ? contextSet(Map.of()) : context,
                "satisfies", args -> context == null || ((ContextSet) args[0]).toMap().entrySet().stream()
                        .allMatch(entry -> entry.getValue().stream().anyMatch(value -> context.contains(entry.getKey(), value)))));
    }

    private ImmutableContextSet contextSet(Map<String, Set<String>> map) {
        List<Context> contexts = new ArrayList<>();
        map.forEach((key, values) -> values.forEach(value -> contexts.add(object(Context.class, Map.of(
                "getKey", args -> key, "getValue", args -> value, "toString", args -> key + "=" + value)))));
        return object(ImmutableContextSet.class, Map.of(
                "iterator", args -> contexts.iterator(),
                "toSet", args -> Set.copyOf(contexts),
                "toMap", args -> map,
                "contains", args -> map.getOrDefault((String) args[0], Set.of()).contains((String) args[1]),
                "containsKey", args -> map.containsKey((String) args[0]),
                "getValues", args -> map.getOrDefault((String) args[0], Set.of()),
                "isEmpty", args -> map.isEmpty(),
                "size", args -> contexts.size(),
                "toString", args -> contexts.toString()));
    }

    private ImmutableContextSet.Builder builder(Map<String, Set<String>> map) {
        return object(ImmutableContextSet.Builder.class, Map.of(
                "add", args -> {
                    map.computeIfAbsent((String) args[0], k -> new LinkedHashSet<>()).add((String) args[1]);
                    return builder(map);
                },
                "addAll", args -> {
                    ((ContextSet) args[0]).forEach(c -> map.computeIfAbsent(c.getKey(), k -> new LinkedHashSet<>()).add(c.getValue()));
                    return builder(map);
                },
                "build", args -> contextSet(Map.copyOf(map))));
    }

    /**
     * An object of the interface answering the named methods; default methods not named run as
     * declared, any other method throws.
     */
    @SuppressWarnings("unchecked")
    private static <T> T object(Class<T> type, Map<String, Function<Object[], Object>> methods) {
        InvocationHandler handler = (proxy, method, args) -> {
            Function<Object[], Object> answer = methods.get(method.getName());
            if (answer != null) return answer.apply(args);
            if (method.isDefault()) return InvocationHandler.invokeDefault(proxy, method, args);
            return switch (method.getName()) {
                // Proxies are equal only to themselves, so two nodes or contexts built from the
                // same values are unequal here, unlike LuckPerms, whose nodes and contexts compare
                // by value.
                case "equals" -> proxy == args[0];
                case "hashCode" -> System.identityHashCode(proxy);
                case "toString" -> type.getSimpleName();
                default -> throw new UnsupportedOperationException(type.getSimpleName() + "." + method.getName() + " is not in the stand-in");
            };
        };
        return (T) Proxy.newProxyInstance(StandInLuckPerms.class.getClassLoader(), new Class<?>[]{type}, handler);
    }
}
