/*
 * Draws one framed panel onto an MIDP Graphics context, either a list menu (mode 0) or a character
 * sheet (modes 1 and 2). The frame is built from one border sprite sheet: each piece sets a clip
 * window and then draws the whole sheet at an offset, so the wanted part of the sheet lands in the
 * window. Row colours in the menu depend on the acting battle unit and on static flags in
 * BattleScreen. In mode 2, render first rewrites the items array from the unit's stats, skills and
 * action names, then draws it. The caller sets selected, hidden, highlighted and spellMode before
 * each call; render updates spellDetail, running and frames itself.
 */
import javax.microedition.lcdui.Graphics;

public final class MenuPanel {
    /**
     * Position and size in pixels, except y, which holds eight times the drawn top edge: render
     * always draws at y >> 3, so y = 320 puts the panel's top at 40.
     */
    public int x, y, width, height;
    /**
     * Index of the highlighted row; values of 100 or more draw no selection bar or marker, and
     * mode 2 also uses it to choose which cost, spell or attribute text to build.
     */
    public int selected;
    public int restY;
    /**
     * Row texts. Mode 0 skips null entries. Mode 2 overwrites many entries in place, so the array
     * must be long enough for the page built (the stats page writes up to index 15).
     */
    public String[] items;
    /**
     * Layout 1 turns mode 0 into a borderless 222 by 222 panel whose unselected rows use the small
     * font at a 10 pixel pitch; any other value gets the framed menu.
     */
    public int layout;
    /**
     * When set, mode 2 builds the summary page instead of the stats page, and status icons and the
     * stats marker are not drawn.
     */
    public boolean hidden = false;
    /**
     * When set, modes 1 and 2 skip the fill, frame, icons and full text pass. They only repaint
     * the selected row and its neighbours over the existing picture and grey out the old marker
     * squares.
     */
    public boolean highlighted = false;
    /**
     * Selects the detail page in mode 2: spell descriptions while BattleScreen.skillMode is on,
     * attribute descriptions otherwise; it also hides status icons and the stats marker.
     */
    public boolean spellMode = false;
    /**
     * Cleared at the end of every render call, including the early return in the highlighted
     * branch.
     */
    public boolean running = false;
    /**
     * Set by some detail pages in mode 2 and cleared by the stats and summary pages. While it or
     * spellMode is set, the selected row in mode 2 draws in plain white instead of the highlight
     * colour.
     */
    public boolean spellDetail = false;
    public boolean flag = false;
    /**
     * Counts render calls; each exit from render adds one.
     */
    public int frames = 0;

