/*
 * Holds mutable layout and state values for one item: size, alignment, indent, and the visible,
 * enabled and selected flags. The fields are public and the accessors read or write them directly,
 * with no checks or side effects, so both routes give the same result.
 */
package unnamed;

public final class LayoutParams
{
    /** The record id the settings are stored under. */
    public int  id;
    public int  width;
    public int  height;
    public int  alignment;
    public int  indent;
    public boolean visible;
    public boolean enabled;
    public boolean selected;

    public final int getWidth()
    {
        return this.width;
    }

    public final void setWidth(int width)
    {
        this.width = width;
    }

    public final void setVisible(boolean visible)
    {
        this.visible = visible;
    }

    public final void setAlignment(int alignment)
    {
        this.alignment = alignment;
    }

    public final void setIndent(int indent)
    {
        this.indent = indent;
    }

    public final void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public final void setSelected(boolean selected)
    {
        this.selected = selected;
    }

    public final void setHeight(int height)
    {
        this.height = height;
    }
}
