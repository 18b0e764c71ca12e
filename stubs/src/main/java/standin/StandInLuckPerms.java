// Stand-in for the LuckPerms plug-in: its API, answered from luckperms.yml (groups with weight and prefix, users and their groups).
package standin;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.cacheddata.CachedDataManager;
import net.luckperms.api.cacheddata.CachedMetaData;
import net.luckperms.api.model.data.DataMutateResult;
import net.luckperms.api.model.data.NodeMap;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.group.GroupManager;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;
import net.luckperms.api.node.Node;
import net.luckperms.api.node.NodeBuilderRegistry;
import net.luckperms.api.node.NodeType;
import net.luckperms.api.node.types.InheritanceNode;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

final class StandInLuckPerms {
    /** What an answer gives for a member it does not know. */
    private static final Object UNKNOWN = new Object();

    private final File file;
    private final YamlConfiguration yml;
    private final Map<UUID, UserData> users = new ConcurrentHashMap<>();

    private StandInLuckPerms(File file) {
        this.file = file;
        this.yml = YamlConfiguration.loadConfiguration(file);
    }

    /** Registers the API with LuckPermsProvider, as the LuckPerms plug-in does when it enables. */
    static void register(File file) {
        callProvider("register", new StandInLuckPerms(file).api());
    }

    static void unregister() {
        callProvider("unregister");
    }

    private static void callProvider(String name, Object... args) {
        try {
            Method method = name.equals("register")
                    ? LuckPermsProvider.class.getDeclaredMethod(name, LuckPerms.class)
                    : LuckPermsProvider.class.getDeclaredMethod(name);
            method.setAccessible(true);
            method.invoke(null, args);
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException("Cannot " + name + " the LuckPerms stand-in", ex);
        }
    }

    private LuckPerms api() {
        UserManager userManager = proxy(UserManager.class, (method, args) -> switch (method.getName()) {
            // Completes at once on the calling thread; LuckPerms loads users from storage
            // asynchronously.
            case "loadUser" -> CompletableFuture.completedFuture(user(load((UUID) args[0], (String) args[1])));
            case "getUser" -> users.containsKey(args[0]) ? user(users.get(args[0])) : null;
            case "saveUser" -> {
                // Writes the file before returning an already completed future; LuckPerms saves
                // asynchronously.
                save(users.get(((User) args[0]).getUniqueId()));
                yield CompletableFuture.completedFuture(null);
            }
            default -> UNKNOWN;
        });
        GroupManager groupManager = proxy(GroupManager.class, (method, args) -> switch (method.getName()) {
            case "getGroup" -> groupNames().contains(args[0]) ? group((String) args[0]) : null;
            case "getLoadedGroups" -> {
                Set<Group> groups = new LinkedHashSet<>();
                groupNames().forEach(name -> groups.add(group(name)));
                yield groups;
            }
            default -> UNKNOWN;
        });
        NodeBuilderRegistry builders = proxy(NodeBuilderRegistry.class, (method, args) ->
                method.getName().equals("forInheritance") ? inheritanceBuilder() : UNKNOWN);
        return proxy(LuckPerms.class, (method, args) -> switch (method.getName()) {
            case "getUserManager" -> userManager;
            case "getGroupManager" -> groupManager;
            case "getNodeBuilderRegistry" -> builders;
            default -> UNKNOWN;
        });
    }

    private synchronized UserData load(UUID id, String name) {
        return users.computeIfAbsent(id, key -> {
            ConfigurationSection stored = yml.getConfigurationSection("users." + id);
            UserData user = new UserData(id, stored == null ? name : stored.getString("name", name),
                    stored == null ? "default" : stored.getString("primary-group", "default"));
            if (stored != null) {
                user.groups.addAll(stored.getStringList("groups"));
            }
            return user;
        });
    }

    private synchronized void save(UserData user) {
        yml.set("users." + user.id + ".name", user.name);
        yml.set("users." + user.id + ".primary-group", user.primaryGroup);
        yml.set("users." + user.id + ".groups", new ArrayList<>(user.groups));
        try {
            yml.save(file);
        } catch (IOException ex) {
            throw new IllegalStateException("Cannot save " + file, ex);
        }
    }

    private Set<String> groupNames() {
        ConfigurationSection groups = yml.getConfigurationSection("groups");
        // Without a groups section no group exists, not even default; LuckPerms always keeps a
        // default group.
        return groups == null ? Set.of() : groups.getKeys(false);
    }

    private Group group(String name) {
        return proxy(Group.class, (method, args) -> switch (method.getName()) {
            case "getName" -> name;
            case "getWeight" -> yml.contains("groups." + name + ".weight")
                    ? OptionalInt.of(yml.getInt("groups." + name + ".weight", 0)) : OptionalInt.empty();
            default -> UNKNOWN;
        });
    }

