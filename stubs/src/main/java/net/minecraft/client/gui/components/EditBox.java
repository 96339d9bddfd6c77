// Stand-in for the game's EditBox: a one-line text field that keeps its text, takes typed
// characters and editing keys while focused, and draws itself.
package net.minecraft.client.gui.components;

import java.util.function.BiFunction;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/**
 * This field has no text selection, clipboard keys, Ctrl word deletion, scrolling, filter or
 * responder, unlike the game's EditBox. It also treats every character as a fixed cell of width
 * `Font.ANCHO`, where the game measures real glyph widths.
 */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursorPos;
    private boolean bordered = true;
    private int textColor = 0xE0E0E0;
    private BiFunction<String, Integer, FormattedCharSequence> formatter =
            (s, start) -> FormattedCharSequence.forward(s, Style.EMPTY);
    private Component hint;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursorPos = value.length();
    }

    public void setMaxLength(int max) {
        maxLength = max;
        if (value.length() > max) setValue(value);
    }

    public void setBordered(boolean bordered) {
        this.bordered = bordered;
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    public void setFormatter(BiFunction<String, Integer, FormattedCharSequence> formatter) {
        this.formatter = formatter;
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public int getCursorPosition() {
        return cursorPos;
    }

    public void setCursorPosition(int pos) {
        cursorPos = Math.max(0, Math.min(value.length(), pos));
    }

    /** Puts text at the cursor, cut to what still fits in the maximum length. */
    public void insertText(String text) {
        int cabe = maxLength - value.length();
        if (cabe <= 0) return;
        if (text.length() > cabe) text = text.substring(0, cabe);
        value = value.substring(0, cursorPos) + text + value.substring(cursorPos);
        cursorPos += text.length();
    }

    @Override
    public boolean keyPressed(int key, int scanCode, int modifiers) {
        if (!visible || !isFocused()) return false;
        switch (key) {
            case 259 -> { // backspace
                if (cursorPos > 0) {
                    value = value.substring(0, cursorPos - 1) + value.substring(cursorPos);
                    cursorPos--;
                }
            }
            case 261 -> { // delete
                if (cursorPos < value.length()) value = value.substring(0, cursorPos) + value.substring(cursorPos + 1);
            }
            case 263 -> setCursorPosition(cursorPos - 1); // left
            case 262 -> setCursorPosition(cursorPos + 1); // right
            case 268 -> setCursorPosition(0); // home
            case 269 -> setCursorPosition(value.length()); // end
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean charTyped(char c, int modifiers) {
        if (!visible || !isFocused() || c < ' ' || c == 127 || c == '\u00a7') return false;
        insertText(String.valueOf(c));
        return true;
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        if (!visible || !isMouseOver(mx, my)) return false;
        int dentro = (int) mx - getX() - (bordered ? 4 : 0);
        setCursorPosition(dentro / Font.ANCHO);
        return true;
    }

    /**
     * The caret is drawn on every frame without blinking. The whole value is drawn without being
     * scrolled or clipped to the box, unlike the game's field.
     */
    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        int tx = getX(), ty = getY();
        if (bordered) {
            g.fill(getX() - 1, getY() - 1, getX() + width + 1, getY() + height + 1, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
            g.fill(getX(), getY(), getX() + width, getY() + height, 0xFF000000);
            tx += 4;
            ty += (height - 8) / 2;
        }
        if (value.isEmpty() && hint != null && !isFocused()) {
            g.drawString(font, hint, tx, ty, textColor);
        } else {
            g.drawString(font, formatter.apply(value, 0), tx, ty, textColor);
        }
        if (isFocused()) {
            int cx = tx + cursorPos * Font.ANCHO;
            g.fill(cx, ty - 1, cx + 1, ty + 9, 0xFFD0D0D0);
        }
    }
}
