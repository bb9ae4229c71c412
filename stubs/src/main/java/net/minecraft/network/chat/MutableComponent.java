// Stand-in for Minecraft 1.20.1's net.minecraft.network.chat.MutableComponent: literal text with an optional colour (plain).
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final String text;
    private ChatFormatting style;

    MutableComponent(String text) {
        this.text = text;
    }

    /** withStyle(colour): records the colour, returns this. */
    public MutableComponent m_130940_(ChatFormatting format) {
        this.style = format;
        return this;
    }

    /** Stand-in plumbing: the colour set by withStyle, or null. */
    public ChatFormatting getStyle() {
        return this.style;
    }

    @Override
    public String getString() {
        return this.text;
    }

    @Override
    public String toString() {
        return this.text;
    }
}
