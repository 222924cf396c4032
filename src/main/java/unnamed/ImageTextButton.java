/*
 * Draws and drives a button that can show a caption, an icon and an image, with optional highlight
 * and flash backgrounds. Key code 8 or the FIRE action, also reached from pointer selects, sets or
 * clears pressed, repaints, and raises an Event of type 0 on press and 1 on release. The event
 * carries the caption or, when there is none, the image. The setters only change flags that paint
 * reads on the next repaint, except setIcon, which refreshes at once.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageTextButton extends FormField
{
    private boolean topAligned;
    private Image icon;
    private boolean highlighted;
    private boolean flashing;
    private boolean settled;
    private boolean pressed;
    private boolean leftAligned;

    public ImageTextButton(String caption)
    {
        this();
        this.caption = caption;
    }

    ImageTextButton()
    {
        enabled = true;
        centered = true;
        solid = true;
        showBorder = false;
        highlighted = false;
        flashing = false;
        settled = false;
        leftAligned = true;
        topAligned = false;
    }

    public final void setSolid(boolean b)
    {
        solid = b;
    }

    public final void setTopAligned(boolean b)
    {
        topAligned = b;
    }

    /**
     * The constructor leaves both centered and leftAligned true. Until this is called, paint
     * places the icon at the left while still centring the text.
     */
    public final void setCentered(boolean b)
    {
        centered = b;
        leftAligned = !b;
    }

    public final void setHighlighted(boolean b)
    {
        highlighted = b;
    }

    /**
     * With settled cleared, paint draws the flash background behind the caption only while
     * usesColors is set.
     */
    public final void startFlash(boolean b, boolean b2)
    {
        flashing = true;
        settled = false;
    }

    public final void setIcon(Image icon)
    {
        this.icon = icon;
        refresh();
    }

    /**
     * Pointer selects are turned into key code 8 with FIRE, so they follow the same path as a key
     * press and always report the event as handled.
     */
    public final boolean onSelectPress(int x, int y)
    {
        handlePress(8, Screen.FIRE);
        return true;
    }

    public final boolean onSelectRelease(int x, int y)
    {
        handleRelease(8, Screen.FIRE);
        return true;
    }

    public final boolean handlePress(int keyCode, int gameAction)
    {
        if (keyCode == 8 || gameAction == Screen.FIRE)
        {
            pressed = true;
            // focused is false only while refresh() runs and is then restored, so the button's
            // focus state is unchanged after the press.
            final boolean wasFocused = focused;
            focused = false;
            refresh();
            focused = wasFocused;
            handleEvent(new Event(this, 0, caption == null ? image : caption));
            return true;
        }
        return false;
    }

    public final boolean handleRelease(int keyCode, int gameAction)
    {
        if (keyCode == 8 || gameAction == Screen.FIRE)
        {
            pressed = false;
            refresh();
            handleEvent(new Event(this, 1, caption == null ? image : caption));
            return true;
        }
        return false;
    }

    public final void paint(Graphics graphics)
    {
        super.paint(graphics);
        // Widens the clip to 14 pixels on each side, 4 above and 11 below the bounds, so shapes
        // drawn below can reach past the button's edge.
        graphics.setClip(left - 14, top - 4, width + 28, height + 15);

        if (showBorder)
        {
            drawBorder(graphics);
        }

        if (focused)
        {
            drawFocus(graphics);
        }

        // When centred this is textXOffset alone. When right-aligned it adds the space left after
        // the caption minus a 10-pixel margin: with width 100 and a caption 40 wide, that is
        // textXOffset + 50. Otherwise rightOffset is added.
        int alignOffset = textXOffset + (centered ? 0 : (rightAligned ? width - font.stringWidth(caption) - 10 : rightOffset));

        if (highlighted && usesColors && highlightColor != -1)
        {
            graphics.setColor(highlightColor);
            graphics.fillRoundRect(left - 1, top + 9, width, height - 6, 4, 4);
            graphics.drawRoundRect(left - 1, top + 9, width, height - 6, 4, 4);
        }
        if (icon != null)
        {
            // An icon that is not left-aligned is centred: width 60 with an
            // icon 20 wide places it at left + 20.
            graphics.drawImage(icon, leftAligned ? left + 4 : left + (width - icon.getWidth()) / 2, topAligned ? top + 7 : top + (height - icon.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        }

        if (image != null)
        {
            // iconMode 1 pins the image 4 pixels from the left. Otherwise the image is centred, or
            // placed just left of a right-aligned caption with an 11-pixel gap, or placed at the
            // left, or centred. Vertically it is centred unless the button is right- or
            // top-aligned, which puts it 4 pixels down.
            graphics.drawImage(image, iconMode == 1 ? left + 4 : (centered ? left + width / 2 - image.getWidth() / 2 : (rightAligned ? left + width - font.stringWidth(caption) - image.getWidth() - 11 : (leftAligned ? left + 4 : left + (width - image.getWidth()) / 2))), !rightAligned && !topAligned ? top + (height - image.getHeight()) / 2 : top + 4, Graphics.TOP | Graphics.LEFT);
        }

        if (caption != null)
        {
            graphics.setColor(fillColor);

            // The rounded box is the caption width plus width / 14 + 2 wide. It is drawn beside a
            // left-aligned image, or centred when there is no such image.
            if (flashing && (settled || usesColors))
            {
                graphics.fillRoundRect(leftAligned && image != null ? left + image.getWidth() + 3 : left + width / 2 - (font.stringWidth(caption) + width / 14 + 2) / 2 - 1, topAligned ? top + (image == null ? 0 : image.getHeight() + 8) - 2 : top + height - font.getHeight() + textYOffset - 1 + 2, font.stringWidth(caption) + width / 14 + 2, font.getHeight() + 2, 2, 2);
                graphics.drawRoundRect(leftAligned && image != null ? left + image.getWidth() + 3 : left + width / 2 - (font.stringWidth(caption) + width / 14 + 2) / 2 - 1, topAligned ? top + (image == null ? 0 : image.getHeight() + 8) - 2 : top + height - font.getHeight() + textYOffset - 1 + 2, font.stringWidth(caption) + width / 14 + 1, font.getHeight() + 2, 2, 2);
            }

            // This writes the field itself, so the -2 offset remains for later paints.
            if (topAligned && !solid)
            {
                textYOffset = -2;
            }

            // The highlighted caption is drawn twice: first in textColor under the wide clip, then
            // in the highlight text colour under a clip limited to the button's width. After that
            // the clip is reset to 6 pixels beyond each side.
            if (highlighted && usesColors)
            {
                drawText(graphics, textColor, caption, !centered && !rightAligned && image != null ? left + image.getWidth() + alignOffset : left + alignOffset, solid ? top : (topAligned ? top + (image == null ? 0 : image.getHeight() + 10) : top + height - font.getHeight() + textYOffset - 1), centered, solid);
                graphics.setClip(left - 1, top - 4, width, height + 8);
                drawText(graphics, usesColors && highlightTextColor != -1 ? highlightTextColor : textColor, caption, !centered && !rightAligned && image != null ? left + image.getWidth() + alignOffset : left + alignOffset, solid ? top : (topAligned ? top + (image == null ? 0 : image.getHeight() + 10) : top + height - font.getHeight() + textYOffset - 1), centered, solid);
                graphics.setClip(left - 6, top - 4, width + 12, height + 8);
            }
            else
            {
                // At the bottom position the unhighlighted text sits 3 pixels lower than the
                // highlighted text (+2 instead of -1).
                drawText(graphics, usesColors && highlightTextColor != -1 ? highlightTextColor : textColor, caption, !centered && image != null && !rightAligned ? left + image.getWidth() + alignOffset : left + alignOffset, solid ? top : (topAligned ? top + (image == null ? 0 : image.getHeight() + 10) : top + height - font.getHeight() + textYOffset + 2), centered, solid);
            }
        }
    }
}
