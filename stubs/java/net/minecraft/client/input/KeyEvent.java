// Stand-in for Minecraft's KeyEvent (the real game is not available here): a key press by GLFW key code.
package net.minecraft.client.input;

public record KeyEvent(int key) {
    public static final int KEY_ESCAPE = 256;
    public static final int KEY_BACKSPACE = 259;

    public boolean isEscape() {
        return key == KEY_ESCAPE;
    }
}