    /**
     * Stores the arguments as given; items keeps the caller's array reference, so mode 2's
     * rewrites change that same array.
     */
    public MenuPanel(int x, int y, int width, int height, int selectedItem, int restY, String[] items, int layout) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.selected = selectedItem;
        this.items = items;
        this.layout = layout;
        this.restY = restY;
    }

    /**
     * Draws mode 0 (menu) or modes 1 and 2 (sheet); any other mode draws nothing but still updates
     * running and frames. unit may be null in mode 0, which selects the out-of-battle row rules;
     * modes 1 and 2 read its fields.
     */
    public final void render(int mode, Unit unit, Graphics g) {
        if (mode == 0) {
            // Every row and bar position below is measured from this drawn top, y divided by 8.
            int yTile = y >> 3;
            g.setClip(x, yTile, width, height);

            // Frame pieces start one pixel up and left of the panel so the border overlaps its
            // edge.
            int xInner = x - 1;
            int yInner = yTile - 1;

            // background fill
            g.setColor(85, 85, 85);
            // Layout 1 replaces both the clip and the fill with a fixed 222 square, ignoring width
            // and height, and draws no border.
            if (layout == 1) {
                g.setClip(x, yTile, 222, 222);
                g.fillRect(xInner, yInner, 222, 222);
            } else {
                g.fillRect(xInner, yInner, width, height);
            }

            // The border sheet holds a 32 by 32 frame. Anchor 20 is Graphics.TOP | Graphics.LEFT,
            // so the sheet's top-left corner sits at the draw point and the clip cuts out the
            // piece.
            if (layout != 1) {
                //TOP EDGE
                g.setClip(xInner + 8, yInner, 16, 6);
                g.drawImage(GameData.borderImage, xInner, yInner, 20);
                // Each top piece keeps sheet columns 8 to 23 of rows 0 to 5, e.g. clip at xInner +
                // 24 with the sheet at xInner + 16. The fourth piece starts only 3 pixels after
                // the third, so the run always ends at xInner + 58, whatever the width.
                g.setClip(xInner + 8 + 16, yInner, 16, 6);
                g.drawImage(GameData.borderImage, xInner + 16, yInner, 20);
                g.setClip(xInner + 8 + 32, yInner, 16, 6);
                g.drawImage(GameData.borderImage, xInner + 32, yInner, 20);
                g.setClip(xInner + 8 + 32 + 3, yInner, 16, 6);
                g.drawImage(GameData.borderImage, xInner + 32 + 3, yInner, 20);

                // Panels shorter than 60 pull the third side segment up one pixel; height 50 gives
                // offset -1.
                int offset = height < 60 ? -1 : 0;

                //LEFT EDGE
                g.setClip(xInner, yInner + 8, 6, 16);
                // Side pieces keep sheet columns 0 to 5 of rows 8 to 23; the three segments cover
                // from yInner + 8 to about yInner + 55.
                g.drawImage(GameData.borderImage, xInner, yInner, 20);
                g.setClip(xInner, yInner + 8 + 16, 6, 16);
                g.drawImage(GameData.borderImage, xInner, yInner + 16, 20);
                g.setClip(xInner, yInner + 8 + 32 + offset, 6, 16);
                g.drawImage(GameData.borderImage, xInner, yInner + 32 + offset, 20);
                // extra segment for tall panels
                if (height > 60) {
                    g.setClip(xInner, yInner + 8 + 48 - 2, 6, 16);
                    // When height exceeds 60, a fourth segment from yInner + 54 fills the side
                    // down to yInner + 70; at height exactly 60 it is not drawn.
                    g.drawImage(GameData.borderImage, xInner, yInner + 48 - 2, 20);
                }
                //RIGHT EDGE
                g.setClip(xInner + width - 2, yInner + 8, 6, 16);
                // The right wall reuses the left wall's strip of the sheet, placed at xInner +
                // width - 2.
                g.drawImage(GameData.borderImage, xInner + width - 2, yInner, 20);
                g.setClip(xInner + width - 2, yInner + 8 + 16, 6, 16);
                g.drawImage(GameData.borderImage, xInner + width - 2, yInner + 16, 20);
                g.setClip(xInner + width - 2, yInner + 8 + 32 + offset, 6, 16);
                g.drawImage(GameData.borderImage, xInner + width - 2, yInner + 32 + offset, 20);
                // extra segment for tall panels
                if (height > 60) {
                    g.setClip(xInner + width - 2, yInner + 8 + 48 - 2, 6, 16);
                    g.drawImage(GameData.borderImage, xInner + width - 2, yInner + 48 - 2, 20);
                }
                //BOTTOM border
                int extra = height < 60 ? 4 : 0;

                g.setClip(xInner + 8, yInner + height - 6 + extra, 16, 6);
                // Bottom pieces reuse sheet rows 0 to 5 like the top, in the same x steps.
                g.drawImage(GameData.borderImage, xInner, yInner + height - 6 + extra, 20);
                g.setClip(xInner + 8 + 16, yInner + height - 6 + extra, 16, 6);
                g.drawImage(GameData.borderImage, xInner + 16, yInner + height - 6 + extra, 20);
                g.setClip(xInner + 8 + 32, yInner + height - 6 + extra, 16, 6);
                g.drawImage(GameData.borderImage, xInner + 32, yInner + height - 6 + extra, 20);
                g.setClip(xInner + 8 + 32 + 3, yInner + height - 6 + extra, 16, 6);
                g.drawImage(GameData.borderImage, xInner + 32 + 3, yInner + height - 6 + extra, 20);

                //CORNERS
                int extra2 = height > 60 ? 0 : 4;
                //top left
                g.setClip(xInner, yInner, 8, 8);
                // Corners take the 8 by 8 squares at the sheet's four corners. extra2 moves the
                // bottom corners down 4 for heights up to and including 60, so at height 60 the
                // corners move while the bottom strip (keyed on height < 60) does not.
                g.drawImage(GameData.borderImage, xInner, yInner, 20);
                //bottom left
                g.setClip(xInner, yInner + height - 8 + extra2, 8, 8);
                // The sheet is drawn 32 above the corner's own bottom offset, so its rows 24 to 31
                // fall in the 8 pixel clip.
                g.drawImage(GameData.borderImage, xInner, yInner + height - 32 + extra2, 20);
                //top right
                g.setClip(xInner + 4 + width - 8, yInner, 8, 8);
                // Right corners are clipped at xInner + width - 4 with the sheet drawn 24 pixels
                // further left, keeping sheet columns 24 to 31.
                g.drawImage(GameData.borderImage, xInner + 4 + width - 32, yInner, 20);
                //bottom right
                g.setClip(xInner + 4 + width - 8, yInner + height - 8 + extra2, 8, 8);
                g.drawImage(GameData.borderImage, xInner + 4 + width - 32, yInner + height - 32 + extra2, 20);
            }

            // The border steps left the clip on the last corner; this resets it to the panel
            // before the bar and text.
            g.setClip(x, yTile, width, height);
            // selection bar
            g.setColor(0x80, 0, 0);
            if (this.selected < 100) {
                // The bar starts one pixel below its row's text top, at an 8 pixel pitch: selected
                // 2 gives a 9 pixel bar from yTile + 22 under text drawn at yTile + 21.
                g.fillRect(x + 6, yTile + 4 + this.selected * 8 + 2, width - 10, 9);
            }

            // A null entry is skipped rather than drawn. The only exception is the Music row,
            // which is built from GameData.musicEnabled.
            for (int row = 0; row < this.items.length; ++row) {
                // Each branch either skips the row or picks font, text, position and colour.
                // -0x1031AE marks the selected row, -1 other rows, and -0x1000000 the rows flagged
                // by unit.turnDone or unit.blocked.
                BitmapFont font;
                String text;
                int textX;
                int textY;
                int color;
                if (this.selected == row) {
                    if (unit != null) {
                        // With the battle submenu open, row 0 takes the -0x1000000 colour once
                        // turnDone or blocked is set, and rows 1 and 2 take it when blocked is
                        // set; that colour wins over the selection colour.
                        if (BattleScreen.instance.subMenuOpen && (row == 0 && unit.turnDone || row == 0 && unit.blocked)) {
                            if (this.items[row] == null) {
                                continue;
                            }
                            font = GameData.tinyFont;
                            text = this.items[row];
                            textX = x + 6;
                            textY = yTile + 5 + 8 * row;
                            // Rows sit at an 8 pixel pitch, so row 3's text top is yTile + 29.
                            color = -0x1000000;
                        } else if (BattleScreen.instance.subMenuOpen && unit.blocked && (row == 1 || row == 2)) {
                            if (this.items[row] == null) {
                                continue;
                            }
                            font = GameData.tinyFont;
                            text = this.items[row];
                            textX = x + 6;
                            textY = yTile + 5 + 8 * row;
                            color = -0x1000000;
                        } else if (!BattleScreen.instance.subMenuOpen && row == 3) {
                            font = GameData.tinyFont;
                            text = new StringBuffer("Music ").append(GameData.musicEnabled ? "(X)" : "( )").toString();
                            textX = x + 6;
                            textY = yTile + 5 + 8 * row;
                            color = -0x1031AE;
                        } else {
                            if (this.items[row] == null) {
                                continue;
                            }
                            font = GameData.tinyFont;
                            text = this.items[row];
                            textX = x + 6;
                            textY = yTile + 5 + 8 * row;
                            color = -0x1031AE;
                        }
                    } else {
                        // Without a unit the null check runs first, so the row 4 Music toggle
                        // appears only when items[4] is non-null; in layout 1 row 4 shows items[4]
                        // itself.
                        if (this.items[row] == null) {
                            continue;
                        }

                        if (row == 4 && layout != 1) {
                            font = GameData.tinyFont;
                            text = new StringBuffer("Music ").append(GameData.musicEnabled ? "(X)" : "( )").toString();
                        } else {
                            font = GameData.tinyFont;
                            text = this.items[row];
                        }
                        textX = x + 6;
                        textY = yTile + 5 + 8 * row;
                        color = -0x1031AE;
                    }
                } else if (unit != null) {
                    // Unselected rows follow the same rules as selected ones, but rows the unit
                    // may use draw in -1 instead of the highlight colour.
                    if (BattleScreen.instance.subMenuOpen && (row == 0 && unit.turnDone || row == 0 && unit.blocked)) {
                        if (this.items[row] == null) {
                            continue;
                        }
                        font = GameData.tinyFont;
                        text = this.items[row];
                        color = -0x1000000;
                    } else if (BattleScreen.instance.subMenuOpen && unit.blocked && (row == 1 || row == 2)) {
                        if (this.items[row] == null) {
                            continue;
                        }
                        font = GameData.tinyFont;
                        text = this.items[row];
                        color = -0x1000000;
                    } else {
                        if (!BattleScreen.instance.subMenuOpen && row == 3) {
                            font = GameData.tinyFont;
                            text = new StringBuffer("Music ").append(GameData.musicEnabled ? "(X)" : "( )").toString();
                        } else {
                            if (this.items[row] == null) {
                                continue;
                            }
                            font = GameData.tinyFont;
                            text = this.items[row];
                        }
                        color = -1;
                    }
                    textX = x + 6;
                    textY = yTile + 5 + 8 * row;
                } else {
                    if (this.items[row] == null) {
                        continue;
                    }

                    if (row == 4 && layout != 1) {
                        font = GameData.tinyFont;
                        text = new StringBuffer("Music ").append(GameData.musicEnabled ? "(X)" : "( )").toString();
                        textY = yTile + 5 + 8 * row;
                    } else if (layout == 1) {
                        font = GameData.smallFont;
                        text = this.items[row];
                        textY = yTile + 5 + 10 * row;
                    } else {
                        font = GameData.tinyFont;
                        text = this.items[row];
                        textY = yTile + 5 + 8 * row;
                    }
                    textX = x + 6;
                    color = -1;
                }
                // Skipped rows never reach this draw, so font and text are always set by one of
                // the branches.
                font.draw(text, textX, textY, color, g);
            }
        } else if (mode == 1 || mode == 2) {
            int yTile = y >> 3;
            // A highlighted panel keeps what is already drawn and skips the fill, frame and icons.
            if (!this.highlighted) {
                g.setClip(x, yTile, width, height);
                g.setColor(85, 85, 85);
                g.fillRect(x, yTile, width, height);

                // The sheet frame sits two pixels up and left of the panel.
                int xInner = x - 2;
                int yInner = yTile - 2;

                //CORNERS
                //top left
                g.setClip(xInner, yInner, 8, 8);
                g.drawImage(GameData.borderImage, xInner, yInner, 20);
                //bottom left
                g.setClip(xInner, yInner + height - 8 + 4 + 1, 8, 8);
                // The bottom corners here, and the bottom wall below, sit 5 pixels lower than
                // height alone would place them (the + 4 + 1).
                g.drawImage(GameData.borderImage, xInner, yInner + height - 32 + 4 + 1, 20);
                //top right
                g.setClip(xInner + 4 + width - 8, yInner, 8, 8);
                g.drawImage(GameData.borderImage, xInner + 4 + width - 32, yInner, 20);
                //bottom right
                g.setClip(xInner + 4 + width - 8, yInner + height - 8 + 4 + 1, 8, 8);
                g.drawImage(GameData.borderImage, xInner + 4 + width - 32, yInner + height - 32 + 4 + 1, 20);
                //EDGES
                for (int j = 0; j < 7; ++j) {
                    //left vertical wall
                    g.setClip(xInner, yInner + 8 + j * 16, 6, 16);
                    // Seven fixed 16 pixel steps lay the side walls from yInner + 8 to yInner +
                    // 120, and the top wall, bottom wall and divider from xInner + 8 to xInner +
                    // 120. The j == 6 pieces add the last 5 rows and 4 columns. Only the right
                    // wall's x and the bottom wall's y follow the panel size.
                    g.drawImage(GameData.borderImage, xInner, yInner + j * 16, 20);
                    //right vertical wall
                    g.setClip(xInner + width - 2, yInner + 8 + j * 16, 6, 16);
                    g.drawImage(GameData.borderImage, xInner + width - 2, yInner + j * 16, 20);
                    //horizontal divider
                    g.setClip(xInner + 8 + j * 16, yInner + 41, 16, 6);
                    // The divider reuses the top wall's strip of the sheet at a fixed yInner + 41.
                    g.drawImage(GameData.borderImage, xInner + j * 16, yInner + 41, 20);
                    if (j == 2) {
                        //left divider joint
                        g.setClip(xInner, yInner + 8 + j * 16 - 4, 8, 16);
                        // At j == 2 the joint pieces start at yInner + 36. They keep sheet rows 8
                        // to 23, with columns 8 to 15 on the left and 16 to 23 on the right
                        // (clipped at xInner + width - 4).
                        g.drawImage(GameData.borderImage, xInner - 8, yInner + j * 16 - 4, 20);
                        //right divider joint
                        g.setClip(xInner + width - 2 - 2, yInner + 8 + j * 16 - 4, 8, 16);
                        g.drawImage(GameData.borderImage, xInner + width - 2 - 16 - 2, yInner + j * 16 - 4, 20);
                    }
                    if (j == 6) {
                        //remaining pieces of the divider and side walls
                        g.setClip(xInner + 8 + (j + 1) * 16, yInner + 41, 4, 6);
                        g.drawImage(GameData.borderImage, xInner + (j + 1) * 16, yInner + 41, 20);
                        g.setClip(xInner, yInner + 8 + (j + 1) * 16, 6, 5);
                        g.drawImage(GameData.borderImage, xInner, yInner + (j + 1) * 16, 20);
                        g.setClip(xInner + width - 2, yInner + 8 + (j + 1) * 16, 6, 5);
                        g.drawImage(GameData.borderImage, xInner + width - 2, yInner + (j + 1) * 16, 20);
                    }
                    //top horizontal wall
                    g.setClip(xInner + 8 + j * 16, yInner, 16, 6);
                    g.drawImage(GameData.borderImage, xInner + j * 16, yInner, 20);
                    //bottom horizontal wall
                    g.setClip(xInner + 8 + j * 16, yInner + height - 6 + 4 + 1, 16, 6);
                    g.drawImage(GameData.borderImage, xInner + j * 16, yInner + height - 6 + 4 + 1, 20);
                    if (j == 6) {
                        //end of top border
                        g.setClip(xInner + 8 + (j + 1) * 16, yInner, 4, 6);
                        g.drawImage(GameData.borderImage, xInner + (j + 1) * 16, yInner, 20);
                        //end of bottom border
                        g.setClip(xInner + 8 + (j + 1) * 16, yInner + height - 6 + 4 + 1, 4, 6);
                        g.drawImage(GameData.borderImage, xInner + (j + 1) * 16, yInner + height - 6 + 4 + 1, 20);
                    }
                }

                // Status icons are only shown on the plain sheet view. They are not shown in the
                // skill list, in spell detail, while hidden, or while level-up pages show.
                if ((!BattleScreen.skillMode || this.spellMode) && !this.hidden && !this.spellMode && !BattleScreen.levelUpShown) {
                    // The condition above reduces to !skillMode && !spellMode && !hidden &&
                    // !levelUpShown. Each effect whose code is 31, 32, 2 or 20 draws a 20 by 20
                    // icon from BattleScreen's effects image near (xInner + 105, yInner + 50).
                    // Other codes draw nothing, and repeated codes redraw the same spot.
                    for (int i = 0; i < unit.effects.length; ++i) {
                        int iconX = xInner;
                        int iconY = yInner;

                        iconX += 105;
                        iconY += 50;

                        // Code 31 keeps the sheet square at (40, 140), drawn from yInner + 48.
                        // Code 32 keeps the square at (40, 160), drawn 28 pixels lower at yInner +
                        // 76.
                        if (unit.effects[i][0] == 31) {
                            iconY -= 2;
                            g.setClip(iconX, iconY, 20, 20);
                            g.drawImage(BattleScreen.instance.effectsImage, iconX - 40, iconY - 140, 20);
                        } else if (unit.effects[i][0] == 32) {
                            iconY += 26;
                            g.setClip(iconX, iconY, 20, 20);
                            g.drawImage(BattleScreen.instance.effectsImage, iconX - 40, iconY - 160, 20);
                        } else if (unit.effects[i][0] == 2 || unit.effects[i][0] == 20) {
                            // Codes 2 and 20 share the sheet square at (0, 140), drawn 20 pixels
                            // left of the other two icons.
                            iconX -= 20;
                            iconY -= 2;
                            g.setClip(iconX, iconY, 20, 20);
                            g.drawImage(BattleScreen.instance.effectsImage, iconX, iconY - 140, 20);
                        }
                    }
                }

                // Reset the clip to the panel before the marker and text are drawn.
                g.setClip(x, yTile, width, height);
            }

            // Mode 2 refills rows 0 and 1 every time, then builds one of four pages, chosen by
            // skillMode, spellMode and hidden in the order of the branches below.
            if (mode == 2) {
                this.items[0] = "       " + GameData.heroLabels[unit.unitType] + unit.level + " ";
                this.items[1] = "       HP:" + unit.hp + "/" + unit.maxHp;
                if (BattleScreen.skillMode && !this.spellMode) {
                    // Energy of 1000 or more drops one space after the colon, so the row keeps its
                    // length: 999 gives "Mana: 999/..." and 1000 gives "Mana:1000/...".
                    this.items[1] = (unit.energy < 1000 ? "       Mana: " : "       Mana:") + unit.energy + "/" + unit.maxEnergy;
                    // Row 2 shows the cost of the selected action. Rows 4 and 5 cost 0, row 8 for
                    // unit type 1 costs 10% HP, rows 6 to 9 read skills[selected - 6][2] (row 7
                    // reads skills[1][2]), and row 11 blanks it. Any other selection leaves row 2
                    // as it was.
                    if (this.selected == 4 || this.selected == 5) {
                        this.items[2] = "       Cost: 0";
                    } else if (this.selected == 8 && unit.unitType == 1) {
                        this.items[2] = "       Cost: 10% HP";
                    } else if (this.selected >= 6 && this.selected <= 9) {
                        this.items[2] = "       Cost: " + unit.skills[this.selected - 6][2];
                    } else if (this.selected == 11) {
                        this.items[2] = "  ";
                    }

                    // Rows 4 to 10 list actionNames[0] to [6] with the "?-" prefix; slots 2 to 6
                    // whose name is the single-space string become a plain space row.
                    this.items[4] = "?-" + unit.actionNames[0];
                    this.items[5] = "?-" + unit.actionNames[1];
                    for (int slot = 2; slot < 7; ++slot) {
                        if (unit.actionNames[slot] != " ") {
                            this.items[slot + 4] = "?-" + unit.actionNames[slot];
                        } else {
                            this.items[slot + 4] = " ";
                        }
                    }

                    // Row 11 shows unit.messages[13]. The text pass also draws row 13's Back label
                    // at row 11's position.
                    this.items[11] = "" + unit.messages[13];
                    this.items[12] = "";
                    this.items[13] = "                (Back)";
                    // selectedAction names a list row and must be at least 4, since actionNames is
                    // read at selectedAction - 4. The row then gets the "?x" prefix instead of "?-".
                    this.items[unit.selectedAction] = "";
                    this.items[unit.selectedAction] = "?x" + unit.actionNames[unit.selectedAction - 4];
                } else if (!this.hidden && !this.spellMode) {
                    this.items[2] = "       MANA:" + unit.energy + "/" + unit.maxEnergy;
                    this.items[3] = " ";
                    this.items[4] = "STATS:";
                    for (int stat = 5; stat < 10; ++stat) {
                        // Stat rows start with "?+" while points are unspent and "?" otherwise,
                        // then the bracketed value: attack 12 with 3 saved points gives "?+[12]
                        // Strength".
                        if (unit.savedPoints > 0) {
                            this.items[stat] = "?+";
                        } else {
                            this.items[stat] = "?";
                        }
                    }

                    this.items[5] = this.items[5] + "[" + unit.attack + "] Strength";
                    this.items[6] = this.items[6] + "[" + unit.intelligence + "] Intelligence";
                    this.items[7] = this.items[7] + "[" + unit.vitality + "] Vitality";
                    this.items[8] = this.items[8] + "[" + unit.endurance + "] Energy";
                    this.items[9] = this.items[9] + "[" + unit.regen + "] Regeneration ";
                    this.items[10] = "Points";
                    this.items[11] = "available:" + unit.savedPoints;
                    this.items[12] = "                (Back)";
                    this.items[13] = "                (More)";
                    this.items[14] = " ";
                    this.items[15] = " ";
                    this.spellDetail = false;
                } else if (this.spellMode) {
                    if (BattleScreen.skillMode) {
                        // Rows 4 and 5 are the shared Attack and Defend actions; rows 6 to 9
                        // describe skills 0 to 3 of the hero type.
                        if (this.selected == 4) {
                            this.items[2] = "       Attack";
                            this.items[4] = "Cost: 0 mana";
                            this.items[5] = "Effect: deals direct";
                            this.items[6] = "damage based on the";
                            this.items[7] = "character's strength";
                            this.items[8] = "atribute.";
                            this.items[9] = " ";
                        } else if (this.selected == 5) {
                            this.items[2] = "       Defend";
                            this.items[4] = "Cost: 0 mana";
                            this.items[5] = "Effect: The selected";
                            this.items[6] = "character will";
                            this.items[7] = "resist 50% of any";
                            this.items[8] = "damage recieved";
                            this.items[9] = "during combat.";
                        } else {
                            // The hero type comes from the player unit at
                            // BattleScreen.selectedUnit, while the cost and effect numbers are
                            // read from the unit passed in.
                            int heroType = BattleScreen.instance.playerUnits[BattleScreen.selectedUnit].unitType;
                            if (heroType == 0) {
                                if (this.selected == 6) {
                                    this.items[2] = "       Divine Light";
                                    this.items[4] = "Cost: " + unit.skills[0][2] + "mana";
                                    this.items[5] = "Effect: +/-" + unit.skills[0][4] + "HP";
                                    this.items[6] = "Heals a friendly";
                                    this.items[7] = "target, or inflicts";
                                    this.items[8] = "damage on an enemy.";
                                    this.items[9] = "";
                                    // Only this spell page sets spellDetail; the other spell pages
                                    // keep its previous value.
                                    this.spellDetail = true;
                                } else if (this.selected == 7) {
                                    this.items[2] = "       Concentration";
                                    this.items[4] = "Cost: " + unit.skills[1][2] + " mana";
                                    this.items[5] = "Effect: Raises the";
                                    this.items[6] = "target's intelligence";
                                    this.items[7] = "by " + BattleScreen.abs(unit.skills[1][4]) + ".";
                                    this.items[8] = " ";
                                    this.items[9] = "Duration: " + unit.skills[1][5] + " turns";
                                } else if (this.selected == 8) {
                                    this.items[2] = "       Divine Str.";
                                    this.items[4] = "Cost: " + unit.skills[2][2] + " mana";
                                    this.items[5] = "Effect: Raises the";
                                    this.items[6] = "target's strength ";
                                    this.items[7] = "by " + unit.skills[2][4] + ".";
                                    this.items[8] = " ";
                                    this.items[9] = "Duration: " + unit.skills[2][5] + " turns";
                                } else if (this.selected == 9) {
                                    this.items[2] = "       Restoration";
                                    this.items[4] = "Cost: " + unit.skills[3][2] + " mana";
                                    this.items[5] = "Effect: restores " + unit.skills[3][5] + "%";
                                    this.items[6] = "of the target's mana";
                                    this.items[7] = "per turn.";
                                    this.items[8] = " ";
                                    this.items[9] = "Duration: " + unit.skills[3][6] + " turns";
                                    this.items[10] = " ";
                                }
                            } else if (heroType == 1) {
                                if (this.selected == 6) {
                                    this.items[2] = "       Fireball";
                                    this.items[4] = "Cost: " + unit.skills[0][2] + " mana";
                                    this.items[5] = "Effect: Deals " + unit.skills[0][4];
                                    this.items[6] = "to " + unit.skills[0][5] + " damage";
                                    this.items[7] = "to the enemy target.";
                                    this.items[8] = "";
                                    this.items[9] = "";
                                } else if (this.selected == 7) {
                                    this.items[2] = "       Freeze";
                                    this.items[4] = "Cost: " + unit.skills[1][2] + " mana";
                                    this.items[5] = "Effect: Freezes the";
                                    this.items[6] = "enemy, rendering him";
                                    this.items[7] = "unable to attack,";
                                    // Integer division of the cost: a cost of 15 lists 7 damage.
                                    this.items[8] = "and deals " + unit.skills[1][2] / 2 + " damage.";
                                    this.items[9] = "Duration: " + unit.skills[1][4] + " turnos";
                                } else if (this.selected == 8) {
                                    this.items[2] = "       Sacrifice";
                                    this.items[4] = "Cost: 10% HP";
                                    this.items[5] = "Effect: Restores 10%";
                                    this.items[6] = "of the total mana in";
                                    this.items[7] = "exchange of 10% of";
                                    this.items[8] = "the total health";
                                    this.items[9] = "points.";
                                } else if (this.selected == 9) {
                                    this.items[2] = "       Explosions";
                                    this.items[4] = "Cost: " + unit.skills[3][2] + "mana";
                                    this.items[5] = "Effect: Explodes the";
                                    this.items[6] = "area around the";
                                    this.items[7] = "mage, causing " + unit.skills[3][4] + "-" + unit.skills[3][5];
                                    this.items[8] = "damage to the";
                                    this.items[9] = "enemies in range.";
                                }
                            } else if (heroType == 2) {
                                if (this.selected == 6) {
                                    this.items[2] = "       Dilacerate";
                                    this.items[4] = "Cost: " + unit.skills[0][2] + " mana";
                                    this.items[5] = "Effect: Deals normal";
                                    this.items[6] = "attack damage, plus";
                                    this.items[7] = unit.skills[0][4] + "% additional";
                                    this.items[8] = "damage per turn.";
                                    this.items[9] = "Duration: " + unit.skills[0][5] + " turns.";
                                } else if (this.selected == 7) {
                                    this.items[2] = "       Daze";
                                    this.items[4] = "Cost: " + unit.skills[1][2] + " mana";
                                    this.items[5] = "Effect: The enemy";
                                    this.items[6] = "will deal " + unit.skills[1][4] + "% less";
                                    this.items[7] = "damage than usual.";
                                    this.items[8] = "";
                                    this.items[9] = "Duration: " + unit.skills[1][5] + " turns";
                                } else if (this.selected == 8) {
                                    this.items[2] = "       Battle Cry";
                                    this.items[4] = "Cost: " + unit.skills[2][2] + " mana";
                                    this.items[5] = "Effect: Increases by";
                                    this.items[6] = unit.skills[2][4] + "% the damage taken";
                                    this.items[7] = "by the enemy.";
                                    this.items[8] = " ";
                                    this.items[9] = "Duration: " + unit.skills[2][5] + " turns";
                                } else if (this.selected == 9) {
                                    this.items[2] = "       Taunt";
                                    this.items[4] = "Cost: " + unit.skills[3][2] + " mana";
                                    this.items[5] = "Effect: Forces the";
                                    this.items[6] = "enemy to attack";
                                    this.items[7] = "his provoker.";
                                    this.items[8] = " ";
                                    this.items[9] = "Duration: " + unit.skills[3][4] + " turns";
                                }
                            } else if (heroType == 3) {
                                if (this.selected == 6) {
                                    this.items[2] = "       Heal";
                                    this.items[4] = "Cost: " + unit.skills[0][2] + " mana";
                                    this.items[5] = "Effect: +" + unit.skills[0][4] + "HP";
                                    this.items[6] = "Heals the friendly";
                                    this.items[7] = "target.";
                                    this.items[8] = " ";
                                    this.items[9] = " ";
                                } else if (this.selected == 7) {
                                    this.items[2] = "       Revive";
                                    this.items[4] = "Cost: " + unit.skills[1][2] + " mana";
                                    this.items[5] = "Effect: Resuscitates";
                                    this.items[6] = "the friendly target";
                                    // A value of 10 in skills[1][1] lists 75%; any other value
                                    // lists 50%.
                                    this.items[7] = "with " + (unit.skills[1][1] == 10 ? 75 : 50) + "% of the";
                                    this.items[8] = "total health and";
                                    this.items[9] = "mana points.";
                                } else if (this.selected == 8) {
                                    this.items[2] = "       Holy Protect.";
                                    this.items[4] = "Cost: " + unit.skills[2][2] + " mana";
                                    this.items[5] = "Effect: Friendly";
                                    this.items[6] = "target resists " + unit.skills[2][4] + "%";
                                    this.items[7] = "of any damage";
                                    this.items[8] = "recieved.";
                                    this.items[9] = "Duration: " + unit.skills[2][5] + " turns";
                                } else if (this.selected == 9) {
                                    this.items[2] = "       Divine Heal";
                                    this.items[4] = "Cost: " + unit.skills[3][2] + " mana";
                                    this.items[5] = "Effect: Heals " + unit.skills[3][4] + "%";
                                    this.items[6] = "health points of";
                                    this.items[7] = "every character";
                                    this.items[8] = "around the priest.";
                                    this.items[9] = "Duration: " + unit.skills[3][5] + " turns";
                                }
                            }
                        }

                        // Every spell page resets rows 10 to 13 and puts Back in row 12, which the
                        // text pass shows at row 10's position.
                        this.items[10] = " ";
                        this.items[11] = " ";
                        this.items[12] = "                (Back)";
                        this.items[13] = "                ";
                    } else {
                        // attributeDescriptions is indexed by selected - 5, so selected must be at
                        // least 5: selected 5 reads entry 0.
                        this.items[2] = "       " + GameData.attributeDescriptions[this.selected - 5][0];
                        System.out.println("Chegou na perte que importa, sel-5 = " + (this.selected - 5) + "; pers.tipo = " + unit.unitType);
                        // For entry 0, unit types 0 and 2 show the table's second line, while
                        // types 1 and 3 get a fixed line in its place.
                        if (this.selected - 5 == 0 && (unit.unitType == 0 || unit.unitType == 2)) {
                            this.items[4] = "" + GameData.attributeDescriptions[this.selected - 5][1];
                        } else if (this.selected - 5 == 0 && (unit.unitType == 1 || unit.unitType == 3)) {
                            this.items[4] = "Aumenta em 2";
                        } else {
                            this.items[4] = "" + GameData.attributeDescriptions[this.selected - 5][1];
                        }

                        this.items[5] = "" + GameData.attributeDescriptions[this.selected - 5][2];
                        this.items[6] = "" + GameData.attributeDescriptions[this.selected - 5][3];
                        this.items[7] = "" + GameData.attributeDescriptions[this.selected - 5][4];
                        this.items[8] = "" + GameData.attributeDescriptions[this.selected - 5][5];
                        this.items[9] = " ";
                        this.items[10] = " ";
                        this.items[11] = " ";
                        this.items[12] = "                (Back)";
                        this.items[13] = "                ";
                        this.spellDetail = true;
                    }
                } else {
                    // Summary page, reached when hidden is set and both spellMode and skillMode
                    // are off.
                    this.items[2] = "       " + GameData.classNames[unit.unitType];
                    this.items[3] = " ";
                    this.items[4] = "Health: " + unit.hp + "/" + unit.maxHp + "HP";
                    this.items[5] = "Mana: " + unit.energy + "/" + unit.maxEnergy + "e";
                    this.items[6] = "Damage: " + unit.minDamage + "-" + unit.maxDamage;
                    this.items[7] = "Experience: " + unit.experience + "xp";
                    // Reads the threshold for level + 1, so expThresholds needs an entry one past
                    // the unit's level.
                    this.items[8] = "Next level: " + GameData.expThresholds[unit.level + 1] + "xp";
                    this.items[9] = " ";
                    this.items[10] = " ";
                    this.items[11] = " ";
                    this.items[12] = "                (Back)";
                    this.items[13] = "                (More)";
                    this.spellDetail = false;
                }
            }

            // A highlighted redraw paints background-grey 7 by 9 squares over the marker spots of
            // the rows above and below the selection, at a 10 pixel pitch. With noPointsLeft they
            // sit 6 pixels left and 1 up, matching the shifted marker. For x = 0, yTile = 0 and
            // selected 6 without noPointsLeft, they land at (11, 56) and (11, 76).
            if (this.highlighted) {
                g.setColor(85, 85, 85);
                if (BattleScreen.noPointsLeft && this.selected <= 9) {
                    g.fillRect(x + 3 + 5 + 2 + 1 - 5 - 1, (y >> 3) + 4 + (this.selected - 1) * 10 + 2 - 1, 7, 9);
                    // Row 9 has no lower neighbour to clear, and selection 10 clears only row 9's
                    // square.
                    if (this.selected != 9) {
                        g.fillRect(x + 3 + 5 + 2 + 1 - 5 - 1, (y >> 3) + 4 + (this.selected + 1) * 10 + 2 - 1, 7, 9);
                    }
                }

                if (BattleScreen.noPointsLeft && this.selected == 10) {
                    g.fillRect(x + 3 + 5 + 2 + 1 - 5 - 1, (y >> 3) + 4 + (this.selected - 1) * 10 + 2 - 1, 7, 9);
                }

                if (!BattleScreen.noPointsLeft && this.selected <= 9) {
                    g.fillRect(x + 3 + 5 + 2 + 1, (y >> 3) + 4 + (this.selected - 1) * 10 + 2, 7, 9);
                    if (this.selected != 9) {
                        g.fillRect(x + 3 + 5 + 2 + 1, (y >> 3) + 4 + (this.selected + 1) * 10 + 2, 7, 9);
                    }
                }

                if (!BattleScreen.noPointsLeft && this.selected == 10) {
                    g.fillRect(x + 3 + 5 + 2 + 1, (y >> 3) + 4 + (this.selected - 1) * 10 + 2, 7, 9);
                }
            }

            g.setColor(30, 13, 242);
            // The marker is drawn on the selected row at x + 11 in either of two cases: unspent
            // points on a page outside spellMode and hidden, or skill mode. Both cases need
            // noPointsLeft off and selected at most 9. With noPointsLeft on and spellMode off, the
            // marker moves to x + 5 and one pixel up. Selected 3 at yTile 0 puts it at (x + 11,
            // 36).
            if (this.selected < 100 && !this.spellMode && unit.savedPoints > 0 && this.selected <= 9 && !BattleScreen.noPointsLeft && !this.hidden || !BattleScreen.noPointsLeft && BattleScreen.skillMode && this.selected <= 9) {
                g.fillRect(x + 3 + 5 + 2 + 1, (y >> 3) + 4 + this.selected * 10 + 2, 7, 9);
            } else if (BattleScreen.noPointsLeft && !this.spellMode && this.selected <= 9) {
                g.fillRect(x + 3 + 5 + 2 + 1 - 5 - 1, (y >> 3) + 4 + this.selected * 10 + 2 - 1, 7, 9);
            }

            if (!this.highlighted) {
                // The full text pass uses a 10 pixel pitch: row r's text top is yTile + 5 + 10 *
                // r.
                for (int row = 0; row < this.items.length; ++row) {
                    BitmapFont font;
                    String text;
                    int textY;
                    int color = -1;
                    // Unless level-up pages show, rows 10 and 11 first draw their own text in
                    // white. At the same spot they then draw the entry two further on (items[12]
                    // or items[13]), in the highlight colour when selected and white otherwise.
                    if (row == 10 && !BattleScreen.levelUpShown || row == 11 && !BattleScreen.levelUpShown) {
                        GameData.smallFont.draw(this.items[row], x + 6, (y >> 3) + 5 + 10 * row, -1, g);
                        font = GameData.smallFont;
                        text = this.items[row + 2];
                        textY = yTile + 5 + 10 * row;
                        if (this.selected == row) {
                            color = -0x1031AE;
                        }
                    } else if (this.selected == row && row != 10 && row != 11 && row != 12 && row != 13) {
                        // For selected rows outside 10 to 13, mode 1 draws the row in the tiny
                        // font and stops. Mode 2 draws it in the highlight colour unless spellMode
                        // or spellDetail is set; then it falls through to the white draw at the
                        // end. Null rows are skipped.
                        if (this.items[row] != null && mode == 1) {
                            GameData.tinyFont.draw(this.items[row], x + 6, (y >> 3) + 5 + 10 * row, -0x1031AE, g);
                        }

                        if (this.items[row] == null || mode != 2) {
                            continue;
                        }

                        if (!this.spellMode && !this.spellDetail) {
                            GameData.smallFont.draw(this.items[row], x + 6, (y >> 3) + 5 + 10 * row, -0x1031AE, g);
                        }

                        if (!this.spellMode && !this.spellDetail) {
                            continue;
                        }

                        font = GameData.smallFont;
                        text = this.items[row];
                        textY = yTile + 5 + 10 * row;
                    } else if (row < 3) {
                        // Unselected header rows 0 to 2 move 5 pixels down on screens under 127
                        // pixels tall; a selected header row takes the branch above and gets no
                        // shift.
                        int shift = 0;
                        if (GameView.screenHeight < 127) {
                            shift = 5;
                        }

                        if (this.items[row] == null) {
                            continue;
                        }

                        font = GameData.smallFont;
                        text = this.items[row];
                        textY = yTile + 5 + 10 * row + shift;
                    } else if (row != 10 && row != 11 && row != 12 && row != 13) {
                        // Other body rows draw in white: tiny font in mode 1, small font in mode
                        // 2.
                        if (this.items[row] != null && mode == 1) {
                            GameData.tinyFont.draw(this.items[row], x + 6, (y >> 3) + 5 + 10 * row, -1, g);
                        }

                        if (this.items[row] == null || mode != 2) {
                            continue;
                        }

                        font = GameData.smallFont;
                        text = this.items[row];
                        textY = yTile + 5 + 10 * row;
                    } else {
                        // Rows 12 and 13, and rows 10 and 11 while level-up pages show, draw their
                        // own text in the tiny font.
                        font = GameData.tinyFont;
                        text = this.items[row];
                        textY = yTile + 5 + 10 * row;
                    }

                    font.draw(text, x + 6, textY, color, g);
                }

                if (this.spellMode) {
                    // Detail pages repeat items[12], their Back label, at row 10's position in the
                    // highlight colour.
                    GameData.smallFont.draw(this.items[12], x + 6, (y >> 3) + 5 + 100, -0x1031AE, g);
                }
            } else if (this.selected != 10 && this.selected != 11) {
                if (this.selected == 9) {
                    // Row 9's lower neighbour is the row 10 slot, which shows items[12].
                    GameData.smallFont.draw(this.items[this.selected], x + 6, (y >> 3) + 5 + 10 * this.selected, -0x1031AE, g);
                    GameData.smallFont.draw(this.items[12], x + 6, (y >> 3) + 5 + 100, -1, g);
                    GameData.smallFont.draw(this.items[this.selected - 1], x + 6, (y >> 3) + 5 + 10 * (this.selected - 1), -1, g);
                } else {
                    GameData.smallFont.draw(this.items[this.selected], x + 6, (y >> 3) + 5 + 10 * this.selected, -0x1031AE, g);
                    // Row 0 is never repainted as a neighbour, because the check needs selected -
                    // 1 to be above 0.
                    if (this.selected - 1 > 0) {
                        GameData.smallFont.draw(this.items[this.selected - 1], x + 6, (y >> 3) + 5 + 10 * (this.selected - 1), -1, g);
                    }

                    // Near the end of items there is no neighbour below: with 16 entries, a
                    // selection of 14 returns here, after the same running and frames update as
                    // the normal exit.
                    if (this.selected + 1 >= this.items.length - 1 || this.selected == 11) {
                        this.running = false;
                        ++this.frames;
                        return;
                    }

                    GameData.smallFont.draw(this.items[this.selected + 1], x + 6, (y >> 3) + 5 + 10 * (this.selected + 1), -1, g);
                }
            } else {
                // Selection 10 highlights items[12] in row 10's slot, with row 9 above and
                // items[13] in row 11's slot below; selection 11 highlights items[13] with
                // items[12] above.
                if (this.selected == 10) {
                    GameData.smallFont.draw(this.items[12], x + 6, (y >> 3) + 5 + 10 * this.selected, -0x1031AE, g);
                    GameData.smallFont.draw(this.items[9], x + 6, (y >> 3) + 5 + 90, -1, g);
                    GameData.smallFont.draw(this.items[13], x + 6, (y >> 3) + 5 + 110, -1, g);
                } else {
                    GameData.smallFont.draw(this.items[13], x + 6, (y >> 3) + 5 + 10 * this.selected, -0x1031AE, g);
                    GameData.smallFont.draw(this.items[12], x + 6, (y >> 3) + 5 + 100, -1, g);
                }
            }
        }

        // Every mode reaches this exit, including modes other than 0, 1 and 2, which draw nothing.
        this.running = false;
        ++this.frames;
    }
}
