/*
 * A menu widget for a 128-pixel canvas that holds numbered item slots, lays them out, paints them
 * with an optional header, frame and scroll arrows, and turns key actions into results. initItems
 * sizes the slot arrays and must run first. setItem, setItemOptions and setHeader fill the slots,
 * and setPosition (or computeHeight, which only measures) runs layoutAt and layoutItems to turn
 * captions into wrapped lines and itemBounds. After that, handleKey records input, update applies
 * queued moves and timers and hands back a result at most once, and paint draws the current state.
 * Mode 0 is a row list that scrolls by whole rows around the selection; mode 1 is paged text that
 * scrolls between precomputed page start offsets. Static fields (game, fonts, arrows, slide and
 * shake timers, currentPage, pendingSelect, pendingOption) are shared with GameCanvas and by every
 * menu.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class OptionMenu {

    // --- Style properties ---
    private int menuType;
    private boolean hasFrame;
    boolean isCompact;
    boolean headerBelow;
    private boolean hasBorder;
    /**
     * upArrowSpace and downArrowSpace are the pixel strips that layoutItems reserves above and
     * below the view on its second pass; the arrow sprites are centred inside these strips.
     */
    static int upArrowSpace;
    static int downArrowSpace;
    private int gradientTop;
    private int gradientBottom;
    private int accentColor;
    private int accentColor2;
    private int selectColor;
    /**
     * When set, a real (non-measuring) layout reserves arrow space as soon as the view could hold
     * three rows or lines, even if the content does not overflow.
     */
    private boolean hasCaption;
    private int padding;
    private int padding2;

    // --- Dimensions ---
    private int headerWidth;
    private int screenHeight;
    /**
     * Subtracted from screenHeight in layoutItems, so it lowers the usable bottom edge for the
     * items.
     */
    private int screenOffset;
    int anchorX;
    private int anchorY;
    /**
     * Set by initItems and overwritten by setHeader; layoutAt tests bit 1 to centre the header
     * text inside its box.
     */
    private int flags;
    /**
     * headerLineTimer and headerLine cycle through wrapped header lines, one line shown at a time,
     * through scrollStep.
     */
    private int headerLineTimer;
    private int headerLine;
    private int headerIndent;
    private int headerHeight;
    private int contentX;
    private int contentY;
    private int viewHeight;
    /**
     * Bit 1 centres each item horizontally (and its lines in mode 1); bit 2 centres the whole
     * content vertically when it is shorter than the view.
     */
    private int alignFlags;
    /**
     * Number of whole rows that fit in the view in mode 0; selectItemAt uses it to keep the
     * selection within the visible rows.
     */
    private int pageStep;
    private int rowHeight;
    private int itemLineTimer;
    private int itemLine;
    /**
     * 0 selects the row list with a highlight bar, 1 the paged text view; layout, painting,
     * scrolling and key handling all branch on it.
     */
    public int mode;
    int width;
    int height;

    // --- Items ---
    int itemCount;
    private boolean hasResult;
    boolean hasHeader;
    /**
     * Result handed out by update: [0] is 1 when the selected item was activated or its option
     * changed, and [1] is then that item's value; otherwise [0] is 0 and [1] holds the action
     * code.
     */
    private final int[] resultBuf = new int[2];
    /**
     * Two key codes, -1 when unset: a match on [0] activates the selected item and a match on [1]
     * produces result 0; deselect resets the key state of both.
     */
    final int[] cursorPair = new int[2];
    int headerTextWidth;
    int itemMaxWidth;
    int selectedIndex;
    /**
     * Per-slot state, where -1 marks an empty slot; states 0, 3, 4, 5 and 7 can be selected, 4 and
     * 5 cycle through options, and 5 also draws its current option text.
     */
    private int[] itemStates;
    /**
     * Four ints per slot starting at slot << 2: x, y relative to the content top before
     * scrollOffset is applied, width and height.
     */
    int[] itemBounds;
    /**
     * Only allocated in mode 1; paintText indents lines below this count by itemIndents, and the
     * page-break check in layoutAt compares against it.
     */
    private int[] itemLineCounts;
    private int[] itemTextWidths;
    private int[] itemIndents;
    /**
     * Raw captions; layoutItems wraps them into itemOptions and then nulls them on a real layout,
     * so later layouts reuse the wrapped lines.
     */
    private String[] itemLabels;
    private String[][] itemOptions;
    /**
     * A value of 1 greys the item and blocks activation and option changes; allocated zeroed, so
     * items start enabled.
     */
    private int[] itemEnabled;
    /**
     * Reported in resultBuf[1] when the item is activated; setItemOptions stores its defaultIndex
     * argument here.
     */
    private int[] itemValues;
    private int[] optionWidths;
    private int[] optionLabelWidths;
    /**
     * Current choice per option slot, kept in 0..optionCounts-1 by modulo arithmetic in handleKey.
     */
    int[] optionIndex;
    private int[] optionCounts;
    private String[][] optionLabels;
    private String headerText;
    private String[] headerLines;
    private int labelFontHeight;
    /**
     * Follows the selected font in setFonts; paintText swaps it in for locked entries in the level
     * and slot menus.
     */
    private TextFont labelFont;
    private String[] titleLines;
    public static Sprite[] itemIcons;
    public static Sprite iconLeft;
    public static Sprite iconRight;
    /**
     * Names drawn to the right of each row in menu types 15 to 24, indexed by slot.
     */
    public static String[] itemTexts;
    /**
     * Set by initItems so that the first deselect in mode 1 resets the scroll position once.
     */
    public static boolean needsReset;
    /**
     * shakeOffset, shakeTimer and shakeCount drive a horizontal jitter of the sprite drawn in menu
     * types 65537 to 65539.
     */
    private static int shakeOffset;
    private static int shakeTimer;
    private static int shakeCount;
    /**
     * Handled in update: selects the highest slot whose game.menuStates entry is not negative,
     * then clears itself.
     */
    public static boolean pendingSelect;
    /**
     * Index into game.menuStates, -1 for none; update selects the item named by that entry and
     * maps the value 9 to item 4.
     */
    public static int pendingOption;
    /**
     * Page shown by menu type 28, kept within 0..29 by handleKey; it selects the item whose lines
     * and height are used.
     */
    public static int currentPage;
    private static String resultText;
    /**
     * slideOffset, slideRange, slideStep and isSliding run the eased page-change slide that update
     * advances each frame.
     */
    private static int slideOffset;
    private static int slideRange;
    private static int slideStep;
    private static boolean isSliding;
    /**
     * scrollTimer, scrollPos, scrollDir, scrollMax and scrollSpan run the back-and-forth scroll of
     * a title wider than its space; scrollPos is the pixel shift applied when drawing the title.
     */
    private int scrollTimer;
    private int scrollPos;
    private int scrollDir;
    private int scrollMax;
    private int scrollSpan;

    /**
     * When true, isTextOnly makes the frame draw the full-screen background, skips the header bar,
     * and pushes mode 1 items after the first down 2 px.
     */
    public static boolean textOnly;

    // Scrolling
    public int scrollOffset;
    /**
     * Queued mode 1 page move from handleKey: 1 goes forward a page, 2 goes back; update consumes
     * it.
     */
    private int pendingMove;
    private int contentHeight;
    private int pageHeight;
    /**
     * In mode 1 this holds the pixel offset where each page starts, built by layoutAt;
     * visibleCursor indexes it.
     */
    private int[] visibleIndices;
    public int visibleCursor;

    /**
     * arrowX, arrowUpY and arrowDownY hold the arrow centres relative to the menu origin, set on
     * the arrow pass of layoutItems.
     */
    private int arrowX;
    private int arrowUpY;
    private int arrowDownY;
    static Sprite upArrow;
    static Sprite downArrow;
    static TextFont defaultFont;
    static TextFont highlightFont;
    static TextFont titleFont;
    private TextFont normalFont;
    private int normalFontHeight;
    private TextFont titleTextFont;
    private int titleFontHeight;
    private TextFont selectedFont;
    private int selectedFontHeight;

    static GameCanvas game;
    /**
     * Font handed to wrapLines through this static; wrapText and layoutItems set it before each
     * call, and wrapLines nulls it before returning.
     */
    private static TextFont wrapFont;
    /**
     * scrollTickAcc and scrollFrame are scratch fields for scrollStep; callers copy a header or
     * item timer and line into them and copy the results back.
     */
    private int scrollTickAcc;
    private int scrollFrame;

    private static boolean isTextOnly() {
        if (textOnly) {
            return true;
        }
        return false;
    }

    /**
     * Sets up the scrolling title for level slot 0..9: it resets the title pause and slide timing,
     * measures the slot's name against the space left of the icon, and either starts a scroll or
     * centres the name.
     */
    public final void prepareItem(int slot, boolean isHighlighted) {
        scrollTimer = 1000;
        slideStep = 0;
        slideRange = 1000;
        int[] textIds = {57, 58, 59, 60, 61, 62, 63, 64, 65, 66};
        String name = "" + Assets.getText(textIds[slot]);
        // Space taken by the icon column: 6 px margin, half the icon width, and 2 px gap.
        int itemWidth = 6 + itemIcons[slot].getWidth() / 2 + 2;
        scrollSpan = normalFont.stringWidth(name);
        // For example, an icon 20 px wide leaves 128 - 18 = 110 px; a 70 px name then gets
        // scrollPos (110 - 70) / 2 = 20, while a 130 px name starts scrolling left from 0.
        scrollMax = 128 - itemWidth;
        scrollPos = 0;
        scrollDir = 0;
        if (scrollSpan > scrollMax) {
            scrollDir = -1;
            return;
        }
        // centre the name inside the free space
        for (int i = 0; i < (scrollMax - scrollSpan) / 2; i++) {
            scrollPos++;
        }
    }

    /**
     * Resets the menu for totalItems empty slots and a given mode. Every per-slot array is
     * reallocated, the cursor keys are cleared, and the default fonts and style 3 are applied, so
     * this call must come before any setItem.
     */
    public final void initItems(int mode, int totalItems, int flags) {
        this.mode = mode;
        selectedIndex = -1;
        scrollOffset = 0;
        pendingMove = 0;
        this.alignFlags = flags;
        // needsReset makes the next deselect in mode 1 reset the scroll, and resultText starts
        // empty for the slot -4 text.
        needsReset = true;
        resultText = "";
        this.flags = flags;
        itemStates = new int[totalItems];
        for (int slot = 0; slot < totalItems; slot++) {
            itemStates[slot] = -1;
        }
        this.itemLabels = new String[totalItems];
        this.itemOptions = new String[totalItems][];
        itemValues = new int[totalItems];
        itemEnabled = new int[totalItems];
        itemCount = totalItems;
        hasHeader = false;
        cursorPair[0] = -1;
        cursorPair[1] = -1;
        setFonts(defaultFont, highlightFont, titleFont);
        setStyle(0, 3);
        headerWidth = 128;
        screenHeight = 128;
        screenOffset = Assets.getOffset();
    }

    /**
     * Stores the menu type and, for styles 1 to 5, the frame, colours, header placement, border
     * and compactness. Any other style leaves those values unchanged, though padding is still
     * recomputed. Styles 1 and 5 leave the accent colours as they were.
     */
    public final void setStyle(int menuType, int style) {
        this.menuType = menuType;

        switch (style) {
            case 1:
                hasFrame = true;
                gradientTop = 16777215;
                gradientBottom = 16777215;
                headerBelow = false;
                hasBorder = false;
                selectColor = 9486550;
                isCompact = false;
                hasCaption = true;
                break;
            case 2:
                hasFrame = true;
                gradientTop = 16773276;
                gradientBottom = 16776957;
                headerBelow = false;
                hasBorder = true;
                accentColor = 16556288;
                accentColor2 = 14640896;
                selectColor = 16776960;
                isCompact = true;
                hasCaption = true;
                break;
            case 3:
                hasFrame = true;
                gradientTop = 16773276;
                gradientBottom = 16776957;
                headerBelow = false;
                hasBorder = true;
                accentColor = 16556288;
                accentColor2 = 14640896;
                selectColor = 16776960;
                isCompact = false;
                hasCaption = true;
                break;
            case 4:
                hasFrame = true;
                gradientTop = 16773276;
                gradientBottom = 16776957;
                headerBelow = true;
                hasBorder = true;
                accentColor = 16556288;
                accentColor2 = 14640896;
                selectColor = 16776960;
                isCompact = true;
                hasCaption = false;
                break;
            case 5:
                hasFrame = true;
                gradientTop = 16773276;
                gradientBottom = 16776957;
                headerBelow = false;
                hasBorder = true;
                selectColor = 16776960;
                isCompact = true;
                hasCaption = false;
                break;
            default:
                break;
        }

        // Compact styles draw a 4 px frame, which layoutAt and paint make room for. Their padding
        // is 5 px across and 1 px down; the others use 4 px across and 6 px down.
        if (isCompact) {
            padding = 5;
            padding2 = 1;
        } else {
            padding = 4;
            padding2 = 6;
        }

        this.style = style;
    }

    int style;

    /**
     * Marks a header as present when either text or an icon is given, although only the text is
     * stored. It replaces flags, where bit 1 centres the header, and drops the cached title lines
     * so layout rebuilds them.
     */
    public final void setHeader(String headerText, Image headerIcon, int flags) {
        hasHeader = (headerText != null) || (headerIcon != null);
        this.headerText = headerText;
        this.flags = flags;
        titleLines = null;
    }

    /**
     * Fills a slot for the next layout; an occupied slot is first emptied through removeItem, so
     * the selection moves off it.
     */
    public final void setItem(int slot, int state, String label, int value) {
        if (itemStates[slot] != -1) {
            removeItem(slot);
        }
        itemStates[slot] = state;
        itemValues[slot] = value;
        itemLabels[slot] = label;
    }

    /**
     * Makes the slot a state-5 item that cycles through items, with the caption on the left and
     * the current choice drawn on the right. The choice starts at 0, while defaultIndex becomes
     * the item's reported value. The option arrays are created on first use with one entry per
     * slot, and a null list gives a count of 0.
     */
    public final void setItemOptions(int slot, String caption, String[] items, int defaultIndex) {
        setItem(slot, 5, caption, defaultIndex);
        if (optionIndex == null) {
            optionIndex = new int[itemCount];
            optionCounts = new int[itemCount];
        }
        optionIndex[slot] = 0;
        optionCounts[slot] = (items != null) ? items.length : 0;
        if (optionLabels == null) {
            optionLabels = new String[itemCount][];
        }
        optionLabels[slot] = items;
    }

    /**
     * Empties a slot; if it held the selection, the selection moves to the next selectable slot,
     * or to the previous one when the forward search wrapped around to a lower index.
     */
    public final void removeItem(int slot) {
        if (itemStates[slot] != -1 && selectedIndex == slot) {
            selectedIndex = nextVisible(slot);
            if (selectedIndex < slot) {
                selectedIndex = prevVisible(slot);
            }
        }
        itemLabels[slot] = null;
        itemOptions[slot] = null;
        itemStates[slot] = -1;
        if (optionLabels != null) {
            optionLabels[slot] = null;
        }
    }

    /**
     * Null arguments keep the current font, so a caller can change one font alone; each font's
     * height is cached next to it, and labelFont follows the selected font.
     */
    public final void setFonts(TextFont normalFont, TextFont selectedFont, TextFont titleFont) {
        if (normalFont != null) {
            this.normalFont = normalFont;
            normalFontHeight = normalFont.getHeight();
        }
        if (selectedFont != null) {
            this.selectedFont = selectedFont;
            selectedFontHeight = selectedFont.getHeight();
        }
        if (titleFont != null) {
            titleTextFont = titleFont;
            titleFontHeight = titleFont.getHeight();
        }
        if (selectedFont != null) {
            labelFont = this.selectedFont;
            labelFontHeight = selectedFont.getHeight();
        }
    }

    /**
     * Runs a measure-only layout and returns the menu height needed to show the visible part of
     * its content. Spare view height is removed, the visible height is rounded down to whole rows
     * or lines, and 8 px is added back for a compact frame. For example, a height of 120, a view
     * of 100, content of 70 and rows of 16 give 64 visible, 120 - 36 = 84, and 92 when compact.
     */
    public final int computeHeight(int maxWidth, int maxHeight) {
        layoutAt(maxWidth, maxHeight, true);
        int visibleHeight = Math.min(viewHeight, contentHeight);
        if (mode == 1) {
            int lineStep = selectedFontHeight + 3;
            visibleHeight = visibleHeight / lineStep * lineStep;
        } else if (mode == 0) {
            visibleHeight = visibleHeight / rowHeight * rowHeight;
        }

        int screenBottom = height - (viewHeight - visibleHeight);
        if (isCompact) {
            screenBottom += 8;
        }

        return screenBottom;
    }

    /**
     * Computes the header box and item width, then runs layoutItems. A real layout (measureOnly
     * false) also fixes the selection, scroll and mode 1 page offsets; a measuring layout stops
     * before those and keeps the header text so it can be wrapped again.
     */
    final void layoutAt(int maxWidth, int maxHeight, boolean measureOnly) {
        if (isCompact) {
            maxWidth -= 8;
            maxHeight -= 8;
        }
        width = maxWidth;
        height = maxHeight;
        contentX = padding;

        // Types 14 to 24 size items from the screen width less the width of "10/10 " in the title
        // font, leaving room for the text drawn to the right at itemMaxWidth; other types use the
        // menu width less padding on both sides.
        if (menuType == 14) {
            itemMaxWidth = game.width - titleTextFont.stringWidth("10/10 ");
        } else if (menuType != 15 && menuType != 24 && menuType != 23 && menuType != 22 && menuType != 21 && menuType != 20 && menuType != 19 && menuType != 18 && menuType != 17 && menuType != 16) {
            itemMaxWidth = maxWidth - (padding << 1);
        } else {
            itemMaxWidth = game.width - titleTextFont.stringWidth("10/10 ");
        }

        OptionMenu menu = this;

        if (menu.hasHeader) {
            // The header is one normal-font line tall plus 6 px; longer header text is wrapped
            // into lines that update cycles through, not stacked.
            menu.headerHeight = Math.max(menu.normalFontHeight, 0) + 6;
            int totalHeaderWidth = 0;
            int boxWidth = menu.headerBelow ? menu.headerWidth : menu.width;
            int textAreaWidth = boxWidth - 6;

            if (menu.headerText != null) {
                menu.headerLines = wrapText(menu.headerText, menu.normalFont, textAreaWidth);
            }

            int hasContent = 0;
            int maxLineWidth = 0;

            if (menu.headerLines != null) {
                for (int li = 0; li < menu.headerLines.length; li++) {
                    String line = menu.headerLines[li];
                    maxLineWidth = Math.max(maxLineWidth, menu.normalFont.stringWidth(line));
                }
                hasContent = 1;
                // Only a real layout drops the raw text; headerLines stays, so later layouts keep
                // using the wrapped lines.
                if (!measureOnly) {
                    menu.headerText = null;
                }
            }
            if (hasContent != 0) {
                // Widest wrapped line, capped at the box width less 6, plus 6 px of margin.
                menu.headerTextWidth = Math.min(maxLineWidth, boxWidth - 6) + 6;
                totalHeaderWidth += menu.headerTextWidth;
            } else {
                menu.headerTextWidth = 0;
            }

            menu.headerIndent = 0;
            if ((menu.flags & 1) != 0) {
                menu.headerIndent = (boxWidth - totalHeaderWidth) >> 1;
            }
        } else {
            menu.headerHeight = 0;
        }

        layoutItems(measureOnly);

        if (measureOnly) {
            return;
        }
        if (mode == 0) {
            pageStep = viewHeight / rowHeight;
        }

        // Keeps the selected index if it is selectable, otherwise moves back to the previous
        // selectable slot, wrapping. For example, with slots 2 and 5 selectable, index 3 goes
        // forward to 5 and then back to 2, while index 2 goes to 5 and back to 2.
        if (selectedIndex == -1) {
            selectedIndex = 0;
        }
        selectedIndex = nextVisible(selectedIndex);
        if (selectedIndex != -1) {
            selectedIndex = prevVisible(selectedIndex);
        }

        scrollOffset = 0;
        visibleCursor = 0;

        if (selectedIndex != -1) {
            selectItemAt(selectedIndex);
        }

        // Each page starts where the previous one ends. When the item crossing a page bottom is in
        // state 1 and fewer of its lines fit than itemLineCounts holds, the page ends at that
        // item's top. For example, 30 px items over 150 px of content with 60 px pages give starts
        // 0, 60 and 120.
        if (mode == 1) {
            // page start offsets for paged scrolling
            Vector pageMarkers = new Vector();
            int pageStart = 0;
            int currentItem = 0;
            while (pageStart < contentHeight) {
                pageMarkers.addElement(new Integer(pageStart));
                int nextStart = pageStart + pageHeight;
                while (currentItem < itemCount && itemBounds[(currentItem << 2) + 1] + itemBounds[(currentItem << 2) + 3] < nextStart) {
                    currentItem++;
                }
                if (currentItem == itemCount) {
                    break;
                }
                int itemStart = itemBounds[(currentItem << 2) + 1];
                if (itemStates[currentItem] == 1 && (nextStart - itemStart) / (selectedFontHeight + 3) < itemLineCounts[currentItem]) {
                    nextStart = itemStart;
                }
                // If the break would not advance, a full page step is taken so the loop still
                // ends.
                if (nextStart <= pageStart) {
                    pageStart += pageHeight;
                    continue;
                }
                pageStart = nextStart;
            }
            visibleIndices = new int[pageMarkers.size()];
            for (int vi = 0; vi < visibleIndices.length; vi++) {
                visibleIndices[vi] = ((Integer) pageMarkers.elementAt(vi)).intValue();
            }
        }
    }

    /**
     * Lays the menu out for real within the given size, then stores the anchor that paintAll draws
     * at.
     */
    public final void setPosition(int posX, int posY, int maxRight, int maxBottom) {
        layoutAt(maxRight, maxBottom, false);
        anchorX = posX;
        anchorY = posY;
    }

    /**
     * Releases held keys, drops any queued page move, restarts the header line cycle, and sets
     * both arrows back to frame 0.
     */
    public final void clearSelection() {
        deselect();
        pendingMove = 0;
        headerLineTimer = 0;
        upArrow.setFrame(0, -1, true);
        downArrow.setFrame(0, -1, true);
    }

    /**
     * Per-frame tick. It advances the slide and shake effects, applies selections queued by the
     * game, runs the title scroll, consumes queued page moves, cycles the header lines and the
     * selected item's lines, and animates the arrows. It returns resultBuf once after handleKey
     * stored a result, and null on other frames.
     */
    public final int[] update(int deltaTime) {
        OptionMenu menu;

        if (isSliding) {
            // The first slide frame re-lays the items; the offset then shrinks by GameCanvas.ease
            // each frame and the slide ends when the offset is exactly 0.
            if (slideStep == 0) {
                layoutItems(false);
            }
            slideOffset -= GameCanvas.ease(slideStep, slideRange, slideOffset);
            slideStep += deltaTime;
            if (slideOffset == 0) {
                isSliding = false;
            }
        }

        if (menuType == 65537 || menuType == 65538 || menuType == 65539) {
            shakeTimer += deltaTime;
            // After more than 100 ms, and while shakes remain, a random offset is applied for that
            // update only; every other update sets the offset to 0.
            if (shakeTimer > 100 && shakeCount > 0) {
                shakeCount--;
                shakeTimer = 0;
                int sign = 1;
                if (game.randomStep() > 4) {
                    sign = -1;
                }
                shakeOffset = sign * game.randomStep();
            } else {
                shakeOffset = 0;
            }
        }

        if (game.pendingLoad && menuType == 14) {
            selectItemAt(game.slot);
            game.pendingLoad = false;
        }

        if (game.pendingApply && (menuType == 15 || menuType == 24 || menuType == 23 || menuType == 22 || menuType == 21 || menuType == 20 || menuType == 19 || menuType == 18 || menuType == 17 || menuType == 16)) {
            selectItemAt(game.level % 5);
            game.pendingApply = false;
        }

        // Selects the highest slot whose game.menuStates entry is not negative, scanning downward
        // from the last entry.
        if (pendingSelect) {
            for (int i = game.menuStates.length - 1; i >= 0; i--) {
                if (game.menuStates[i] > -1) {
                    selectItemAt(i);
                    break;
                }
            }
            pendingSelect = false;
        }

        if (pendingOption != -1) {
            if (game.menuStates[pendingOption] == 9) {
                selectItemAt(4);
            } else {
                selectItemAt(game.menuStates[pendingOption]);
            }
            pendingOption = -1;
        }

        if (menuType == 15 || menuType == 24 || menuType == 23 || menuType == 22 || menuType == 21 || menuType == 20 || menuType == 19 || menuType == 18 || menuType == 17 || menuType == 16) {
            menu = this;
            // ping-pong scroll of a title that does not fit, pausing at both ends
            if (menu.scrollDir != 0) {
                if (menu.scrollTimer > 0 && (Math.abs(menu.scrollPos) == 0 || Math.abs(menu.scrollPos) >= menu.scrollSpan - menu.scrollMax)) {
                    menu.scrollTimer -= deltaTime;
                } else {
                    menu.scrollTimer = 1000;
                    menu.scrollPos += menu.scrollDir;
                    if (Math.abs(menu.scrollPos) == 0 || Math.abs(menu.scrollPos) >= menu.scrollSpan - menu.scrollMax) {
                        menu.scrollDir = -menu.scrollDir;
                    }
                }
            }
        }

        // Moves are applied only when the content is taller than the view; visibleCursor is
        // clamped to the first and last page.
        if (pendingMove != 0 && contentHeight > viewHeight) {
            if (pendingMove == 2) {
                visibleCursor = Math.max(0, visibleCursor - 1);
            } else if (pendingMove == 1) {
                visibleCursor = Math.min(visibleIndices.length - 1, visibleCursor + 1);
            }
            scrollOffset = visibleIndices[visibleCursor];
            pendingMove = 0;
        }

        if (hasHeader) {
            menu = this;
            String[] activeLines = null;
            if (menu.headerLines != null) {
                activeLines = menu.headerLines;
            }

            if (activeLines != null) {
                // The header's own timer and line go through the shared scratch fields and come
                // back out, so header cycling and item cycling do not disturb each other.
                menu.scrollTickAcc = menu.headerLineTimer;
                menu.scrollFrame = menu.headerLine;
                menu.scrollStep(deltaTime, activeLines.length);
                menu.headerLine = menu.scrollFrame;
                menu.headerLineTimer = menu.scrollTickAcc;
            }
        }

        // Only the selected item cycles through its wrapped lines; itemLine and itemLineTimer
        // belong to whichever item is selected.
        for (int slot = 0; slot < itemCount; slot++) {
            menu = this;
            if (slot == menu.selectedIndex && menu.itemOptions[slot] != null) {
                menu.scrollTickAcc = menu.itemLineTimer;
                menu.scrollFrame = menu.itemLine;
                menu.scrollStep(deltaTime, menu.itemOptions[slot].length);
                menu.itemLine = menu.scrollFrame;
                menu.itemLineTimer = menu.scrollTickAcc;
            }
        }

        upArrow.update(deltaTime);
        downArrow.update(deltaTime);

        // In mode 0, an arrow set to frame 1 by a key press returns to frame 0 once its sprite
        // reports done; types 25 and 27 leave the arrows as they are.
        if (menuType != 25 && menuType != 27) {
            if (mode == 1) {
                int upAnim = pendingMove == 2 ? 2 : 0;
                if (upAnim != upArrow.getFrame()) {
                    upArrow.setFrame(upAnim, -1, true);
                }
                int downAnim = pendingMove == 1 ? 2 : 0;
                if (downAnim != downArrow.getFrame()) {
                    downArrow.setFrame(downAnim, -1, true);
                }
            } else {
                if (upArrow.isDone()) {
                    upArrow.setFrame(0, -1, true);
                }
                if (downArrow.isDone()) {
                    downArrow.setFrame(0, -1, true);
                }
            }
        }

        if (hasResult) {
            hasResult = false;
            return resultBuf;
        }
        return null;
    }

    /**
     * Fills the whole screen with two vertical gradients in 4 px bands: one over the top third and
     * one over the remainder.
     */
    private static void drawBackground(Graphics g) {
        g.setClip(0, 0, game.width, game.height);
        fillGradient(g, 0, 0, game.width, game.height / 3, 94951, 4108030, 4);
        fillGradient(g, 0, game.height / 3, game.width, game.height - game.height / 3, 102645, 22270, 4);
    }

    /**
     * Draws the menu with its top-left at (absX, absY). It paints the frame background, header
     * bar, compact frame, header text, visible items and scroll arrows in that order, and restores
     * the caller's clip at the end. Compact menus are drawn 4 px inward so the frame fits around
     * them.
     */
    public final void paint(Graphics g, int absX, int absY) {
        if (isCompact) {
            absX += 4;
            absY += 4;
        }

        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        int headerX = 0;
        int headerY = 0;
        int headerW = 0;
        int headerH = 0;
        int frameX = absX;
        int frameY = absY;
        int frameW = this.width;
        int frameH = this.height;

        if (hasHeader) {
            // A header placed below sits at the screen origin with headerWidth; otherwise it spans
            // the menu's own top.
            if (headerBelow) {
                headerX = 0;
                headerY = 0;
                headerW = headerWidth;
            } else {
                headerX = absX;
                headerY = absY;
                headerW = this.width;
            }
            headerH = headerHeight;
        }

        if (hasHeader && hasBorder) {
            frameY += headerH;
            frameH -= headerH;
        }

        // Type 28 skips the frame background and header bar. Mode 1 fills just the frame under a
        // fixed 128 px clip; mode 0 fills from screen top down to the frame bottom.
        if (menuType != 28) {
            OptionMenu menu = this;

            if (menu.hasFrame) {
                if (menu.mode == 1) {
                    g.setClip(0, 0, 128, 128);
                    menu.paintHighlight(g, frameX, frameY, frameW, frameH);
                } else {
                    g.setClip(frameX, 0, frameW, frameH + frameY);
                    menu.paintHighlight(g, frameX, 0, frameW, frameH + frameY);
                }
            }

            if (menu.hasHeader && menu.hasBorder && menu.mode == 1 && !isTextOnly()) {
                g.setClip(0, 0, 128, 128);
                fillGradient(g, headerX, headerY, headerW, headerH, menu.accentColor, menu.accentColor2, 2);
            }
        }

        // The compact frame is widened back to cover a header above it, grown 4 px on every side,
        // outlined three times in one colour, and given a fourth outline in gradientTop at inset
        // 2, all under a temporary clip.
        if (isCompact) {
            if (!headerBelow && hasBorder) {
                frameY -= headerH;
                frameH += headerH;
            }
            frameX -= 4;
            frameY -= 4;
            frameW += 8;
            frameH += 8;
            OptionMenu menu = this;
            int prevX = g.getClipX();
            int prevY = g.getClipY();
            int prevW = g.getClipWidth();
            int prevH = g.getClipHeight();
            g.setClip(frameX, frameY, frameW, frameH);
            g.setColor(10445364);
            g.drawRect(frameX, frameY, frameW - 1, frameH - 1);
            g.drawRect(frameX + 1, frameY + 1, frameW - 3, frameH - 3);
            g.drawRect(frameX + 3, frameY + 3, frameW - 7, frameH - 7);
            g.setColor(menu.gradientTop);
            g.drawRect(frameX + 2, frameY + 2, frameW - 5, frameH - 5);
            g.setClip(prevX, prevY, prevW, prevH);
        }

        int contentRefY = absY;

        if (hasHeader) {
            int headerScreenX = headerX + headerIndent;
            g.setClip(headerScreenX, headerY, headerW, headerHeight);
            paintText(g, -2, headerScreenX, headerY, headerTextWidth, headerH);
            contentRefY += headerHeight;
        }

        g.setClip(absX, contentRefY, this.width, this.height - headerHeight);

        // Centres short content by half the spare view height when alignFlags bit 2 is set; type 0
        // centres short content whatever the flags.
        boolean shouldCenterContent = (alignFlags & 2) != 0 && contentHeight < viewHeight;
        if (menuType == 0) {
            shouldCenterContent = contentHeight < viewHeight;
        }
        if (shouldCenterContent) {
            absY += (viewHeight - contentHeight) >> 1;
        }

        if (mode == 0) {
            int arrowHeight = 0;
            int iconWidth = 0;
            if (upArrow != null) {
                arrowHeight = upArrow.getHeight();
            }

            if (itemIcons != null) {
                iconWidth = itemIcons[game.slot].getWidth();
            }

            // Level menus draw the title line one row above the first item and above the up arrow,
            // shifted right by the icon width, with the icon centred in that space.
            if (menuType == 15 || menuType == 24 || menuType == 23 || menuType == 22 || menuType == 21 || menuType == 20 || menuType == 19 || menuType == 18 || menuType == 17 || menuType == 16) {
                paintText(g, -1, absX + contentX + itemBounds[0] + iconWidth, (absY + contentY - itemBounds[3]) - arrowHeight, 128, itemBounds[3]);

                if (itemIcons != null) {
                    itemIcons[game.slot].draw(g, absX + contentX + itemBounds[0] + (itemIcons[game.slot].getWidth() / 2), absY + contentY - itemBounds[3] - arrowHeight + (itemIcons[game.slot].getHeight() / 2));
                }
            }

            // Item rows
            for (int i = 0; i < itemCount; i++) {
                int bx = absX + contentX + itemBounds[i << 2];
                int by = itemBounds[(i << 2) + 1] - scrollOffset;
                int bw = itemBounds[(i << 2) + 2];
                int bh = itemBounds[(i << 2) + 3];

                // In mode 0, a row is drawn only when it lies wholly inside the view; the clip
                // spans the full 128 px width so the selection bar reaches both edges.
                if (by < 0 || by + bh > viewHeight) {
                    continue;
                }
                by += absY + contentY;

                g.setClip(0, absY + contentY, 128, viewHeight);
                paintItem(g, i, bx, by, bw, bh);
            }
        } else if (mode == 1) {
            if (menuType == 65537) {
                drawBackground(g);
                ((Sprite) null).draw(g, shakeOffset + 64, 64);
            }
            if (menuType == 65538) {
                drawBackground(g);
                ((Sprite) null).draw(g, shakeOffset + 64, 64);
            }
            if (menuType == 65539) {
                drawBackground(g);
                ((Sprite) null).draw(g, shakeOffset + 64, 64);
            }
            // The page view takes its position and width from item 0 and its height from the
            // current page's item; paintItem then paints that page's text through slot -3.
            if (menuType == 28) {
                int bx = contentX + itemBounds[0];
                int by = (contentY + itemBounds[1]) - scrollOffset;
                int bw = itemBounds[2];
                int bh = itemBounds[(currentPage << 2) + 3];
                if (by + bh >= contentY && by < contentY + viewHeight) {
                    g.setClip(absX + contentX, absY + contentY, itemMaxWidth, viewHeight);
                    paintItem(g, 0, absX + bx, absY + by, bw, bh);
                }
            } else {
                int offset = 0;
                for (int i = 0; i < itemCount; i++) {
                    // In text-only mode, items after the first move down 2 px and the clip grows
                    // by the same 2 px.
                    if (isTextOnly() && i > 0) {
                        offset = 2;
                    }
                    int bx = contentX + itemBounds[i << 2];
                    int by = (contentY + itemBounds[(i << 2) + 1]) - scrollOffset;
                    int bw = itemBounds[(i << 2) + 2];
                    int bh = itemBounds[(i << 2) + 3];

                    // Mode 1 draws any item that overlaps the view at all, not only items that fit
                    // wholly inside.
                    if (by + bh < contentY || by >= contentY + viewHeight) {
                        continue;
                    }

                    g.setClip(absX + contentX, absY + contentY, itemMaxWidth, viewHeight + offset);
                    paintItem(g, i, absX + bx, absY + by + offset, bw, bh);
                }
            }
        }

        // Each arrow shows when content is hidden on its side or while it plays frame 1, the
        // animation handleKey starts when a move scrolls the list.
        boolean showTop = scrollOffset > 0;
        boolean showBottom = scrollOffset + viewHeight < contentHeight;
        showTop |= upArrow.getFrame() == 1;
        showBottom |= downArrow.getFrame() == 1;

        if (showTop) {
            int ax = absX + arrowX;
            int ay = absY + arrowUpY;
            int dx = ax - (upArrow.getWidth() >> 1);
            int dy = ay - (upArrow.getHeight() >> 1);
            g.setClip(clipX, clipY, clipWidth, clipHeight);
            upArrow.draw(g, dx + upArrow.getRefX(), dy + upArrow.getRefY());
        }

        if (showBottom) {
            int ax = absX + arrowX;
            int ay = absY + arrowDownY;
            int dx = ax - (downArrow.getWidth() >> 1);
            int dy = ay - (downArrow.getHeight() >> 1);
            g.setClip(clipX, clipY, clipWidth, clipHeight);
            downArrow.draw(g, dx + downArrow.getRefX(), dy + downArrow.getRefY());
        }

        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public final void paintAll(Graphics g) {
        paint(g, anchorX, anchorY);
    }

    /**
     * Turns one key event into selection moves, option changes, page changes or a stored result.
     * Nothing is processed while an earlier result is still waiting for update to return it.
     * keyState 0 handles mapped actions from Assets.getKeyType; keyState 3 compares the raw code
     * with cursorPair.
     */
    public final void handleKey(int actionCode, int keyState) {
        int result = -1;

        if (!hasResult) {
            switch (keyState) {
                case 0: {
                    if ((game.state == 20) && (menuType != 9)) {
                        return;
                    }

                    int keyAction = Assets.getKeyType(actionCode);
                    if ((game.state != 20) && (keyAction == 53) && (game.splashImage != null)) {
                        game.clearSplash();
                    }

                    // Actions 52 and 54 step the option of a selected, enabled state 4 or 5 item,
                    // wrapping both ways. For example, with 3 options, stepping back from 0 gives
                    // (-1 + 3) % 3 = 2. A result is reported only if the index actually changed.
                    if ((mode == 0) && (selectedIndex != -1) && ((itemStates[selectedIndex] == 4) || (itemStates[selectedIndex] == 5)) && (itemEnabled[selectedIndex] != 1)) {
                        int prevOption = optionIndex[selectedIndex];
                        if (keyAction == 52) {
                            optionIndex[selectedIndex]--;
                        } else if (keyAction == 54) {
                            optionIndex[selectedIndex]++;
                        }
                        optionIndex[selectedIndex] = (optionIndex[selectedIndex] + optionCounts[selectedIndex]) % optionCounts[selectedIndex];
                        if (optionIndex[selectedIndex] != prevOption) {
                            result = 1;
                        }
                    }

                    // Action 53 activates a state 0 item or advances the options of a state 4 or 5
                    // item in mode 0; in mode 1 it returns result 0 carrying cursorPair[0] as the
                    // code.
                    if (keyAction == 53) {
                        if (mode == 0) {
                            if ((selectedIndex != -1) && (itemEnabled[selectedIndex] != 1)) {
                                if (itemStates[selectedIndex] == 0) {
                                    result = 1;
                                } else if ((itemStates[selectedIndex] == 5) || (itemStates[selectedIndex] == 4)) {
                                    optionIndex[selectedIndex] = (optionIndex[selectedIndex] + 1) % optionCounts[selectedIndex];
                                    result = 1;
                                }
                            }
                        } else {
                            result = 0;
                            actionCode = cursorPair[0];
                        }
                    } else if (keyAction == 50) {
                        if (mode == 0) {
                            // Moving the selection starts the up arrow animation only when the
                            // list actually scrolled; deselect then releases the held keys.
                            int prevItem = prevVisible(selectedIndex);
                            if (prevItem != -1) {
                                int prevScroll = scrollOffset;
                                selectItemAt(prevItem);
                                if (prevScroll != scrollOffset) {
                                    upArrow.setFrame(1, 1, true);
                                }
                                deselect();
                            }
                        } else if (mode == 1) {
                            pendingMove = 2;
                        }
                    } else {
                        if (keyAction == 56) {
                            if (mode == 0) {
                                int nextItem = nextVisible(selectedIndex);
                                if (nextItem != -1) {
                                    int prevScroll = scrollOffset;
                                    selectItemAt(nextItem);
                                    if (prevScroll != scrollOffset) {
                                        downArrow.setFrame(1, 1, true);
                                    }
                                    deselect();
                                }
                            } else if (mode == 1) {
                                pendingMove = 1;
                            }
                        }
                    }

                    // Type 28 has 30 pages that wrap in both directions; a page change lays the
                    // new page out from its top, with its own page markers, and starts a
                    // half-screen slide from the side matching the direction.
                    if ((keyAction == 52) && (menuType == 28)) {
                        currentPage--;
                        pendingMove = 0;
                        if (currentPage < 0) {
                            currentPage = 29;
                        }
                        layoutAt(width, height, false);
                        slideOffset = (game.width / 2) * -1;
                        slideStep = 0;
                        isSliding = true;
                    }
                    if ((keyAction == 54) && (menuType == 28)) {
                        currentPage = ((currentPage + 1) % 30);
                        pendingMove = 0;
                        layoutAt(width, height, false);
                        slideOffset = game.width / 2;
                        slideStep = 0;
                        isSliding = true;
                    }
                    break;
                }

                // Mode 0 returns 0 for cursorPair[1], and 1 for cursorPair[0] on an enabled
                // selection (advancing state 4 or 5 options first); when both match, result 1
                // wins. In mode 1, any code gives result 0 and can change game state while
                // game.state is 20.
                case 3:
                    if (mode == 0) {
                        if (actionCode == cursorPair[1]) {
                            result = 0;
                        }
                        if ((selectedIndex != -1) && (itemEnabled[selectedIndex] != 1) && (actionCode == cursorPair[0])) {
                            if ((itemStates[selectedIndex] == 4) || (itemStates[selectedIndex] == 5)) {
                                optionIndex[selectedIndex] = (optionIndex[selectedIndex] + 1) % optionCounts[selectedIndex];
                            }
                            result = 1;
                        }
                    } else {
                        result = 0;
                        if (game.state == 20 && keyState == 3) {
                            if (actionCode == cursorPair[1] && menuType == 0) {
                                game.showProgress(true, null);
                                game.state = 6;
                                game.menuCursor = 0;
                                game.pendingLoad = true;
                            }
                            if (actionCode == cursorPair[0]) {
                                game.state = 8;
                                if (menuType == 0) {
                                    game.level--;
                                }
                            }
                        }

                        if (game.splashImage != null) {
                            game.clearSplash();
                        }
                    }
                    break;

                default:
                    break;
            }
        }

        // Result 1 reports the selected item's value, and any other result reports the action
        // code. For example, activating a slot whose value is 7 stores {1, 7}.
        if (result != -1) {
            hasResult = true;
            resultBuf[0] = result;
            if (result == 1) {
                resultBuf[1] = itemValues[selectedIndex];
                return;
            }
            resultBuf[1] = actionCode;
        }
    }

    /**
     * Selects itemIndex if it is selectable, otherwise the next selectable slot (wrapping),
     * restarts that item's line cycle, and scrolls in whole rows. For example, with rows of 20, a
     * pageStep of 5, content of 200, scroll at row 0 and the selection at row 7: max(0, 5) = 5,
     * min(5, 7 - 2) = 5, clamped to [0, 10 - 5] it stays 5, so scrollOffset becomes 100.
     */
    public final void selectItemAt(int itemIndex) {
        selectedIndex = nextVisible(itemIndex - 1);
        if (selectedIndex == -1) {
            return;
        }

        // itemLineTimer is loaded into scrollTickAcc, so the first line of a multi-line entry stays
        // on screen for 2000 ms before cycling.
        itemLine = 0;
        itemLineTimer = 2000;

        if (contentHeight <= viewHeight) {
            scrollOffset = 0;
            return;
        }

        // scroll whole rows so that the item is kept inside the visible page
        int curRow = scrollOffset / rowHeight;
        int maxRow = contentHeight / rowHeight;
        int selRow = itemBounds[(selectedIndex << 2) + 1] / rowHeight;
        // The target row stays between selRow - pageStep/2 and selRow - (pageStep-1)/2, so an odd
        // pageStep centres the selection exactly and an even one allows one row of slack.
        int targetRow = Math.min(Math.max(curRow, selRow - (pageStep >> 1)), selRow - (pageStep - 1 >> 1));
        targetRow = Math.min(Math.max(targetRow, 0), maxRow - pageStep);
        scrollOffset = targetRow * rowHeight;
    }

    /**
     * Fills a rectangle with a vertical gradient made of bands j px tall, each coloured by linear
     * per-channel interpolation at its top row; the last band is shortened to end at the bottom,
     * and equal colours give a single fill. For example, a channel going from 0 to 255 over 9 px
     * in 4 px bands gives 0, 127 and 255, with a final band 1 px tall.
     */
    private static void fillGradient(Graphics g, int x, int y, int width, int height, int colorTop, int colorBottom, int j) {
        if (colorTop != colorBottom) {
            int rTop = (colorTop >> 16) & 0x00FF;
            int gTop = (colorTop >> 8) & 0x00FF;
            int bTop = colorTop & 0x00FF;
            int rRange = ((colorBottom >> 16) & 0x00FF) - rTop;
            int gRange = ((colorBottom >> 8) & 0x00FF) - gTop;
            int bRange = (colorBottom & 0x00FF) - bTop;
            for (int yi = 0; yi < height; yi += j) {
                if (yi + j > height) {
                    j = height - yi;
                }
                g.setColor(rTop + (yi * rRange / (height - 1)), gTop + (yi * gRange / (height - 1)), bTop + (yi * bRange / (height - 1)));
                g.fillRect(x, y + yi, width, j);
            }
        } else {
            g.setColor(colorTop);
            g.fillRect(x, y, width, height);
        }
    }

    /**
     * Wraps text to a pixel width using the given font, passing the font to wrapLines through the
     * shared static.
     */
    public static String[] wrapText(String text, TextFont font, int bounds) {
        wrapFont = font;
        return wrapLines(text, bounds, 0, 0, true);
    }

    /**
     * Sizes and positions every item, then fixes the view height and content height. A first pass
     * uses all available height; if the content overflows, or hasCaption asks for it, a second
     * pass reserves the arrow strips and repeats the vertical layout. The do-while therefore runs
     * at most twice.
     */
    public final void layoutItems(boolean measureOnly) {
        int top;
        if (hasHeader) {
            top = headerHeight;
            if (headerBelow) {
                top += padding2;
            }
        } else {
            top = padding2;
        }
        contentY = top;
        int baseHeight = screenHeight - screenOffset;
        int bottomY = anchorY + this.height;
        // availHeight is bounded by the menu bottom less padding and by the usable screen height;
        // scrollHeight also removes both arrow strips.
        int availHeight = Math.min(bottomY - contentY - padding2, baseHeight - contentY);
        int scrollHeight = Math.min(bottomY - padding2 - downArrowSpace, baseHeight) - contentY - upArrowSpace;
        int hasOptions = 0;

        if (mode == 0 && (menuType == 15 || menuType == 24 || menuType == 23 || menuType == 22 || menuType == 21 || menuType == 20 || menuType == 19 || menuType == 18 || menuType == 17 || menuType == 16)) {
            OptionMenu menu = this;
            titleLines = new String[2];
            menu.titleLines[0] = "";
            menu.titleLines[1] = "";

            // Type 15 uses text 57, and types 16 to 24 use texts 66 down to 58, one lower per
            // type.
            switch (menu.menuType) {
                case 15:
                    menu.titleLines[0] = Assets.getText(57);
                    break;
                case 16:
                    menu.titleLines[0] = Assets.getText(66);
                    break;
                case 17:
                    menu.titleLines[0] = Assets.getText(65);
                    break;
                case 18:
                    menu.titleLines[0] = Assets.getText(64);
                    break;
                case 19:
                    menu.titleLines[0] = Assets.getText(63);
                    break;
                case 20:
                    menu.titleLines[0] = Assets.getText(62);
                    break;
                case 21:
                    menu.titleLines[0] = Assets.getText(61);
                    break;
                case 22:
                    menu.titleLines[0] = Assets.getText(60);
                    break;
                case 23:
                    menu.titleLines[0] = Assets.getText(59);
                    break;
                case 24:
                    menu.titleLines[0] = Assets.getText(58);
                    break;
                default:
                    menu.titleLines[0] = "";
                    break;
            }
        }

        if (mode == 0) {
            for (int slot = 0; slot < itemCount; slot++) {
                hasOptions |= (itemStates[slot] != 4 && itemStates[slot] != 5) ? 0 : 1;
            }
        }

        itemBounds = new int[itemCount << 2];
        itemIndents = new int[itemCount];
        itemTextWidths = new int[itemCount];
        if (mode == 1) {
            itemLineCounts = new int[itemCount];
        }

        if (hasOptions != 0) {
            optionWidths = new int[itemCount];
            optionLabelWidths = new int[itemCount];
        }

        if (mode == 0) {
            // Rows get 6 px of padding only when gradientTop holds the value style 1 sets;
            // otherwise a row is exactly the title font height.
            rowHeight = Math.max(0, titleFontHeight + 6);
            if (gradientTop != 16777215) {
                rowHeight = titleFontHeight;
            }
        }

        OptionMenu menu = this;
        for (int slot = 0; slot < menu.itemCount; slot++) {
            menu.itemIndents[slot] = 0;
            int rightW = 0;

            // A state-5 item reserves, on its right, the width of its widest option in the title
            // font plus 6 px, or 0 when it has no options.
            if (menu.itemStates[slot] == 5) {
                menu.optionLabelWidths[slot] = 0;
                int w = 0;
                if (menu.optionLabels[slot] != null) {
                    for (int li = 0; li < menu.optionLabels[slot].length; li++) {
                        String lbl = menu.optionLabels[slot][li];
                        if (lbl != null) {
                            w = Math.max(w, menu.titleTextFont.stringWidth(lbl));
                        }
                    }
                    w += 6;
                }

                menu.optionWidths[slot] = w;
                rightW = w;
            }

            if (menu.mode == 1) {
                menu.itemLineCounts[slot] = 0;
            }

            String[] wrapped = menu.itemOptions[slot];
            String caption = menu.itemLabels[slot];

            // Without a caption, the lines already in itemOptions are kept, which is how later
            // layouts work after the captions were nulled.
            if (caption != null) {
                int wrapWidth = menu.itemMaxWidth - 6 - rightW;
                wrapFont = menu.mode == 0 ? menu.titleTextFont : menu.selectedFont;
                wrapped = wrapLines(caption, wrapWidth, 0, 0, true);
            }

            int lines;
            if (wrapped != null) {
                int maxW = 0;
                for (int li = 0; li < wrapped.length; li++) {
                    String lineStr = wrapped[li];
                    int sw = menu.mode == 0 ? menu.titleTextFont.stringWidth(lineStr) : menu.selectedFont.stringWidth(lineStr);
                    maxW = Math.max(maxW, sw);
                }
                // The item width is the text width (capped to what remains beside the options)
                // plus 6 px, added to the option width. The height is one padded row in mode 0, or
                // one selected-font line plus 3 px per wrapped line in mode 1.
                int textW = Math.min(maxW, menu.itemMaxWidth - rightW - 6);
                menu.itemTextWidths[slot] = textW + 6;
                rightW += menu.itemTextWidths[slot];
                int textH = menu.mode == 0 ? menu.titleFontHeight + 6 : (menu.selectedFontHeight * wrapped.length) + (3 * wrapped.length);
                lines = Math.max(0, textH);

                if (!measureOnly) {
                    menu.itemLabels[slot] = null;
                }
                menu.itemOptions[slot] = wrapped;
            } else {
                lines = 0;
            }

            // On a real layout, option items take the full item width, so their option text sits
            // at the right edge.
            if (!measureOnly && ((menu.itemStates[slot] == 5) || (menu.itemStates[slot] == 4))) {
                rightW = menu.itemMaxWidth;
            }

            if (menu.mode == 0 && lines > 0) {
                lines = menu.rowHeight;
            }

            menu.itemBounds[(slot << 2) + 2] = rightW;
            menu.itemBounds[(slot << 2) + 3] = lines;
        }

        // With alignFlags bit 1 set, each item's x is half the space left beside it.
        for (int slot = 0; slot < itemCount; slot++) {
            if ((alignFlags & 1) != 0) {
                itemBounds[slot << 2] = (itemMaxWidth - itemBounds[(slot << 2) + 2]) >> 1;
            }
        }

        // second pass reserves room for the scroll arrows
        boolean withArrows = false;
        do {
            if (withArrows) {
                contentY = top + upArrowSpace;
                viewHeight = scrollHeight;
                if (menuType == 15 || menuType == 24 || menuType == 23 || menuType == 22 || menuType == 21 || menuType == 20 || menuType == 19 || menuType == 18 || menuType == 17 || menuType == 16) {
                    contentY += headerHeight;
                    viewHeight -= headerHeight;
                }
                // Type 28 pushes the view down three header heights in portrait; in landscape it
                // starts the view at mid-screen with one line less than the lower half.
                if (menuType == 28) {
                    if (game.height > game.width) {
                        contentY += 3 * headerHeight;
                        viewHeight -= 3 * headerHeight;
                    } else {
                        contentY = game.height / 2;
                        viewHeight = (game.height / 2) - (selectedFontHeight + 3);
                    }
                }
                arrowX = width >> 1;
                arrowUpY = contentY - upArrowSpace + (upArrowSpace >> 1);
                arrowDownY = contentY + viewHeight + (downArrowSpace >> 1);
            } else {
                viewHeight = availHeight;
            }

            // Mode 1 insets the view 3 px top and bottom, and a real layout trims it to whole
            // lines with half the remainder above. For example, a 100 px view with 13 px lines
            // gives 100 % 13 = 9, so contentY moves down 4 and the view becomes 91.
            if (mode == 1) {
                contentY += 3;
                viewHeight -= 6;
                if (!measureOnly) {
                    int lineStep = selectedFontHeight + 3;
                    contentY += (viewHeight % lineStep) >> 1;
                    viewHeight = (viewHeight / lineStep) * lineStep;
                }
            }

            if (mode == 1) {
                pageHeight = ((viewHeight / (selectedFontHeight + 3)) * (selectedFontHeight + 3));
            }

            int yCursor = 0;
            for (int slot = 0; slot < itemCount; slot++) {
                itemBounds[(slot << 2) + 1] = yCursor;
                yCursor += itemBounds[(slot << 2) + 3];
                // In mode 1 each item starts on a line boundary: the running bottom is rounded up
                // to a multiple of the line step, so 20 with 13 px lines becomes 26.
                if (mode == 1 && yCursor != 0) {
                    int lineStep = selectedFontHeight + 3;
                    yCursor = (1 + (yCursor - 1) / lineStep) * lineStep;
                }
            }

            // Type 28 measures only the current page's item at item 0's position; with no items,
            // contentHeight keeps its previous value.
            if (itemCount > 0) {
                if (menuType == 28) {
                    contentHeight = itemBounds[1] + itemBounds[(currentPage << 2) + 3];
                } else {
                    contentHeight = itemBounds[(itemCount - 1 << 2) + 1] + itemBounds[(itemCount - 1 << 2) + 3];
                }
            }

            if (withArrows) {
                withArrows = false;
            } else if (contentHeight > viewHeight) {
                withArrows = true;
            } else if (!measureOnly && hasCaption) {
                if (mode == 0 && rowHeight != 0 && scrollHeight / rowHeight >= 3) {
                    withArrows = true;
                } else if (mode == 1 && scrollHeight / (selectedFontHeight + 3) >= 3) {
                    withArrows = true;
                }
            }
        } while (withArrows);
    }

    /**
     * Counts down the scratch timer and advances the scratch frame every 2000 ms, wrapping to 0 at
     * frameCount. Adding the period keeps leftover time, though a single call advances by one
     * frame at most.
     */
    private void scrollStep(int deltaTime, int frameCount) {
        scrollTickAcc -= deltaTime;
        if (scrollTickAcc < 0) {
            scrollFrame++;
            if (scrollFrame >= frameCount) {
                scrollFrame = 0;
            }
            scrollTickAcc += 2000;
        }
    }

    /**
     * Draws a gradient in mode 1, or in mode 0 when gradientTop holds the style-1 value, unless
     * text-only mode is on; every other case gets the full-screen background.
     */
    private void paintHighlight(Graphics g, int x, int y, int width, int height) {
        if ((mode != 0 || gradientTop == 16777215) && !isTextOnly()) {
            fillGradient(g, x, y, width, height, gradientTop, gradientBottom, 4);
            return;
        }
        drawBackground(g);
    }

    private void paintItem(Graphics g, int slot, int x, int y, int w, int h) {
        if (mode == 1) {
            int prevX = g.getClipX();
            int prevY = g.getClipY();
            int prevW = g.getClipWidth();
            int prevH = g.getClipHeight();
            // Limits the clip to end at the next page start. cmp - y equals scrollOffset, so the
            // height left is the next page's offset minus the current scroll, which keeps the next
            // page's lines out.
            int cmp = y + scrollOffset;
            int nextY = contentHeight;
            if (visibleCursor < visibleIndices.length - 1) {
                nextY = visibleIndices[visibleCursor + 1];
            }
            int visibleH = Math.min(prevH, nextY - (cmp - y));
            g.setClip(prevX, prevY, prevW, visibleH);
        }

        int textWidth = itemTextWidths[slot];
        int indent = itemIndents[slot];

        if (mode == 1 && textWidth > 0) {
            indent = 0;
        }

        // The selection bar in mode 0 spans the whole screen width at the row's height.
        if (slot == selectedIndex && mode == 0) {
            g.setColor(selectColor);
            g.fillRect(0, y, game.width, h);
        }

        if (menuType == 28) {
            paintText(g, -3, x + indent, y, textWidth, h);
        } else {
            paintText(g, slot, x + indent, y, textWidth, h);
        }

        // The option text is left-aligned 3 px into the right-hand option column and centred
        // vertically on the title font height.
        if (itemStates[slot] == 5) {
            int optionX = x + w - optionWidths[slot] - optionLabelWidths[slot];
            int labelIndex = optionIndex[slot];

            String optionText;
            if (optionLabels[slot] != null && (optionText = optionLabels[slot][labelIndex]) != null) {
                int textX = optionX + optionLabelWidths[slot] + 3;
                int textY = y + ((h - titleFontHeight) >> 1);
                titleTextFont.drawString(g, optionText, textX, textY, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Draws one text block chosen by slot. -2 is the header, -1 the title, -4 resultText, -3 the
     * current page's item, and 0 or more an item's wrapped lines. Mode 1 items draw every line
     * that meets the clip; the other blocks draw one line centred in the given height.
     */
    private void paintText(Graphics g, int slot, int x, int y, int width, int height) {
        String[] lines;

        if (slot == -2) {
            lines = headerLines;
        } else if (slot == -1) {
            lines = titleLines;
        } else if (slot == -4) {
            lines = new String[]{resultText, ""};
        } else if (slot == -3) {
            lines = new String[]{"", ""};
            // the page view paints the current page's item
            slot = currentPage;
        } else {
            lines = itemOptions[slot];
        }

        if (lines != null) {
            int textX = x + 3;
            int textHeight;
            TextFont font;

            // Header, title and result text use the normal font; items use the title font in mode
            // 0 and the selected font in mode 1.
            if ((slot != -2) && (slot != -1) && (slot != -4)) {
                if (mode == 0) {
                    textHeight = this.titleFontHeight;
                    font = this.titleTextFont;
                    switch (menuType) {
                        // Entries whose menuStates value is -1 use labelFont; others get a
                        // "count/5" text drawn right of itemMaxWidth.
                        case 14: {
                            if (game.menuStates[slot] == -1) {
                                font = labelFont;
                                textHeight = labelFontHeight;
                                break;
                            }
                            int count = 0;
                            // Counts the values equal to 6 among this slot's five levels in
                            // values.
                            for (int i = slot * 10; i < slot * 10 + 5; i++) {
                                if (game.values[i] == 6) {
                                    count++;
                                }
                            }
                            String text = count + "/" + 5;
                            int offsetX = text.length() + font.charWidth('i');
                            font.drawString(g, text, itemMaxWidth + offsetX, y, Graphics.TOP | Graphics.LEFT);
                            break;
                        }
                        case 15:
                        case 16:
                        case 17:
                        case 18:
                        case 19:
                        case 20:
                        case 21:
                        case 22:
                        case 23:
                        case 24: {
                            // Entries above the current slot's menuStates value use labelFont and
                            // show no name; the rest draw their name right of itemMaxWidth.
                            if (game.menuStates[game.slot] < slot) {
                                font = labelFont;
                                textHeight = labelFontHeight;
                                break;
                            }
                            String name = itemTexts[slot];
                            int extraSpace = name.length() + font.charWidth('i');
                            font.drawString(g, name, itemMaxWidth + extraSpace, y, Graphics.TOP | Graphics.LEFT);
                            break;
                        }
                        default:
                            break;
                    }
                } else {
                    textHeight = selectedFontHeight;
                    font = selectedFont;
                }
            } else {
                textHeight = normalFontHeight;
                font = normalFont;
            }

            if (slot == selectedIndex) {
                g.setColor(0);
            } else if ((slot == -2) || (slot == -1) || (slot == -4)) {
                g.setColor(16776960);
            } else if (slot == -3) {
                g.setColor(0);
            } else if (itemEnabled[slot] == 0) {
                g.setColor(0);
            } else if (itemEnabled[slot] == 1) {
                g.setColor(8355711);
            }

            // Draws only the lines that meet the clip. For example, text at y 10, a clip starting
            // at 40 and 91 px tall, and 13 px lines give startLine 30 / 13 = 2, so the first line
            // starts at 36 and the height grows to 95, making 1 + 94 / 13 = 8 lines.
            if (slot != -4 && slot != -2 && mode == 1) {
                // draw only the lines that intersect the clip
                int lineStep = textHeight + 3;
                int renderY = y;
                int clipY = g.getClipY();
                int clipH = g.getClipHeight();
                int startLine = 0;
                if (renderY < clipY) {
                    startLine = (clipY - renderY) / lineStep;
                }
                clipH -= renderY + startLine * lineStep - clipY;
                int visibleLines = clipH == 0 ? 0 : 1 + (clipH - 1) / lineStep;
                int endLine = Math.min(startLine + visibleLines, itemOptions[slot].length);
                int indent = 0;
                int extraLines = 0;

                if (mode == 1) {
                    indent = itemIndents[slot];
                    extraLines = itemLineCounts[slot];
                }

                for (int lineIndex = startLine; lineIndex < endLine; lineIndex++) {
                    String line = itemOptions[slot][lineIndex];
                    int lineX = textX;
                    int lineY = renderY + lineStep * lineIndex;
                    // Lines before itemLineCounts take the item indent; otherwise, with centring
                    // on, a line is centred in the width and moved back 3 px to cancel the margin
                    // in textX.
                    if (lineIndex < extraLines) {
                        lineX += indent;
                    } else if ((alignFlags & 1) != 0) {
                        lineX += (width - font.stringWidth(line)) >> 1;
                        lineX -= 3;
                    }
                    font.drawString(g, line, lineX, lineY, Graphics.TOP | Graphics.LEFT);
                }
            } else {
                int drawX = textX;
                int drawY = y + ((height - textHeight) >> 1);
                // The title measures against the clip width less 3; when too wide, it is clipped
                // to that box and shifted by scrollPos, which runs negative while scrolling left.
                if (slot == -1) {
                    int textWidth = font.stringWidth(lines[0]);
                    if (game.menuStates[game.slot] < slot && (menuType == 15 || menuType == 24 || menuType == 23 || menuType == 22 || menuType == 21 || menuType == 20 || menuType == 19 || menuType == 18 || menuType == 17 || menuType == 16)) {
                        width = g.getClipWidth();
                        width -= 3;
                    }
                    if ((slot > -1) && (game.menuStates[slot] == -1) && (menuType == 14)) {
                        width = g.getClipWidth();
                        width -= 3;
                    }
                    if ((slot == -1) || (slot == -4)) {
                        width = g.getClipWidth();
                        width -= 3;
                    }

                    boolean fits = textWidth <= (width - 6);
                    int prevClipX = g.getClipX();
                    int prevClipY = g.getClipY();
                    int prevClipW = g.getClipWidth();
                    int prevClipH = g.getClipHeight();

                    if (!fits) {
                        int clipXMax = prevClipX + prevClipW;
                        int clipYMax = prevClipY + prevClipH;
                        int clipX = Math.max(prevClipX, drawX);
                        int clipY = Math.max(prevClipY, y);
                        int maxClampX = Math.max(clipX, Math.min(clipXMax, drawX + (width - 6)));
                        int maxClampY = Math.max(clipY, Math.min(clipYMax, y + height));
                        g.setClip(clipX, clipY, maxClampX - clipX, maxClampY - clipY);

                        if (slot == -2) {
                            drawX -= Math.min(textWidth - (headerTextWidth - 6), 0);
                        } else if (slot == selectedIndex) {
                            drawX -= Math.min(textWidth - (itemTextWidths[slot] - 6), 0);
                        } else if (slot == -1) {
                            drawX += scrollPos;
                        }
                    }

                    if (slot == -4) {
                        drawY = y - textHeight;
                        drawX = x;
                    }

                    font.drawString(g, lines[0], drawX, drawY, Graphics.TOP | Graphics.LEFT);
                    g.setClip(prevClipX, prevClipY, prevClipW, prevClipH);
                    return;
                }

                // Single-line blocks show the header's or the selected item's current cycled line;
                // any other item shows its first line.
                int selectedLine = 0;
                if (slot == -2) {
                    selectedLine = headerLine;
                } else if (slot == selectedIndex) {
                    selectedLine = itemLine;
                }
                font.drawString(g, lines[selectedLine], drawX, drawY, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Clears input and releases the cursor keys; the activate key is released only when the
     * selected item is not disabled. In mode 1, the first call after initItems also resets the
     * scroll to the first page. It restarts the line cycle timer but keeps the current line.
     */
    private void deselect() {
        Assets.resetInput();
        int enabledState = 0;

        if ((itemEnabled != null) && (selectedIndex < itemEnabled.length) && (selectedIndex != -1)) {
            enabledState = itemEnabled[selectedIndex];
        }
        if ((cursorPair[0] != -1) && (enabledState != 1)) {
            Assets.setKeyState(cursorPair[0], 0);
        }
        if (cursorPair[1] != -1) {
            Assets.setKeyState(cursorPair[1], 0);
        }

        if ((mode == 1) && needsReset) {
            scrollOffset = 0;
            visibleCursor = 0;
            needsReset = false;
        }

        itemLineTimer = 2000;
    }

    /**
     * Returns the first selectable slot after index, wrapping, or -1 if there is none. Each of the
     * itemCount slots is checked once, the start slot last, and -1 starts the search at slot 0.
     * For example, with 4 slots and slots 1 and 3 selectable, searching from 3 tests 0 and then
     * returns 1.
     */
    private int nextVisible(int index) {
        if (itemCount == 0) {
            return -1;
        }
        int attempts = itemCount;
        do {
            index = (index + 1) % itemCount;
            if (attempts-- <= 0) {
                return -1;
            }
        } while (!isSelectable(index));
        return index;
    }

    /**
     * Returns the first selectable slot before index, wrapping, or -1; index -1 is treated as 0,
     * so the search starts from the last slot.
     */
    private int prevVisible(int index) {
        if (itemCount == 0) {
            return -1;
        }
        if (index == -1) {
            index = 0;
        }
        int attempts = itemCount;
        do {
            index = (index + itemCount - 1) % itemCount;
            if (attempts-- <= 0) {
                return -1;
            }
        } while (!isSelectable(index));
        return index;
    }

    private boolean isSelectable(int index) {
        return ((itemStates[index] == 0) || (itemStates[index] == 3) || (itemStates[index] == 4) || (itemStates[index] == 5) || (itemStates[index] == 7));
    }

    /**
     * Greedy word wrap by character widths into lines no wider than maxWidth, less 2 px when the
     * font has padding. The text is first split at the two-character sequence backslash-n. Each
     * line breaks after its last space (the space is dropped), else after the last '.' or '/',
     * else at the first overflowing character. Empty text gives one empty line. For example, 6 px
     * characters with a 30 px limit turn "ab cd ef" into "ab cd" and "ef".
     */
    private static String[] wrapLines(String text, int maxWidth, int lineH, int lineV, boolean p4) {
        char[] breakFirst = new char[]{'.', '/'};

        TextFont font = wrapFont;
        int spacePadding = font.hasPadding ? 2 : 0;
        int boundary = maxWidth - spacePadding;

        int startAt = 0;
        int stopAt = 0;
        int length = text.length();
        Vector out = new Vector();
        if (text.length() == 0) {
            out.addElement(text);
        }
        while (stopAt < length) {
            // a literal backslash followed by 'n' marks a forced line break
            stopAt = text.indexOf("\\n", startAt);
            if (stopAt == -1) {
                stopAt = length;
            }
            boolean exact = false;
            while (!exact) {
                int i = startAt;
                int runningWidth = 0;
                int lastBreak = -1;
                // Leaves i one past the character that pushed the width over the boundary, and
                // lastBreak just past the last space seen.
                while (runningWidth <= boundary && i < stopAt) {
                    char c = text.charAt(i);
                    runningWidth += wrapFont.charWidth(c);
                    i++;
                    if (c == ' ') {
                        lastBreak = i;
                    }
                }
                if (i == stopAt && runningWidth <= boundary) {
                    exact = true;
                } else if (lastBreak != -1) {
                    i = lastBreak - 1;
                } else {
                    i--;
                    boolean breakSet = false;
                    for (int k = i; k > startAt && !breakSet; k--) {
                        char c = text.charAt(k);
                        int br = breakFirst.length;
                        while (--br >= 0 && !breakSet) {
                            if (c == breakFirst[br]) {
                                i = k + 1;
                                breakSet = true;
                            }
                        }
                    }
                }
                out.addElement(text.substring(startAt, i));
                // After a segment that fits, the two marker characters are skipped; after a space
                // break, the space is skipped.
                if (exact && i < length) {
                    i += 2;
                } else if (lastBreak != -1) {
                    i++;
                }
                startAt = i;
            }
        }
        String[] result = new String[out.size()];
        for (int j = 0; j < result.length; j++) {
            result[j] = (String) out.elementAt(j);
        }
        wrapFont = null;
        return result;
    }
}
