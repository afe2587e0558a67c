import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas {

    private static final int SCREEN_W = 162;      // playable area width
    private static final int SCREEN_H = 188;      // playable area height

    private static SoundPlayer soundPlayer;
    private static Camera camera;

    private static int screenWidth = 0;
    private static int screenHeight = 0;

    private static boolean paused = false;
    private static int frame = 0;

    public static int score = 0;

    private static int[]  cellOrder = {0, 1, 2, 3, 4, 5, 6, 7, 8};
    private static int    originX = 0;
    private static int    originY = 0;
    private static int    cellX = 0;
    private static int    cellY = 0;
    private static int    currentLevel = -1;
    private static int[]  trailColors = null;

    private static int    boxLeft = 0;
    private static int    bonusTally = 0;
    private static int    cursorX3 = 0;
    private static int    cursorY3 = 0;
    private static int    energyIconX = 0;
    private static int    energyIconY = 0;
    private static int    cursorX2 = 0;
    private static int    cursorY2 = 0;
    private static int    cooldown = 0;
    private static int    bonusIndicatorY = 0;
    private static int    indicatorOffsetX = 0;
    private static int    bestOffsetX = 0;
    private static int    energyOffsetX = 0;

    private static int    choiceIndex = 0;
    private static int    phaseIndex = 0;
    private static int[]  frameRects = null;
    private static int    introStartX = 0;
    private static int    introStartY = 0;
    private static int    finalX = 0;
    private static int    finalY = 0;
    private static int    bounceCenter = 0;
    private static int    bounceHeight = 0;
    private static int    bounceDuration = 0;
    private static int    driftX = 0;
    private static int    animStep = 0;

    private static int    ammo = 0;
    private static int    ammoMax = 0;
    private static int[]  extroFrames = null;
    private static int[]  extroPalette = null;
    private static int    cursorX;
    private static int    cursorY;
    private static int    bannerX;
    private static int    bannerY;
    private static int    enemyHealth;
    private static int    enemyScore;

    private static int    introPhase = 0;
    private static int    introTimer = 0;
    private static int    charIndex = 0;
    private static int    lineCount = 0;
    private static int    playerLives = 0;
    private static int    playerAmmo = 0;
    private static int    textWidth = 0;
    private static int    textHeight = 0;
    private static int    charWidth = 0;
    private static int    charHeight = 0;
    private static int    bonusPoints = 0;

    private static int    barTargetX = 0;
    private static int    barTargetY = 0;
    private static int    energy = 0;
    private static int    bonusCount2 = 0;
    private static int    bossHealth = 0;
    private static boolean chaseEnabled = false;

    // points are packed as (x << 16) | y
    private static int[]  dots = null;
    private static int    dotCount = 0;
    private static int    outlineFlash = 0;
    private static int[]  packedPoints = null;
    private static int[]  effectFlags = null;
    private static int[]  chargeFrames = null;
    private static int[]  shipFrames = null;
    private static int[]  bossFrames = null;
    private static int[]  arrowFrames = null;
    private static int[]  actionDelay = null;
    private static int[]  powerLimits = null;
    private static int[]  effectCutoffs = null;
    private static int[]  trailPoints = null;
    private static int    trailCount = 0;

    private static Image  backBuffer = null;
    private static Image  overlayImage = null;
    private static Image  digitImage = null;
    private static Image  bodyImage = null;
    private static Image  extroImage = null;
    private static boolean frozen = false;

    private static int    percentTens = 0;
    private static int    bonusLevel = 0;
    private static int    indicatorA = 0;
    private static int    bestScore = 0;
    private static StringBuffer textBuffer = null;

    private static int    loadIndex = 0;
    private static String saveKey = null;
    private static String bodyText = null;
    private static int    saveCount = 0;
    private static int    saveIndex = 0;
    private static int    blinkOffset = 0;
    private static int    blinkDirection = 1;
    private static boolean menuDirty = true;
    private static boolean fullRedraw = true;

    // ---- Drawing ----
    // Types the text buffer one more character per call; returns true once all of it is shown.
    private static boolean drawTypedText(javax.microedition.lcdui.Graphics graphics) {
        boolean done = false;
        DrawUtil.setColor(graphics, -1);
        graphics.setClip(originX + playerLives, originY + playerAmmo,
                         textWidth, textHeight);
        // charIndex advances by one character per call until it reaches the last index, so the
        // text appears one character per frame and done turns true on the call that shows the
        // final character.
        if (charIndex + 1 == textBuffer.length()) {
            done = true;
        } else {
            charIndex++;
        }
        int col = 0;
        int row = 0;
        int nextSpace = 0;
        boolean firstTime = true;
        // When more rows have been laid out than fit (charWidth rows), drawing starts at this row
        // so the newest lines stay visible. For example lineCount 7 and charWidth 5 give startRow
        // 3.
        int startRow = Math.max(0, lineCount - charWidth + 1);
        for (int i = 0; i <= charIndex; i++) {
            char c = textBuffer.charAt(i);
            if (c == ' ') {
                nextSpace = 1;
                // Measures the length of the word after this space, up to the next space, newline
                // or end of text, so the word can be moved to a new row as a whole instead of
                // being split.
                while (i + nextSpace != textBuffer.length()
                        && textBuffer.charAt(i + nextSpace) != ' '
                        && textBuffer.charAt(i + nextSpace) != '\n') {
                    nextSpace++;
                }
                // charHeight is used here as the row width in characters: if the space plus the
                // coming word would pass it, the row wraps and the space itself is not drawn.
                if (col + nextSpace > charHeight) {
                    row++;
                    col = 0;
                } else {
                    col++;
                }
            } else if (c == '\n') {
                row++;
                col = 0;
            } else {
                // Characters on rows above startRow are laid out but not drawn. The first
                // character on or below startRow clears firstTime, and every later character is
                // drawn without the check.
                if (firstTime) {
                    if (row >= startRow) {
                        firstTime = false;
                        DrawUtil.drawChar(graphics, c,
                            originX + playerLives + col * 8,
                            originY + playerAmmo + 11 * (row - startRow), 0);
                    }
                } else {
                    DrawUtil.drawChar(graphics, c,
                        originX + playerLives + col * 8,
                        originY + playerAmmo + 11 * (row - startRow), 0);
                }
                col++;
            }
        }
        // Keeps the row count of this pass so the next call can scroll by it.
        lineCount = row;
        return done;
    }

    private static void drawIntro(javax.microedition.lcdui.Graphics g) {
        int dx = 0;
        int dy = 0;
        int d = 0;
        int fi = 0;

        // This clip is replaced straight away by the full-screen clip below.
        g.setClip(originX, originY, SCREEN_W, SCREEN_H);

        g.setClip(0, 0, screenWidth, screenHeight);
        DrawUtil.drawImage(g, backBuffer, originX, originY, 0);
        switch (phaseIndex) {
        case 0:
            if (drawTypedText(g)) {
                choiceIndex = 0;
                phaseIndex = 1;
            }
            break;
        case 1:
            drawTypedText(g);
            choiceIndex++;
            if (choiceIndex > 30) {
                choiceIndex = 0;
                phaseIndex = 2;
            }
            break;
        case 2:
            // Each hop step lasts two calls. Steps 0..20 run, so this phase takes about 42 calls.
            d = choiceIndex / 2;
            if (d > 20) {
                choiceIndex = 0;
                phaseIndex = 3;
            } else {
                // At the final step the last frame is put exactly at finalX/finalY, so the hop
                // always ends at the same place whatever the drift rounding left.
                if (d == 20) {
                    fi = 6 * 6;
                    dx = finalX - frameRects[fi + 2];
                    dy = finalY - frameRects[fi + 3];
                } else {
                    // parabolic hop while drifting along the path
                    int adx = d - bounceCenter;
                    // Parabola in d: ady equals bounceHeight when d == bounceCenter and drops to 0
                    // when (d - bounceCenter)^2 == bounceDuration. For example height 20, centre
                    // 10 and duration 100 give 0 at d = 0 and 20 at d = 10.
                    int ady = -bounceHeight * (adx * adx) / bounceDuration + bounceHeight;
                    // Picks one of seven frames (0..6) in proportion to progress: 7 * d / 20 is
                    // capped at 6, and each frame record takes six ints.
                    fi = 6 * Math.min(6, 7 * d / 20);
                    // driftX and animStep are per-mille steps per d, so d = 20 with driftX 1500
                    // moves the sprite 30 pixels.
                    dx = introStartX - frameRects[fi + 2]
                        + d * driftX / 1000;
                    dy = introStartY - frameRects[fi + 3]
                        + d * animStep / 1000 + ady;
                }

                g.setClip(dx, dy, frameRects[fi + 4], frameRects[fi + 5]);
                DrawUtil.setColor(g, 0xFF0000);
                DrawUtil.drawImage(g, bodyImage,
                    dx - frameRects[fi + 0],
                    dy - frameRects[fi + 1], 0);
                choiceIndex++;
            }
            break;
        case 3:
            choiceIndex++;
            if (choiceIndex > 10) {
                startLevel(0);
            }
            break;
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        drawPressStart(g, false);
    }

    private static void drawFinale(Graphics g) {
        drawTiledBackground(g);
        g.setClip(originX, originY, SCREEN_W, SCREEN_H);
        switch (ammoMax) {
        case 0:
            if (drawTypedText(g)) {
                ammo = 0;
                ammoMax = 1;
            }
            break;
        case 1:
            drawTypedText(g);
            ammo++;
            if (ammo > 50) {
                ammo = 0;
                ammoMax = 2;
            }
            break;
        case 2:
            bannerY += 2;
            if (bannerY > enemyScore) {
                bannerY = enemyScore;
            }
            cursorX++;
            if (cursorX > enemyHealth) {
                cursorX = enemyHealth;
                ammo = 0;
                ammoMax = 3;
            }
            // Switches between the first two frame records every six ticks. ammo is also
            // incremented once at the end of each call.
            int gind = 6 * (ammo / 6 % 2);
            g.setClip(originX, originY, SCREEN_W, SCREEN_H);
            g.clipRect(cursorX, cursorY, 
                    extroFrames[gind + 4],extroFrames[gind + 5]);
            DrawUtil.drawImage(g, extroImage, 
                    cursorX - extroFrames[gind + 0], 
                    cursorY - extroFrames[gind + 1], 0);

            g.setClip(originX, originY, SCREEN_W, SCREEN_H);
            g.clipRect(bannerX, bannerY, 88, 27);
            DrawUtil.drawImage(g, extroImage, bannerX - 0, 
                    bannerY - 29, 0);

            break;
        case 3:
            // Steps through the palette records, one every six ticks. When the index reaches the
            // array length it is pulled back to the last record and the state moves on, so the
            // last record is never read out of range.
            int sind = 6 * (ammo / 6);
            if (sind == extroPalette.length) {
                sind -= 6;
                ammo = 0;
                ammoMax = 4;
            }
            g.setClip(originX, originY, SCREEN_W, SCREEN_H);
            g.clipRect(bannerX, 
                    bannerY, 
                    88, 27);
            DrawUtil.drawImage(g, extroImage, bannerX - 0, 
                    bannerY - 29, 0);
            
            g.setClip(originX, originY, SCREEN_W, SCREEN_H);
            g.clipRect(
                bannerX - extroPalette[sind + 2], 
                bannerY - extroPalette[sind + 3], 
                extroPalette[sind + 4],
                extroPalette[sind + 5]);
            DrawUtil.drawImage(g, extroImage, 
                    bannerX - extroPalette[sind + 2] 
                                - extroPalette[sind + 0], 
                    bannerY - extroPalette[sind + 3] 
                             - extroPalette[sind + 1],
                     0);
            break;
        case 4:
            bannerY -= 2;
            // The banner slides up by two pixels per call until it is fully above the playable
            // area; its height is 27.
            if (bannerY < originY - 27) {
                ammo = 0;
                ammoMax = 5;
            }
            g.setClip(originX, originY, SCREEN_W, SCREEN_H);
            g.clipRect(bannerX, bannerY, 88, 27);
            DrawUtil.drawImage(g, extroImage, 
                    bannerX - 0, bannerY - 29, 0);

            g.setClip(originX, originY, SCREEN_W, SCREEN_H);
            // Uses the last six-int record of extroPalette, which is the frame state 3 ended on.
            g.clipRect(bannerX - extroPalette[extroPalette.length - 4], 
                    bannerY - extroPalette[extroPalette.length - 3], 
                    extroPalette[extroPalette.length - 2], 
                    extroPalette[extroPalette.length - 1]);
            DrawUtil.drawImage(g, extroImage, 
                    bannerX - extroPalette[extroPalette.length - 4] 
                      - extroPalette[extroPalette.length - 6], 
                    bannerY - extroPalette[extroPalette.length - 3] 
                      - extroPalette[extroPalette.length - 5], 0);

            break;
        case 5: // linger, then go to state 6
            ammo++;
            if (ammo > 50) {
                changeState(6);
            }
            break;
        }

        // Runs in every state, so the state counters advance once per call in addition to any
        // increments inside a case.
        ammo++;

        g.setClip(0, 0, screenWidth, screenHeight);
        drawPressStart(g, false);
    }

    private static void drawCredits(Graphics g) {
        g.setClip(originX, originY, SCREEN_W, SCREEN_H);
        drawTiledBackground(g);
        if (introPhase == 0) {
            if (drawTypedText(g)) {
                introTimer = 0;
                introPhase = 1;
            }
        } else if (introPhase == 1) {
            drawTypedText(g);
            introTimer++;
            if (introTimer > 50) {
                // Returns straight away so the blinking prompt is not drawn after the level has
                // been unloaded.
                unloadLevel();
                return;
            }
        }
        drawPressStart(g, true);
    }

    private static void drawTiledBackground(Graphics g) {
        for (int i = 0; i < SCREEN_W / 16 + 1; i++) {
            int dx = originX + i * 16;
            int dy = originY + SCREEN_H - 45 - 10;
            g.setClip(originX, originY, SCREEN_W, SCREEN_H);
            g.clipRect(dx, dy, 16, 28);
            DrawUtil.drawImage(g, extroImage, dx - 72, dy - 0, 0);
        }
    }

    // blinking "press" prompt; on the off phase optionally clears its line
    private static void drawPressStart(Graphics g, boolean showVersion) {
        // The prompt shows for four frames out of every eight. On the other four it only clears
        // its line when showVersion is set, otherwise the last drawn pixels stay.
        if (frame % 8 < 4) {
            DrawUtil.setColor(g, -1);
            DrawUtil.drawString(g, Palette.getText("vgpr"), originX + 81, originY + SCREEN_H -  18, 5);
            return;
        }
        if (showVersion) {
            DrawUtil.setColor(g, 0x000000);
            DrawUtil.fillRect(g, originX, originY + SCREEN_H - 18, SCREEN_W, 9);
        }
    }

    private static void drawScoreLabel(Graphics g) {
        DrawUtil.setColor(g, -1);
        // One shared buffer is reused for the label to avoid making a new object each frame; it is
        // emptied before each use.
        textBuffer.delete(0, textBuffer.length());
        textBuffer.append(Palette.getText("vgbn")).append(" ").append(bonusPoints);
        DrawUtil.drawString(g, textBuffer.toString(), originX + 81, originY + SCREEN_H - 54, 5);
    }

    public static void drawMenu(Graphics g) {
        // The text is laid out again only after a page change; a normal redraw reuses the camera
        // layout.
        if (menuDirty) {
            switch (loadIndex) {
                case 0:
                    saveKey = Palette.getText("vhh0");
                    bodyText = Palette.getText("vhb0") + "\n\n" + Palette.getText("vhn");
                    break;
                case 1:
                    saveKey = Palette.getText("vhh1");
                    bodyText = Palette.getText("vhb1");
                    break;
                case 2:
                    saveKey = Palette.getText("vhh2");
                    bodyText = Palette.getText("vhb2");
                    break;
                case 3:
                    saveKey = Palette.getText("vhh3");
                    bodyText = Palette.getText("vhb3");
                    break;
                case 4:
                    saveKey = Palette.getText("vhh4");
                    bodyText = Palette.getText("vhb4");
                    break;
                case 5:
                    saveKey = Palette.getText("vhh5");
                    bodyText = Palette.getText("vhb5");
                    break;
                case 6:
                    saveKey = Palette.getText("vhh6");
                    bodyText = Palette.getText("vhb6");
                    break;
                case 7:
                    saveKey = Palette.getText("vhh7");
                    bodyText = Palette.getText("vhb7");
                    break;
                case 8:
                    saveKey = Palette.getText("vhh8");
                    bodyText = Palette.getText("vhb8");
                    break;
                case 9:
                    saveKey = Palette.getText("vhh9");
                    bodyText = Palette.getText("vhb9");
                    break;
            }
            saveCount = DrawUtil.stringWidth(null, saveKey);
            // Centres the heading. A heading wider than the screen makes this negative.
            saveIndex = (screenWidth - saveCount) / 2;
            
            camera.clear();
            // The body "!" is swapped for a fixed about text.
            camera.addText( bodyText.compareTo("!") == 0 ? "%bVolfied%b\n\n\u00A9 Taito\n\n2007\n\n1.12" : bodyText );
            camera.layout(10, 36, screenWidth-10, 
                    screenHeight-9, 0, true);
            int fh = camera.visibleLines;
            int rh = camera.lineCount;
            // pad short texts so they fill the visible area
            if ( rh < fh )
            {
            	int count = fh - rh;
            	for ( int i = 0; i < count; i ++ )
            	{
            		camera.addText( "\n" );
            	}
            	camera.layout(10, 36, screenWidth-10, 
                        screenHeight-9, 0, true);
            }
            menuDirty = false;
        }

        DrawUtil.setColor(g, 0x000000);
        // A full redraw repaints the body. Otherwise only the 36-pixel header band is cleared and
        // redrawn with the blinking arrows.
        if (fullRedraw) {
            DrawUtil.fillRect(g, 0, 0, screenWidth, screenHeight);
            DrawUtil.setColor(g, 0xFFFFFF);
            camera.draw(g, true);
            fullRedraw = false;
        } else {
            DrawUtil.fillRect(g, 0, 0, screenWidth, 36);
        }

        DrawUtil.setColor(g, 0xFFFFFF);

        blinkOffset += 1 * blinkDirection;
        // blinkOffset moves between 0 and 10, and the direction flips at either end. The direction
        // also decides which arrow glyph shows on each side.
        if (blinkOffset >= 10 || blinkOffset <= 0)
            blinkDirection = blinkDirection * -1;

        DrawUtil.drawString(g, saveKey, saveIndex, 9, 0 );
        DrawUtil.drawChar(g, blinkDirection > 0 ? '&' : '\u00A7', saveIndex - 10 - blinkOffset - DrawUtil.charWidth((Font)null, '&'), 9, 0 );
        DrawUtil.drawChar(g, blinkDirection > 0  ? '\u00A7' : '&', saveIndex + saveCount + 10 + blinkOffset, 9 , 0  );
    }

    public static void handleKey( int k )
    {
    	if ( KeyMap.isLeftKey( k ) ) {
            // Adding 10 before the modulo keeps the result non-negative, so left on page 0 goes to
            // page 9.
            loadIndex = (loadIndex + 10 - 1) % 10;
            menuDirty = true;
        } else if ( KeyMap.isRightKey( k ) ) {
            loadIndex = (loadIndex + 1) % 10;
            menuDirty = true;
        }
        else if ( KeyMap.isUpKey( k ) )
        {
        	camera.scroll( -1 );
        }
        else if ( KeyMap.isDownKey( k ) )
        {
        	camera.scroll( 1 );
        }
        else
        {
    		loadIndex = 0;
    		blinkOffset = 0;
    		blinkDirection = 1; 
    		menuDirty = true;
    		camera.clear();
        	pause( 50 );
        	GameConfig.saveSettings();	
        }
        // Every key forces a full repaint on the next draw, including scroll keys, which set no
        // other flag.
        fullRedraw = true;
    }

    private static void drawMeters(javax.microedition.lcdui.Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        DrawUtil.setColor(g, 0xFFFF00);
        g.setClip(cursorX3, cursorY3, 9, 7);
        DrawUtil.fillRect(g, cursorX3, cursorY3, 9, 7);
        DrawUtil.drawImage(g, digitImage, cursorX3 - 54, 
                            cursorY3 - 132, 0);
        drawGauge(g);

        // Colour thresholds for percentTens: 70 and above is red, 30 to 69 is yellow, anything
        // lower is green.
        if (percentTens >= 70) {
            DrawUtil.setColor(g, 0xFF0000);
        } else if (percentTens >= 30) {
            DrawUtil.setColor(g, 0xFFFF00);
        } else {
            DrawUtil.setColor(g, 0x00FF00);
        }
        g.setClip(cursorX2, cursorY2, 9, 7);
        DrawUtil.fillRect(g, cursorX2, cursorY2, 9, 7);
        DrawUtil.drawImage(g, digitImage, cursorX2 - 81,
                                         cursorY2 - 132, 0);

        g.setClip(cursorX2 + 9 + 16, cursorY2, 3, 7);
        DrawUtil.drawImage(g, digitImage, cursorX2 
           - 123 + 9 + 16, cursorY2 - 60, 0);

        g.setClip(cursorX2 + 9 + 16 + 3 + 8,
                  cursorY2, 8, 7);
        DrawUtil.drawImage(g, digitImage, cursorX2 
                - 115 + 9 + 16 + 3 + 8, cursorY2 - 60, 0);

        // A negative bonusCount2 hides both the bonus icon and its number. Zero shows the icon in
        // red.
        if (bonusCount2 >= 0) {
            if (bonusCount2 > 0) {
                DrawUtil.setColor(g, 0x00FF00);
            } else {
                DrawUtil.setColor(g, 0xFF0000);
            }
            g.setClip(cooldown, bonusIndicatorY, 9, 7);
            DrawUtil.fillRect(g, cooldown, bonusIndicatorY, 9, 7);
            DrawUtil.drawImage(g, digitImage, 
                        cooldown - 72, bonusIndicatorY - 132, 0);
        }

        g.setClip(0, 0, screenWidth, screenHeight);
        drawNumber(g, indicatorA, boxLeft, bonusTally, 1, false, indicatorOffsetX);
        drawNumber(g, bestScore, cursorX3, cursorY3, 1, false, 
                   bestOffsetX);
        if (bonusCount2 >= 0) {
            drawNumber(g, bonusCount2, cooldown + 9, bonusIndicatorY,
                    1, false, -1);
        }
        drawNumber(g, percentTens, cursorX2 + 9, cursorY2, 1, false, 16);
        drawNumber(g, bonusLevel, 
                cursorX2 + 9 + 16 + 3, cursorY2, 1, false, -1);

        g.setClip(0, 0, screenWidth, screenHeight);
        DrawUtil.setColor(g, -1);
    }

    // energy icon, coloured by level, and its value
    private static void drawGauge( javax.microedition.lcdui.Graphics g )
    {
        // The energy colour goes green above 500, yellow above 100, and red otherwise, including
        // zero and negative values.
        if (energy > 500) {
            DrawUtil.setColor(g, 0x00FF00);
        } else if (energy > 100) {
            DrawUtil.setColor(g, 0xFFFF00);
        } else if (energy > 0) {
            DrawUtil.setColor(g, 0xFF0000);
        } else {
            DrawUtil.setColor(g, 0xFF0000);
        }
        g.setClip(energyIconX, energyIconY, 9, 7);
        DrawUtil.fillRect(g, energyIconX, energyIconY, 9, 7);
        DrawUtil.drawImage(g, digitImage, energyIconX - 63, energyIconY - 132, 0);
        drawNumber(g, energy, energyIconX, energyIconY, 1, false, energyOffsetX);
    }

    private static void drawTrail(javax.microedition.lcdui.Graphics g) {
        int color = trailColors[frame / 2 % trailColors.length];

        if ((bossHealth == 1 || bossHealth == 2)) {
            DrawUtil.setColor(g, color);

            int x0 = 0;
            int x1 = 0;
            int y0 = 0;
            int y1 = 0;

            // Connects consecutive trail points, so a trail of n points draws n - 1 segments; with
            // zero or one point no segment is drawn.
            for (int i = 0; i < trailCount - 1; i++) {
                // Each trail point is (x << 16) | y; the 0xFFFF masks take both halves as unsigned
                // 16-bit values. For example 0x0014000A gives x = 20, y = 10.
                x0 = (trailPoints[i] >> 16) & 0xFFFF;
                y0 = trailPoints[i] & 0xFFFF;
                x1 = (trailPoints[i + 1] >> 16) & 0xFFFF;
                y1 = trailPoints[i + 1] & 0xFFFF;
                DrawUtil.drawLine(g, originX + x0, originY + y0, 
                                  originX + x1, originY + y1);
            }

            // Only in state 1 is the trail still open: a last segment joins the final stored point
            // to the current bar target. With trailCount 0 this index would be -1.
            if (bossHealth == 1) {
                // draw line to current pos
                x0 = (trailPoints[trailCount - 1] >> 16) & 0xFFFF;
                y0 = trailPoints[trailCount - 1] & 0xFFFF; 
                DrawUtil.drawLine(g, originX + x0, originY + y0, 
                            originX + barTargetX, originY + barTargetY);
            }
        }
    }

    private static void drawOutline(javax.microedition.lcdui.Graphics g) {
        // The post-decrement counts outlineFlash down on every call, including below zero. The
        // outline is white while it was still positive.
        if (outlineFlash-- > 0) {
            DrawUtil.setColor(g, -1);
        } else if (chaseEnabled) {
            DrawUtil.setColor(g, 0xFF0000);
        } else {
            DrawUtil.setColor(g, 0x00FF00);
        }
        for (int i = 0; i < 
                        dotCount - 1; i++) {
            // Operator precedence: + binds tighter than >> and &, so this shifts and masks
            // (originX + dots[i]) rather than adding originX to the unpacked x. The result only
            // equals originX + x while the offset does not disturb the packed fields.
            DrawUtil.drawLine(g, originX + (dots[i] >> 16) & 0xFFFF, 
                    originY + dots[i] & 0xFFFF, 
                    originX + (dots[i + 1] >> 16) & 0xFFFF, 
                    originY + dots[i + 1] & 0xFFFF);
        }
    }

    private static void drawEntities(javax.microedition.lcdui.Graphics g) {
        int teamId = 0;
        int nid = 0;
        int type = 0;
        int x = 0;
        int y = 0;
        int fi = 0;
        int rx = 0;
        int ry = 0;
        int rw = 0;
        int rh = 0;
        for (int i = 0; i < effectFlags.length; i++) {
            // Layout of effectFlags: bit 0 is visible, bits 4-7 are team, bits 8-11 are type, bits
            // 12-15 are the index into powerLimits and bossFrames.
            if ((effectFlags[i] & 1) > 0) { // visible
                teamId = (effectFlags[i] >> 4) & 0xF;
                type = (effectFlags[i] >> 8) & 0xF;
                nid = (effectFlags[i] >> 12) & 0xF;
                x = (packedPoints[i] >> 16) & 0xFFFF;
                y = packedPoints[i] & 0xFFFF;

                // blink near the end of the animation
                if (type == 6 && powerLimits[nid] > 0
                        && (powerLimits[nid] - actionDelay[i]) < 10
                        && (frame % 4) < 2) {
                    // This continue also skips the actionDelay increment at the end of the loop,
                    // so the timer pauses on hidden frames.
                    continue;
                }
                if (type < 3) {
                    if (teamId == 2) {
                        switch (type) {
                        case 0:
                            fi = (teamId == 2 ? 6 : 0);
                            break;
                        case 1:
                            // Maps elapsed time to frame 1..4: 4 * delay / cutoff is capped at 3.
                            // Type 2 runs the same frames in reverse and never goes below 1.
                            fi = 6 + 6 * Math.min(3, 4 * actionDelay[i]
                                    / effectCutoffs[type]);
                            break;
                        case 2:
                            fi = 6 + 6 * Math.max(0, 3 - 4 * actionDelay[i]
                                    / effectCutoffs[type]);
                            break;
                        }
                        int srcX = arrowFrames[fi + 0];
                        int srcY = arrowFrames[fi + 1];
                        rx = x - arrowFrames[fi + 2];
                        ry = y - arrowFrames[fi + 3];
                        rw = arrowFrames[fi + 4];
                        rh = arrowFrames[fi + 5];
                        g.setClip(originX + rx, originY + ry, rw, rh);
                        DrawUtil.drawImage(g, digitImage, 
                                    originX + rx - srcX,
                                    originY + ry - srcY, 0);
                    }
                    if (type == 0) {
                        if (teamId == 1) {
                            // Cycles through four frames placed side by side in the sheet, moving
                            // one frame width every two ticks.
                            fi = (frame / 2) % 4;
                            rx = x - shipFrames[2];
                            ry = y - shipFrames[3];
                            rw = shipFrames[4];
                            rh = shipFrames[5];
                            int sx = shipFrames[0] + (fi) * rw;
                            int sy = shipFrames[1];
                            g.setClip(originX + rx, originY + ry, rw, rh);
                            DrawUtil.drawImage(g, digitImage, 
                                        originX + rx - sx, 
                                        originY + ry - sy, 0);
                        }
                        // Only the entity found at the bar target gets the charge overlay, which
                        // alternates between two frames every tick.
                        if (frameIndex(barTargetX, barTargetY, 3) == 
                                   i) {
                            fi = 6 * (frame & 1);
                            rx = x - chargeFrames[fi + 2];
                            ry = y - chargeFrames[fi + 3];
                            rw = chargeFrames[fi + 4];
                            rh = chargeFrames[fi + 5];
                            int sx = chargeFrames[fi + 0];
                            int sy = chargeFrames[fi + 1];
                            g.setClip(originX + rx, originY + ry, rw, rh);
                            DrawUtil.drawImage(g, digitImage, 
                                        originX + rx - sx, 
                                        originY + ry - sy, 0);
                        }
                    }
                } else {
                    if (type == 6) {
                        if (nid != 4) {
                            int sx = bossFrames[0];
                            int sy = bossFrames[1];
                            rx = x - bossFrames[2];
                            ry = y - bossFrames[3];
                            rw = bossFrames[4];
                            rh = bossFrames[5];
                            g.setClip(originX + rx, originY + ry, rw, rh);
                            DrawUtil.drawImage(g, digitImage, 
                                        originX + rx - sx, 
                                        originY + ry - sy, 0);
                        }

                        // Record 0 of bossFrames is the shared body; records 1 and up are picked
                        // by nid. With nid 4 only the nid record is drawn.
                        fi = 6 + 6 * nid;
                        int sx = bossFrames[fi + 0];
                        int sy = bossFrames[fi + 1];
                        rx = x - bossFrames[fi + 2];
                        ry = y - bossFrames[fi + 3];
                        rw = bossFrames[fi + 4];
                        rh = bossFrames[fi + 5];
                        g.setClip(originX + rx, originY + ry, rw, rh);
                        DrawUtil.drawImage(g, digitImage, 
                                    originX + rx - sx, originY + ry - sy, 0);
                    }
                }
             
            }
            // Animation timers advance once per drawn frame unless frozen. Invisible entries still
            // count up.
            if (!frozen) {
                actionDelay[i]++;
            }
        }
    }
}
