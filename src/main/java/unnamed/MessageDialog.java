/*
 * Draws a modal text box or selectable list over the game screen and reads its keys. A single
 * static `current` dialog is made visible by show, which sets busy and an optional expiry time;
 * the static update and paint must then be called every frame. Text passes through reset,
 * measureText (which wraps it into lines via wrapLines and sizes the box) and layout (which fits
 * the width to the widest line and centres the box). loadSprites must run before any frame-style-1
 * dialog is built, because setFrameStyle reads the border sprite sheet. Once busy drops, getResult
 * reports the outcome according to mode.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import root.SimsApp;

public final class MessageDialog {

    // Fonts
    public static final Font smallFont;
    public static final Font mediumFont;
    public static final Font defaultFont;
    public static final int defaultWidth;
    public static int defaultHeight;

    // Singleton state
    public static MessageDialog current;
    /**
     * True while current is painted and fed input. It is cleared either by expiry in update or by
     * a closing key in handleInput.
     */
    public static boolean busy;
    public static boolean loaded;
    public static SpriteSheet2 sprites;
    private static SpriteSheet2 borderSprites;
    /**
     * Absolute time in milliseconds after which update hides the dialog, or -1 for no timeout.
     */
    private static long expireTime;

    static {
        smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        mediumFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        defaultFont = ScreenLayout.screenWidth < 200 ? mediumFont : smallFont;
        // The default box is 80% of the screen width and 70% of its height; for example, 240x320
        // gives 192x224.
        defaultWidth = (ScreenLayout.screenWidth * 8) / 10;
        defaultHeight = (ScreenLayout.screenHeight * 7) / 10;
    }

    // Layout / rendering
    public String iconPath;
    public Font font;
    public boolean interactive;
    /**
     * When true, measureText sets height from the wrapped text, capped at defaultHeight.
     */
    public boolean autoHeight = true;
    public int posX;
    public int posY;
    /**
     * X used for drawString when the anchor includes HCENTER. Otherwise text starts at the padded
     * left edge, shifted right by the icon if there is one.
     */
    public int textX;
    public int width;
    public int height;
    public int textColor;
    public int fillColor;
    public int lineGap;

    // Interaction
    public int mode;
    public int selectedIndex;
    public int previousIndex;
    public int anchorIndex;
    /**
     * Wrapped display lines. For lists, lineIndices holds the item each line belongs to, with -1
     * for title lines.
     */
    public Vector lines = new Vector();
    /**
     * Item indices, as Integer, that cannot be selected and are drawn in a separate colour.
     */
    private Vector blockedIndices;
    private Vector lineIndices = new Vector();
    private Image icon;
    private String text = "";
    /**
     * Set when the text is taller than the box. It enables scrolling and the arrow sprites.
     */
    private boolean overflow;
    /**
     * In mode 2, which of the two footer choices is highlighted; it starts false.
     */
    private boolean confirmSelected;
    private boolean confirmed;
    private boolean hasIcon;
    /**
     * update consumes the first frame after showing without reading keys, so keys held at that
     * moment are not acted on.
     */
    private boolean firstFrame = true;
    private boolean canCancel;
    private boolean canAccept;
    /**
     * 0 draws at posX/posY with no frame or translation, 1 draws the tiled border-sprite frame,
     * and 2 draws a filled box.
     */
    private int frameStyle;
    /**
     * Index of the first wrapped line drawn while overflowing; drawContents clamps it.
     */
    public int scrollOffset;
    /**
     * Number of list items, not counting the title.
     */
    private int itemCount;
    /**
     * Lines produced by wrapping the title; they always use textColor.
     */
    private int titleLineCount;
    private int padding;
    private int anchor = Graphics.TOP | Graphics.LEFT;

    /**
     * setFrameStyle runs before setText, so padding is already known when the text is wrapped and
     * laid out.
     */
    public MessageDialog(String message) {
        canCancel = true;
        canAccept = true;
        setFrameStyle(1);
        setText(message);
    }

    public MessageDialog(String message, boolean canCancel, boolean canAccept) {
        this.canCancel = canCancel;
        this.canAccept = canAccept;
        setFrameStyle(1);
        setText(message);
    }

    public MessageDialog(Vector messages, int frameStyle, int anchor, int selectedIndex, boolean canCancel, boolean canAccept) {
        this(messages, null, (String) null, null, frameStyle, anchor, selectedIndex, canCancel, canAccept);
    }

    public MessageDialog(Vector items, Vector blockedIndices, int frameStyle, int anchor, int selectedIndex, boolean canCancel, boolean canAccept) {
        this(items, blockedIndices, (String) null, null, frameStyle, anchor, selectedIndex, canCancel, canAccept);
    }

    /**
     * Builds a selectable list. The optional title is inserted into the caller's Vector at index
     * 0, each entry is wrapped separately, and the pieces are joined into lines.
     */
    public MessageDialog(Vector items, Vector blockedIndices, String title, Image thumbnail, int frameStyle, int anchor, int selectedIndex, boolean canCancel, boolean canAccept) {
        this.selectedIndex = selectedIndex;
        this.canCancel = canCancel;
        this.canAccept = canAccept;
        // reset supplies width = defaultWidth and font = defaultFont for wrapLines below. Padding
        // is still 0 here, so items wrap to the full default width.
        reset();
        boolean hasTitle = false;
        if (title != null) {
            hasTitle = true;
            items.insertElementAt(title, 0);
        }
        lines = new Vector();
        Vector allLines = new Vector();
        int index = 0;
        Enumeration elements = items.elements();
        while (elements.hasMoreElements()) {
            String message = (String) elements.nextElement();
            // wrapLines clears and refills this.lines for one message, so its lines are copied out
            // before the next item is wrapped.
            wrapLines(message, width);
            Enumeration els2 = lines.elements();
            while (els2.hasMoreElements()) {
                allLines.addElement(els2.nextElement());
                // The title's lines map to -1 and item k maps to k; for example, a title plus two
                // items gives -1, 0, 1.
                lineIndices.addElement(new Integer(index - (hasTitle ? 1 : 0)));
                if (hasTitle && index == 0) {
                    titleLineCount++;
                }
            }
            index++;
        }
        lines = allLines;
        itemCount = items.size() - (hasTitle ? 1 : 0);
        // Moves the initial selection forward past blocked items, wrapping to 0 at itemCount, and
        // stops if it comes back to the start. For example, selection 2 of 4 with 2 and 3 blocked
        // ends at 0.
        int attempts = this.selectedIndex;
        while (blockedIndices != null && blockedIndices.contains(new Integer(attempts))) {
            attempts++;
            if (attempts >= itemCount) {
                attempts = 0;
            }
            if (attempts == this.selectedIndex) break;
        }
        this.selectedIndex = attempts;
        setFrameStyle(frameStyle);
        // Forces list mode whatever frame style was chosen; layout then measures the joined lines.
        this.mode = 3;
        interactive = true;
        posX = padding;
        posY = padding;
        icon = thumbnail;
        hasIcon = thumbnail != null;
        this.blockedIndices = blockedIndices;
        this.anchor = anchor;
        layout();
    }

    /**
     * Auto-height text label at a given point, using the content width, with no padding or icon.
     * isTitle switches to frame style 1 without changing padding or colours.
     */
    public MessageDialog(String message, boolean isTitle, int posX, int posY, int anchor) {
        this((String) null, message, isTitle, posX, posY, ScreenLayout.contentWidth, 0, 0, 0, 16510213, 603783, anchor, true, true);
    }

    public MessageDialog(String message, boolean isTitle, int posX, int posY, int textColor, int anchor) {
        this((String) null, message, isTitle, posX, posY, ScreenLayout.contentWidth, 0, 0, 0, textColor, 603783, anchor, true, true);
    }

    /**
     * Unlike the other constructors, this one calls neither reset nor layout, so the caller's
     * position and size are kept. Height 0 means auto height, and measureText wraps the text to
     * width minus twice padding.
     */
    public MessageDialog(String thumbnailPath, String message, boolean isTitle, int posX, int posY, int width, int height, int lineGap, int padding, int textColor, int fillColor, int anchor, boolean canCancel, boolean canAccept) {
        this.canCancel = canCancel;
        this.canAccept = canAccept;
        text = message;
        if (height != 0) {
            autoHeight = false;
        }
        this.posX = posX;
        this.posY = posY;
        this.width = width;
        this.height = height;
        this.textColor = textColor;
        font = defaultFont;
        this.fillColor = fillColor;
        this.lineGap = lineGap;
        this.padding = padding;
        iconPath = thumbnailPath;
        this.anchor = anchor;
        if (isTitle) {
            frameStyle = 1;
        }
        measureText();
        // Half the box width; for example, width 200 gives 100.
        if ((anchor & Graphics.HCENTER) != 0) {
            textX = this.width / 2;
        } else {
            textX = this.posX;
        }
    }

    /**
     * Style 1 takes padding from the height of the border sprite's frame 0. Style 2 stretches the
     * box to the whole screen, inset by the current padding. Other styles set only the fill
     * colour.
     */
    private void setFrameStyle(int style) {
        frameStyle = style;
        switch (frameStyle) {
            case 1:
                padding = borderSprites.frameHeight(0);
                fillColor = 7043526;
                return;
            case 2:
                posX = padding;
                posY = padding;
                fillColor = 603783;
                width = ScreenLayout.screenWidth - 2 * padding;
                height = ScreenLayout.screenHeight - 2 * padding;
                return;
            default:
                fillColor = 603783;
                return;
        }
    }

    /**
     * Loads both sprite sheets once; later calls return immediately.
     */
    public static final void loadSprites() {
        if (loaded) return;
        sprites = new SpriteSheet2(34795, 0, false);
        borderSprites = new SpriteSheet2(34796, 0, false);
        loaded = true;
    }

    public static final MessageDialog showMessage(String message, int mode) {
        MessageDialog dialog = new MessageDialog(message);
        dialog.mode = mode;
        dialog.interactive = true;
        // Runs again after mode is set, so measureText and layout include the footer height that
        // mode 1 or 2 adds.
        dialog.setText(message);
        show(dialog, -1);
        return dialog;
    }

    public static final MessageDialog showDialog(String message, int mode, int frameStyle, boolean canCancel, boolean canAccept) {
        MessageDialog dialog = new MessageDialog(message, canCancel, canAccept);
        dialog.mode = mode;
        dialog.interactive = true;
        dialog.setFrameStyle(frameStyle);
        // The frame style can change padding and size, so the text is re-measured afterwards.
        dialog.setText(message);
        show(dialog, -1);
        return dialog;
    }

    /**
     * Replaces any dialog already showing. Duration is in milliseconds; -1 keeps the dialog until
     * a key closes it.
     */
    public static final void show(MessageDialog dialog, int duration) {
        current = dialog;
        if (duration == -1) {
            expireTime = -1L;
        } else {
            expireTime = System.currentTimeMillis() + duration;
        }
        busy = true;
    }

    public static final void paint(Graphics g) {
        if (busy) {
            current.paintSelf(g);
        }
    }

    public static final void update() {
        // Expiry is checked before input, so a dialog that has timed out reads no more keys.
        if (busy && expireTime != -1L) {
            busy = System.currentTimeMillis() < expireTime;
        }
        if (busy) {
            if (current.firstFrame) {
                current.firstFrame = false;
                return;
            }
            current.handleInput();
        }
    }

    /**
     * Width becomes twice padding plus the icon width plus the widest line; with no lines it is
     * just twice padding. Height is only ever reduced to the content height, never grown. The box
     * is then centred on the screen.
     */
    public final void layout() {
        int calculatedWidth = 2 * padding;
        width = calculatedWidth;
        calculatedWidth = width;
        if (icon != null) {
            calculatedWidth += icon.getWidth();
        }
        for (int i = 0; i < lines.size(); i++) {
            int lineWidth = font.stringWidth(lines.elementAt(i).toString()) + calculatedWidth;
            if (width < lineWidth) {
                width = lineWidth;
            }
        }
        int calculatedHeight = 2 * padding;
        if (icon != null) {
            calculatedHeight += icon.getHeight();
        }
        // For example, 3 lines, font height 12, gap 0 and padding 8 give 36 + 16 = 52.
        int contentHeight = lines.size() * (font.getHeight() + lineGap) + 2 * padding;
        switch (mode) {
            case 1:
            case 2:
                contentHeight += sprites.frameHeight(11);
                break;
        }
        if (contentHeight < calculatedHeight) {
            contentHeight = calculatedHeight;
        }
        if (height > contentHeight) {
            height = contentHeight;
        }
        // For example, half-screen width 120 and box width 100 give posX 70.
        posX = ScreenLayout.halfScreenWidth - width / 2;
        posY = ScreenLayout.halfScreenHeight - height / 2;
        // In application states 9 and 10 the box is raised by 21 pixels.
        if (SimsApp.current.state == 9 || SimsApp.current.state == 10) {
            posY -= 21;
        }
        // A box that ends up above the top edge is pinned 8 pixels from the top.
        if (posY < 0) {
            posY = 8;
        }
        // Style 0 draws untranslated, so centred text uses the screen centre. Framed styles draw
        // translated to posX/posY, so they use half the box width.
        if ((anchor & Graphics.HCENTER) != 0) {
            if (frameStyle == 0) {
                textX = ScreenLayout.halfScreenWidth;
            } else {
                textX = width / 2;
            }
        } else {
            textX = posX;
        }
    }

    public final void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }

    /**
     * Returns -1 until a closing key sets confirmed. Closing with the cancel key leaves confirmed
     * false, so a cancelled dialog also returns -1.
     */
    public final int getResult() {
        if (confirmed) {
            switch (mode) {
                case 1:
                    return 1;
                case 2:
                    return confirmSelected ? 1 : 0;
                case 3:
                    return selectedIndex;
            }
        }
        return -1;
    }

    public final void setText(String newText) {
        // reset restores the default size, font and text colour and a zero position before
        // wrapping, so any custom values are discarded.
        text = newText;
        reset();
        measureText();
        layout();
    }

    /**
     * Re-wraps the text without reset or layout, keeping the current size, colours and position.
     */
    public final void updateText(String newText) {
        text = newText;
        measureText();
    }

    /**
     * First removes any icon width added earlier, so repeated calls do not keep widening the box.
     * The icon is reloaded when iconPath is set; otherwise an existing icon is kept.
     */
    public final void measureText() {
        if (hasIcon) {
            width -= icon.getWidth();
        }
        hasIcon = false;
        int contentWidth = width - 2 * padding;
        if (iconPath != null && iconPath.length() > 0) {
            icon = MediaUtils.loadImage(iconPath, false);
        }
        if (icon != null) {
            hasIcon = true;
            width += icon.getWidth();
        }
        int contentHeight = wrapLines(text, contentWidth);
        switch (mode) {
            case 1:
            case 2:
                contentHeight += sprites.frameHeight(11);
                break;
        }
        // With auto height, content 300 and defaultHeight 224 give height 224 and set overflow. A
        // fixed height smaller than the content also sets overflow.
        if (autoHeight) {
            if (contentHeight <= defaultHeight) {
                height = contentHeight;
            } else {
                height = defaultHeight;
                overflow = true;
            }
        }
        if (height < contentHeight) {
            overflow = true;
        }
    }

    /**
     * Leaves padding, mode, frame style, fill colour and overflow unchanged.
     */
    public final void reset() {
        posX = 0;
        posY = 0;
        autoHeight = true;
        lineGap = 0;
        width = defaultWidth;
        height = defaultHeight;
        textColor = 16777215;
        font = defaultFont;
    }

    /**
     * Framed styles draw at the origin after translating to posX/posY, then translate back so
     * later painting is not shifted.
     */
    public final void paintSelf(Graphics g) {
        if (frameStyle != 0) {
            g.translate(posX, posY);
        }
        drawContents(g);
        if (frameStyle != 0) {
            g.translate(-posX, -posY);
        }
    }

    /**
     * Reads held keys from the HUD. Key 1 steps back and key 2 forward, 8 and 4 set the mode-2
     * choice, 256 and 512 accept, and 1024 cancels.
     */
    private void handleInput() {
        if (!interactive) return;
        HudScreen hud = HudScreen.instance;
        int newIndex = selectedIndex;
        // Lists move over items; other modes use the line count, which also bounds scrolling.
        int itemCount = mode == 3 ? this.itemCount : lines.size();
        // First moves forward off a blocked selection, the same way the list constructor does.
        if (mode == 3 && blockedIndices != null) {
            while (blockedIndices.contains(new Integer(newIndex))) {
                newIndex++;
                if (newIndex >= itemCount) {
                    newIndex = 0;
                }
                if (newIndex == selectedIndex) break;
            }
        }
        if (hud.isKeyHeld(1)) {
            // Scrolling only applies when the text overflows; in lists it moves together with the
            // selection.
            if (overflow && scrollOffset > 0) {
                scrollOffset--;
            }
            if (mode == 3) {
                newIndex--;
                if (newIndex < 0) {
                    newIndex = itemCount - 1;
                }
                // Keeps stepping back past blocked items and stops on reaching the current
                // selection. For example, with 5 items, at 0 and 4 blocked, the selection goes 0
                // to 4 to 3.
                while (blockedIndices != null && blockedIndices.contains(new Integer(newIndex)) && newIndex != selectedIndex) {
                    newIndex--;
                    if (newIndex < 0) {
                        newIndex = itemCount - 1;
                    }
                }
            }
        } else if (hud.isKeyHeld(2)) {
            if (overflow && scrollOffset < itemCount) {
                scrollOffset++;
            }
            if (mode == 3) {
                newIndex++;
                if (newIndex >= itemCount) {
                    newIndex = 0;
                }
                while (blockedIndices != null && blockedIndices.contains(new Integer(newIndex)) && newIndex != selectedIndex) {
                    newIndex++;
                    if (newIndex >= itemCount) {
                        newIndex = 0;
                    }
                }
            }
        }
        if (newIndex != selectedIndex) {
            previousIndex = selectedIndex;
            selectedIndex = newIndex;
        }
        if (mode == 2) {
            if (hud.isKeyHeld(8)) confirmSelected = false;
            if (hud.isKeyHeld(4)) confirmSelected = true;
        }
        if (mode == 0 || mode == 1 || mode == 2 || mode == 3) {
            // Cancel is checked first, so while it is held and disallowed, accept keys are ignored
            // too. Any allowed close other than cancel also sets confirmed, which getResult relies
            // on.
            if (hud.isKeyHeld(256) || hud.isKeyHeld(512) || hud.isKeyHeld(1024)) {
                if (hud.isKeyHeld(1024) && !canCancel) {
                } else if (hud.isKeyHeld(512) && !canAccept) {
                } else if (hud.isKeyHeld(256) && !canAccept) {
                } else {
                    busy = false;
                    if (!hud.isKeyHeld(1024)) {
                        confirmed = true;
                    }
                }
            }
        }
    }

    /**
     * Fills the interior, then tiles border frames along the edges (1 top, 6 bottom, 3 left, 4
     * right) and draws the corners last. Frame 0's height serves as the tile size in both
     * directions. For example, width 100 and border 8 give (100 - 8) / 8 = 11 top tiles starting
     * at x + 8.
     */
    private void drawFrame(Graphics g, int x, int y) {
        int border = borderSprites.frameHeight(0);
        g.setColor(fillColor);
        g.fillRect(x + border, y + border, width - 2 * border, height - 2 * border);
        int tilesX = (width - border) / border;
        int tilesY = (height - border) / border;
        int edgeX = x + border;
        int edgeY = y + border;
        int bottomY = y + height - border;
        int rightX = x + width - border;
        for (int i = 0; i < tilesX; i++) {
            borderSprites.drawFrame(g, 1, edgeX, y, true, Graphics.TOP | Graphics.LEFT);
            borderSprites.drawFrame(g, 6, edgeX, bottomY, true, Graphics.TOP | Graphics.LEFT);
            edgeX += border;
        }
        for (int i = 0; i < tilesY; i++) {
            borderSprites.drawFrame(g, 3, x, edgeY, true, Graphics.TOP | Graphics.LEFT);
            borderSprites.drawFrame(g, 4, rightX, edgeY, true, Graphics.TOP | Graphics.LEFT);
            edgeY += border;
        }
        borderSprites.drawFrame(g, 0, x, y, true, Graphics.TOP | Graphics.LEFT);
        borderSprites.drawFrame(g, 2, x + width - border, y, true, Graphics.TOP | Graphics.LEFT);
        borderSprites.drawFrame(g, 5, x, y + height - border, true, Graphics.TOP | Graphics.LEFT);
        borderSprites.drawFrame(g, 7, x + width - border, y + height - border, true, Graphics.TOP | Graphics.LEFT);
    }

    private void drawContents(Graphics g) {
        // Coordinates are absolute for style 0 and relative to the box for framed styles, which
        // paintSelf has translated.
        int drawX = posX;
        int drawY = posY;
        if (frameStyle != 0) {
            drawX = 0;
            drawY = 0;
        }
        int textAreaX = drawX + padding;
        int textAreaY = drawY + padding;
        if (frameStyle == 1) {
            drawFrame(g, drawX, drawY);
        } else if (frameStyle == 1) {
            g.setColor(fillColor);
            g.fillRect(drawX, drawY, width, height);
            g.setColor(textColor);
            g.drawRect(drawX, drawY, width, height);
        } else if (frameStyle == 2) {
            g.setColor(fillColor);
            g.fillRect(drawX, drawY, width, height);
        }
        if (hasIcon) {
            g.drawImage(icon, textAreaX, textAreaY, Graphics.TOP | Graphics.LEFT);
            textAreaX += icon.getWidth();
        }
        g.setFont(font);
        g.setColor(textColor);
        int lineHeight = font.getHeight();
        int listHeight = height - 2 * padding;
        // Footer sprites and scroll arrows sit 6 pixels inside the box edges.
        int leftX = drawX + 6;
        int topY = drawY + 6;
        int rightX = drawX + width - 6;
        int bottomY = drawY + height - 6;
        int offset = 0;
        int footerHeight = sprites.frameHeight(12);
        // Modes 1 and 2 take the footer height out of the text area. Mode 2 swaps sprite frames to
        // show which choice is highlighted.
        switch (mode) {
            case 1:
                sprites.drawFrame(g, 12, leftX, bottomY - footerHeight, false, 0);
                listHeight -= footerHeight;
                break;
            case 2:
                int accept;
                int cancel;
                if (confirmSelected) {
                    accept = 13;
                    cancel = 12;
                } else {
                    accept = 14;
                    cancel = 11;
                }
                sprites.drawFrame(g, accept, rightX - sprites.frameHeight(accept), bottomY - footerHeight, false, 0);
                sprites.drawFrame(g, cancel, leftX, bottomY - footerHeight, false, 0);
                listHeight -= footerHeight;
                break;
            case 3:
                // Lists move the arrow anchors outward by the arrow height, adjusted by the list
                // offsets from Layout.
                bottomY += sprites.frameHeight(8) + Layout.listBottomOffset;
                topY += Layout.listTopOffset - sprites.frameHeight(8);
                g.setColor(5068019);
                break;
        }
        // Overflow is detected here as well, so boxes sized by layout or given a fixed height
        // still scroll.
        if (!overflow && lineHeight * lines.size() + 2 * lineGap > height) {
            overflow = true;
        }
        int startLine = 0;
        // For example, listHeight 100, font height 14 and gap 2 give 6 visible lines; with 10
        // lines, maxOffset is 4.
        int maxVisibleLines = listHeight / (lineHeight + lineGap);
        if (overflow) {
            int maxOffset = lines.size() - maxVisibleLines;
            if (scrollOffset > maxOffset) {
                scrollOffset = maxOffset;
            }
            if (scrollOffset < 0) {
                scrollOffset = 0;
            }
            // Each arrow switches to its alternate frame (4 for down, 3 for up) once scrolling in
            // that direction has reached its limit.
            int arrowFrame = 8;
            startLine = scrollOffset;
            if (scrollOffset >= maxOffset) {
                arrowFrame = 4;
            }
            int downX = drawX + width / 2 - sprites.frameWidth(8) / 2 + 4;
            int downY = bottomY - sprites.frameHeight(8);
            if (frameStyle == 0) {
                downY += 13;
            }
            sprites.drawFrame(g, arrowFrame, downX, downY, true, 0);
            arrowFrame = 7;
            if (scrollOffset <= 0) {
                arrowFrame = 3;
            }
            int upX = drawX + width / 2 - sprites.frameWidth(8) / 2 + 4;
            sprites.drawFrame(g, arrowFrame, upX, topY, true, 0);
            // Pushes the text down by the arrow height so it clears the top arrow.
            textAreaY += sprites.frameHeight(8);
        }
        if ((anchor & Graphics.HCENTER) != 0) {
            textAreaX = textX;
        }
        for (int i = startLine; i < lines.size() && i - startLine < maxVisibleLines; i++) {
            // While overflowing, scrollOffset equals startLine, so the first visible line lands at
            // textAreaY.
            int lineY = textAreaY + (i - scrollOffset) * (lineHeight + lineGap);
            // A black copy shifted by Layout.shadowOffset is drawn first as a shadow; it is
            // skipped when the text colour is itself 0.
            if (textColor != 0) {
                g.setColor(0);
                g.drawString(lines.elementAt(i).toString(), textAreaX + Layout.shadowOffset, lineY + Layout.shadowOffset, anchor);
            }
            // Colour precedence: title lines first, then lines of the selected item unless it is
            // blocked, then blocked items, else textColor.
            if (i < titleLineCount) {
                g.setColor(textColor);
            } else if (mode == 3 && ((Integer) lineIndices.elementAt(i)).intValue() == selectedIndex && (blockedIndices == null || !blockedIndices.contains(new Integer(selectedIndex)))) {
                g.setColor(5890657);
            } else if (mode == 3 && blockedIndices != null && blockedIndices.contains(lineIndices.elementAt(i))) {
                g.setColor(6710886);
            } else {
                g.setColor(textColor);
            }
            g.drawString(lines.elementAt(i).toString(), textAreaX, lineY, anchor);
        }
    }

    /**
     * Refills this.lines with text broken so that each line stays under maxWidth. It returns twice
     * padding plus (line height + gap) per line; for example, 3 lines, font 12, gap 2 and padding
     * 8 give 16 + 42 = 58.
     */
    private int wrapLines(String text, int maxWidth) {
        StringBuffer lineBuffer = new StringBuffer("");
        lines.removeAllElements();
        int lineHeight = font.getHeight();
        int totalHeight = 2 * padding + lineHeight + lineGap;
        // Text narrower than maxWidth is kept as a single line without splitting.
        if (font.stringWidth(text) < maxWidth) {
            lines.addElement(text);
            return totalHeight;
        }
        Vector words = MediaUtils.splitString(text, ' ');
        for (int i = 0; i < words.size(); i++) {
            Object word = words.elementAt(i);
            // A null token or the token "\n " forces a line break; the "\n " token itself is
            // dropped.
            if (word == null) {
                String line = lineBuffer.toString();
                lines.addElement(line);
                totalHeight += lineHeight + lineGap;
                lineBuffer.delete(0, lineBuffer.length());
            } else {
                String token = (String) word;
                // A token that would make the line reach maxWidth starts the next line. If the
                // very first token is too wide, an empty line is emitted before it.
                if (token.equals("\n ") || font.stringWidth(lineBuffer.toString() + token) >= maxWidth) {
                    String line2 = lineBuffer.toString();
                    lines.addElement(line2);
                    totalHeight += lineHeight + lineGap;
                    lineBuffer.delete(0, lineBuffer.length());
                    if (!token.equals("\n ")) {
                        lineBuffer.append(token);
                    }
                } else {
                    lineBuffer.append(token);
                }
            }
        }
        // The remaining buffer is always added as the last line, even when it is empty.
        String line = lineBuffer.toString();
        lines.addElement(line);
        return totalHeight;
    }
}
