// Stand-in for Minecraft's Identifier (the real game is not available here): a validated namespace:path id with value equality.
package net.minecraft.resources;

/**
 * Holds a namespace and a path, checked against lowercase letters, digits, underscore, dot and
 * dash (plus slash in the path), with the namespace defaulting to minecraft.
 */
public final class Identifier {
    private static final String DEFAULT_NAMESPACE = "minecraft";

    private final String namespace;
    private final String path;

    private Identifier(String namespace, String path) {
        if (!valid(namespace, false) || !valid(path, true)) {
            // Minecraft rejects bad characters with its own runtime exception type, not
            // IllegalArgumentException as here.
            throw new IllegalArgumentException("Non [a-z0-9_.-] character in identifier: " + namespace + ":" + path);
        }
        this.namespace = namespace;
        this.path = path;
    }

    private static boolean valid(String s, boolean path) {
        if (s.isEmpty() && !path) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            boolean ok = (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '_' || c == '.' || c == '-' || (path && c == '/');
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    public static Identifier fromNamespaceAndPath(String namespace, String path) {
        return new Identifier(namespace, path);
    }

    public static Identifier withDefaultNamespace(String path) {
        return new Identifier(DEFAULT_NAMESPACE, path);
    }

    /** "ns:path", or "path" in the default namespace; throws IllegalArgumentException on bad characters. */
    public static Identifier parse(String location) {
        int colon = location.indexOf(':');
        return colon < 0
                ? new Identifier(DEFAULT_NAMESPACE, location)
                : new Identifier(colon == 0 ? DEFAULT_NAMESPACE : location.substring(0, colon), location.substring(colon + 1));
    }

    public String getNamespace() {
        return namespace;
    }

    public String getPath() {
        return path;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Identifier id && id.namespace.equals(namespace) && id.path.equals(path);
    }

    @Override
    public int hashCode() {
        return 31 * namespace.hashCode() + path.hashCode();
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