    /** The prefix of the highest-weight group the user is in that has one. */
    private String prefix(UserData user) {
        // Only the user's own listed groups count, ranked by group weight, with no inheritance
        // between groups; LuckPerms ranks prefix nodes by their own priority and follows
        // inheritance.
        String best = null;
        int bestWeight = Integer.MIN_VALUE;
        for (String name : user.groups) {
            String prefix = yml.getString("groups." + name + ".prefix");
            int weight = yml.getInt("groups." + name + ".weight", 0);
            if (prefix != null && weight > bestWeight) {
                best = prefix;
                bestWeight = weight;
            }
        }
        return best;
    }

    private User user(UserData user) {
        CachedMetaData meta = proxy(CachedMetaData.class, (method, args) ->
                method.getName().equals("getPrefix") ? prefix(user) : UNKNOWN);
        CachedDataManager cached = proxy(CachedDataManager.class, (method, args) ->
                method.getName().equals("getMetaData") && args == null ? meta : UNKNOWN);
        NodeMap data = proxy(NodeMap.class, (method, args) -> switch (method.getName()) {
            case "add" -> {
                // A non-inheritance node is dropped and a duplicate group still gives SUCCESS;
                // LuckPerms stores every node type and reports a duplicate with a failure result.
                if (args[0] instanceof InheritanceNode node) {
                    user.groups.add(node.getGroupName());
                }
                yield DataMutateResult.SUCCESS;
            }
            case "clear" -> {
                @SuppressWarnings("unchecked")
                Predicate<? super Node> test = (Predicate<? super Node>) args[0];
                user.groups.removeIf(group -> test.test(node(group)));
                yield null;
            }
            default -> UNKNOWN;
        });
        return proxy(User.class, (method, args) -> switch (method.getName()) {
            case "getUniqueId" -> user.id;
            case "getUsername" -> user.name;
            case "getPrimaryGroup" -> user.primaryGroup;
            case "setPrimaryGroup" -> {
                user.primaryGroup = (String) args[0];
                yield DataMutateResult.SUCCESS;
            }
            case "data" -> data;
            case "getCachedData" -> cached;
            case "getNodes" -> {
                // Only group memberships appear as nodes; LuckPerms also returns the permission,
                // meta and other nodes a user holds.
                List<Node> nodes = new ArrayList<>();
                for (String group : user.groups) {
                    Node node = node(group);
                    if (args == null || ((NodeType<?>) args[0]).matches(node)) {
                        nodes.add(node);
                    }
                }
                yield nodes;
            }
            default -> UNKNOWN;
        });
    }

    private InheritanceNode.Builder inheritanceBuilder() {
        String[] group = new String[1];
        InheritanceNode.Builder[] self = new InheritanceNode.Builder[1];
        self[0] = proxy(InheritanceNode.Builder.class, (method, args) -> switch (method.getName()) {
            case "group" -> {
                group[0] = args[0] instanceof Group g ? g.getName() : (String) args[0];
                yield self[0];
            }
            case "build" -> node(group[0]);
            default -> UNKNOWN;
        });
        return self[0];
    }

    private InheritanceNode node(String group) {
        return proxy(InheritanceNode.class, (method, args) -> switch (method.getName()) {
            case "getGroupName" -> group;
            case "getKey" -> "group." + group;
            case "getValue" -> true;
            default -> UNKNOWN;
        });
    }

    /**
     * An instance of the interface whose members this answer gives; Object's members work by
     * identity, and a default method the answer does not know runs as written.
     */
    private static <T> T proxy(Class<T> type, Answer answer) {
        InvocationHandler handler = (proxy, method, args) -> {
            switch (method.getName()) {
                case "equals":
                    if (method.getParameterCount() == 1) {
                        // Identity equality means two nodes for the same group differ; LuckPerms
                        // nodes are equal when their contents match.
                        return proxy == args[0];
                    }
                    break;
                case "hashCode":
                    if (method.getParameterCount() == 0) {
                        return System.identityHashCode(proxy);
                    }
                    break;
                case "toString":
                    if (method.getParameterCount() == 0) {
                        return type.getSimpleName() + " stand-in";
                    }
                    break;
                default:
                    break;
            }
            Object result = answer.answer(method, args);
            if (result != UNKNOWN) {
                return result;
            }
            if (method.isDefault()) {
                return InvocationHandler.invokeDefault(proxy, method, args);
            }
            // Every member not answered above fails here, though LuckPerms answers it.
            throw new UnsupportedOperationException("The LuckPerms stand-in does not answer " + type.getSimpleName() + "." + method.getName());
        };
        return type.cast(Proxy.newProxyInstance(StandInLuckPerms.class.getClassLoader(), new Class<?>[]{type}, handler));
    }

    private interface Answer {
        Object answer(Method method, Object[] args) throws Throwable;
    }

    private static final class UserData {
        private final UUID id;
        private final String name;
        private volatile String primaryGroup;
        private final Set<String> groups = ConcurrentHashMap.newKeySet();

        private UserData(UUID id, String name, String primaryGroup) {
            this.id = id;
            this.name = name;
            this.primaryGroup = primaryGroup;
        }
    }
}
