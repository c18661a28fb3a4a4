/*
 * Holds how one text cell is drawn; PageGrid builds one for the title band with white bold text at
 * size 22 on a dark red background.
 */
package app.render;

import android.graphics.Typeface;

/**
 * A text cell (type 2): the text in its colour, size (sp), typeface and gravity on a background
 * colour.
 */
public class TextContent implements Content {

    private final String text;
    private final int textColor;
    private final int textSize;
    private final Typeface typeface;
    private final int backgroundColor;
    /**
     * A layout gravity flag, such as the 17 PageGrid passes, that places the text inside its cell.
     */
    private final int gravity;

    public TextContent(final String text, final int textColor, final int textSize, final Typeface typeface,
                       final int backgroundColor, final int gravity) {
        this.text = text;
        this.textColor = textColor;
        this.textSize = textSize;
        this.typeface = typeface;
        this.backgroundColor = backgroundColor;
        this.gravity = gravity;
    }

    /**
     * Fixed at 2, distinct from LocationContent (0) and BlankContent (1), so a cell's kind can be
     * told from its type.
     */
    @Override
    public int getType() {
        return 2;
    }

    public String getText() {
        return text;
    }

    public int getTextColor() {
        return textColor;
    }

    public int getTextSize() {
        return textSize;
    }

    public Typeface getTypeface() {
        return typeface;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public int getGravity() {
        return gravity;
    }
}
