package unnamed;

/**
 * Plain mutable holder of layout values. The setters only assign and check no range, and the
 * fields are public, so they can also be written directly.
 */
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

    public final void setWidth(int width_0)
    {
        this.width = width_0;
    }

    public final void setVisible(boolean visible)
    {
        this.visible = visible;
    }

    public final void setAlignment(int alignment_0)
    {
        this.alignment = alignment_0;
    }

    public final void setIndent(int indent_0)
    {
        this.indent = indent_0;
    }

    public final void setEnabled(boolean enabled_0)
    {
        this.enabled = enabled_0;
    }

    public final void setSelected(boolean selected_0)
    {
        this.selected = selected_0;
    }

    public final void setHeight(int height_0)
    {
        this.height = height_0;
    }
}
