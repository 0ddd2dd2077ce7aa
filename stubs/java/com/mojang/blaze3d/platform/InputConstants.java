// Stand-in for Minecraft's InputConstants (the real game is not available here): key types and the unbound key.
package com.mojang.blaze3d.platform;

public final class InputConstants {
    /** The key code of an unbound key mapping. */
    public static final Key UNKNOWN = new Key(Type.KEYSYM, -1);

    private InputConstants() {
    }

    public enum Type {
        KEYSYM
    }

    public static final class Key {
        private final Type type;
        private final int value;

        private Key(Type type, int value) {
            this.type = type;
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        @Override
        public String toString() {
            return type + ":" + value;
        }
    }
}
