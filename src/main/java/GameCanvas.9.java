import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas {
    private static final int BUTTON_NAME = 60;
    private static final int MARGIN = 4;
    private static SoundBank player;
    private static long publicTimer;
    private static int screenWidth = 0;
    private static int screenHeight = 0;
    public static int score = 0;
    private static int originX = 0;
    private static int originY = 0;
    private static int originWidth = 0;
    private static int originHeight = 0;
    private static int layoutX = 0;
    private static int layoutY = 0;
    private static int layoutWidth = 0;
    private static int layoutHeight = 0;
    private static int layoutMargin = 0;
    private static int[] frameRects = null;
    private static int introSX = 0;
    private static int introSY = 0;
    private static int introEX = 0;
    private static int introEY = 0;
    private static int bounceStart = 0;
    private static int bounceAmp = 0;
    private static int bounceDuration = 0;
    private static int driftX = 0;
    private static int animStep = 0;
    private static int[] extroFrames = null;
    private static int[] extroPalette = null;
    private static int cursorX;
    private static int cursorY;
    private static int bannerY;
    private static int bannerY2;
    private static int enemyHealth;
    private static int enemyScore;
    private static boolean keyLocked = false;
    private static int introStateNext = -1;
    private static int lastSlot = -1;
    private static int lastPage = -1;
    private static int lastRow = -1;
    private static int lastCol = -1;
    private static int hitNext = -1;
    private static int bootNext = -1;
    private static int lastPowerup = -1;
    private static int bonusNext = -1;
    private static int lastMenu = -1;
    private static int[] enemyX = null;
    private static int[] enemyY = null;
    private static int[] enemyInfo = null;
    private static int enemyCount = 0;
    private static int enemyCapacity = 0;
    private static int[] edgeFlags = null;
    private static int[] enemyHp = null;
    private static int[] edgeWeights = null;
    private static int[] enemyFrames = null;
    private static int[] enemyFrameData = null;
    private static int enemyFrameW = 0;
    private static int enemyFrameH = 0;
    private static int enemyFrameCount = 0;
    private static int enemySpeed = 0;
    private static int[] bossWeight = null;
    private static int[] bossLimits = null;
    private static boolean bossFlipX = false;
    private static int bossSpeed = 0;
    private static int bossCount = 0;
    private static int[] bossPartStart = null;
    private static int[] bossPartData = null;
    private static int[] bossPartCount = null;
    private static int[] bossHp = null;
    private static int[] bossPartFrameData = null;
    private static int[] bossAnimCount = null;
    private static int[] bossAnimStart = null;
    private static int[] bossAnimDelay = null;
    private static int[] bossAnimLoop = null;
    private static int[] bossHitX = null;
    private static int[] bossHitY = null;
    private static int[] bossAttackStart = null;
    private static int[] bossAttackData = null;
    private static int[] bossAttackIndex = null;
    private static int[] bossAttackParams = null;
    private static int[] bossTimerBase = null;
    private static int bossAttackTotal = 0;
    private static int[] enemyAnimState = null;
    private static int[] boxes = null;
    private static int bulletGroups = 0;
    private static int bulletFramesX = 0;
    private static int bulletSpeed = 0;
    private static int bulletFramesY = 0;
    private static int bulletStride = 0;
    private static int[] bulletFrameData = null;
    private static int bulletSpriteW = 0;
    private static int bulletSpriteH = 0;
    private static Image backBuffer = null;
    private static Graphics activeGraphics = null;
    private static Image enemyImage = null;
    private static Image bulletImage = null;
    private static Image introImage = null;
    private static Image introPartsImage = null;
    private static Image[] bossImages = null;
    private static int bossBoundaryLimit = 0;
    private static int[] bonusValues = null;
    private static StringBuffer textBuffer = null;
    private static int loadFlag = 0;
    private static int loadCount = 0;
    private static int blinkTimer = 0;
    private static byte[] saveData = null;

    public static boolean drawItemMenu(Graphics g, int itemId) {
        switch (itemId) {
            case BUTTON_NAME: {
                DrawUtil.setColor(g, 0);
                DrawUtil.fillRect(g, 0, 0, screenWidth, screenHeight);
                DrawUtil.drawImage(g, GameConfig.headerImage, screenWidth / 2, 2, 5);
                DrawUtil.drawImage(g, GameConfig.footerImage, screenWidth / 2, screenHeight - 4 - GameConfig.footerImage.getHeight(), 5);
                DrawUtil.setColor(g, 0xFFFFFF);
                // The two menu rows start centred in the space between header and footer. The 63
                // reserves room for the rows and the three warning lines.
                int y = 2 + GameConfig.headerImage.getHeight() + 10 + (screenHeight - (2 + GameConfig.headerImage.getHeight() + 10) - GameConfig.footerImage.getHeight() - MARGIN - 10 - 63) / 2;
                textBuffer.delete(0, textBuffer.length());
                textBuffer.append(Palette.getString("vgro")).append(" ");
                // Levels 1 to 9 get an extra space, so one- and two-digit numbers line up.
                if (loadFlag < 9) {
                    textBuffer.append(" ");
                }
                // Each level needs 10 points of the first save byte, read unsigned. A byte of 37
                // unlocks up to level 3.
                int availableLevel = (saveData[0] & 0xFF) / 10;
                textBuffer.append(loadFlag + 1).append(" ");
                // '[' marks a level beyond the unlocked one, ']' one that is unlocked.
                textBuffer.append((loadFlag > availableLevel) ? '[' : ']');
                DrawUtil.drawString(g, textBuffer.toString(), screenWidth / 2, y, 5);
                // Both cursor glyphs sit 10 px outside half the width of the level line, and the
                // second row reuses that width.
                int textWidth = DrawUtil.stringWidth(null, textBuffer.toString()) / 2 + 10;
                if (loadCount == 0) {
                    // The left glyph is shifted by the width of '&' so that both glyphs sit at the
                    // same distance from the text.
                    DrawUtil.drawChar(g, '\u00a7',
                            screenWidth / 2 - textWidth - DrawUtil.charWidth((Font) null, '&') + 1, y, 0);
                    DrawUtil.drawChar(g, '&', screenWidth / 2 + textWidth, y, 0);
                }
                y += 18;
                textBuffer.delete(0, textBuffer.length());
                textBuffer.append(Palette.getString("mba"));
                DrawUtil.drawString(g, textBuffer.toString(), screenWidth / 2, y, 5);
                if (loadCount == 1) {
                    DrawUtil.drawChar(g, '\u00a7',
                            screenWidth / 2 - textWidth - DrawUtil.charWidth((Font) null, '&') + 1, y, 0);
                    DrawUtil.drawChar(g, '&', screenWidth / 2 + textWidth, y, 0);
                }
                y += 18;
                if (loadFlag > availableLevel) {
                    // The points still missing to unlock the selected level. With a save byte of
                    // 37 and level 5, that is 50 - 37 = 13.
                    int requiredScore = loadFlag * 10 - (saveData[0] & 0xFF);
                    // The warning is shown for 10 frames and hidden for the next 10, because
                    // blinkTimer advances once per draw.
                    if (blinkTimer % 20 < 10) {
                        DrawUtil.setColor(g, 0xFF0000);
                        textBuffer
                                .delete(0, textBuffer.length())
                                .append(Palette.getString("vmwi")).append(" ")
                                .append(requiredScore);
                        DrawUtil.drawString(g, textBuffer.toString(), screenWidth / 2, y, 5);
                        y += 9;
                        textBuffer
                                .delete(0, textBuffer.length())
                                .append(Palette.getString("vmmr"));
                        DrawUtil.drawString(g, textBuffer.toString(), screenWidth / 2, y, 5);
                        y += 9;
                        textBuffer
                                .delete(0, textBuffer.length())
                                .append(Palette.getString("vmul"));
                        DrawUtil.drawString(g, textBuffer.toString(), screenWidth / 2, y, 5);
                    }
                }
                blinkTimer++;
                break;
            }
        }
        return false;
    }

    public static String getItemText(int itemId) {
        if (itemId == BUTTON_NAME) {
            return Palette.getString(saveData[1] == 1 ? "vmrx" : "vmrs");
        }
        return "no item text";
    }

    public static int resetClip(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        return 0;
    }

    private static void loadSoundIds() {
        introStateNext = player.addSource("/jin_01.mid");
        lastSlot = player.addSource("/jin_02.mid");
        lastPage = player.addSource("/jin_03.mid");
        lastRow = player.addSource("/se_01.mid");
        lastCol = player.addSource("/se_06.mid");
        hitNext = player.addSource("/se_08.mid");
        bootNext = player.addSource("/se_09.mid");
        lastPowerup = player.addSource("/se_10.mid");
        bonusNext = player.addSource("/se_15.mid");
        lastMenu = player.addSource("/se_29.mid");
    }

    private static int resolveSoundId(int id, String path) {
        // A negative id means the source is not registered yet, so it is added on first use.
        if (id < 0) {
            id = player.addSource(path);
        }
        GameConfig.play(id, 0);
        return id;
    }

    private static void playSound(int sbId) {
        // at most one sound start every 500 ms
        if (!keyLocked && System.currentTimeMillis() - publicTimer >= 500L && sbId >= 0) {
            // Sounds already playing are stopped first, so only one plays at a time.
            stopSound();
            GameConfig.play(sbId, 1);
            publicTimer = System.currentTimeMillis();
        }
    }

    private static void stopSound() {
        keyLocked = false;
        GameConfig.stopAll();
    }

    private static void loadBonusValues() {
        byte[] temp = null;
        bonusValues = new int[29];
        try {
            temp = DrawUtil.loadBytes("/bonus.dat");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (temp != null) {
            for (int i = 0; i < 29; i++) {
                // Bonus bytes are signed and scaled by 1000. Entries 22 to 28 get a further factor
                // of 10, so a byte of 5 gives 5000 below index 22 and 50000 from there on.
                bonusValues[i] = temp[i] * 1000;
                if (i > 21) {
                    bonusValues[i] *= 10;
                }
            }
        }
    }

    private static void loadIntroData() {
        byte[] data = null;
        try {
            data = DrawUtil.loadBytes("/_intro.dat");
        } catch (Exception e) {
            e.printStackTrace();
        }
        int n = 0;
        if (data != null) {
            int n2 = n + 1;
            frameRects = new int[data[n]];
            for (int i = 0; i < frameRects.length; i++) {
                frameRects[i] = data[n2++];
            }
        }
        // Fixed intro layout values: n3 is 115, n6 is 57, and n5 is the smaller of originY + 94
        // and 73.
        int n3 = Math.max(80, 115);
        int n4 = originY + 94;
        int n5 = Math.min(n4, n3 - 42);
        int n6 = n3 / 2;
        // These lines read frameRects even when the data file failed to load.
        introSX = originX + 162 + frameRects[2];
        introSY = originY + 188 - frameRects[5];
        introEX = originX + 40;
        introEY = originY + n6;
        bounceStart = 10;
        bounceAmp = 30;
        // The bounce duration is the square of the bounce start, which is 100.
        bounceDuration = bounceStart * bounceStart;
        // The per-step motion over 20 steps is kept at 1000 times scale, so for example a 122 px
        // drift gives -6100 per step.
        driftX = 1000 * (introEX - introSX) / 20;
        animStep = 1000 * (introEY - introSY) / 20;
        fillBackground();
        int var5 = n6 - 40;
        activeGraphics.setClip(0, var5, 80, 80);
        DrawUtil.drawImage(activeGraphics, introImage, 0, var5 - 16, 0);
        activeGraphics.setClip(107, n5, 55, 42);
        DrawUtil.drawImage(activeGraphics, introPartsImage, 71, n5 - 30, 0);
        activeGraphics.setClip(0, n3 + 0, 120, 30);
        DrawUtil.drawImage(activeGraphics, introPartsImage, 0, n3 - 0, 0);
        activeGraphics.setClip(91, n3 + 30, 29, 43);
        DrawUtil.drawImage(activeGraphics, introPartsImage, 0, n3 - 0, 0);
    }

    private static void loadExtroData() {
        byte[] data = null;
        try {
            data = DrawUtil.loadBytes("/_extro.dat");
        } catch (Exception e) {
            e.printStackTrace();
        }
        int n = 0;
        if (data != null) {
            int n2 = n + 1;
            // The file holds a frame count, then the frames, then a palette count, then the
            // palette; the two sections are read in that order.
            extroFrames = new int[data[n]];
            for (n = 0; n < extroFrames.length; n++) {
                extroFrames[n] = data[n2++];
            }
            extroPalette = new int[data[n2++]];
            for (n = 0; n < extroPalette.length; n++) {
                extroPalette[n] = data[n2++];
            }
        }
        cursorX = originX - 50;
        // Several extro positions depend on entries 4 and 5 of extroFrames, so the file must hold
        // at least six frames.
        cursorY = originY + 188 - 55 - extroFrames[5];
        bannerY = originX + 162 - 88;
        bannerY2 = originY - 27;
        enemyHealth = bannerY + (88 - extroFrames[4]) / 2;
        enemyScore = originY + 188 - 55 - 27 - 6;
    }

    private static void loadEnemyData(int id) {
        final int recordLength = 6;

        byte[] tmp = null;


        try {
            enemyImage = DrawUtil.loadImage(new StringBuffer().append("/enemy")
                    .append(id).append(".png").toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {

            tmp = DrawUtil.loadBytes(new StringBuffer().append("/enemy").append(id)
                    .append(".dat").toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (tmp != null) {
            int idx = 0;

            enemyFrameW = tmp[idx++];
            enemyFrameH = tmp[idx++];
            enemyFrameCount = tmp[idx++];
            // Multiplying by 60 and then dividing by 60 leaves the byte unchanged; the max clamps
            // zero or negative speeds to 1.
            enemySpeed = Math.max(1, 60 * tmp[idx++] / 60);
            enemyFrames = new int[enemyFrameW * enemyFrameCount];

            // Each enemy frame record is six ints, so this table holds six entries per count read
            // from the header byte; the count is read unsigned, so 200 means 1200 ints, not a
            // negative size.
            enemyFrameData = new int[recordLength * (tmp[idx++] & 255)];

            for (int i = 0; i < enemyFrames.length; i++) {
                enemyFrames[i] = tmp[idx++];
            }

            // each record: two unsigned bytes, two signed offsets, two unsigned bytes
            int n2 = 0;
            while (n2 < enemyFrameData.length) {
                enemyFrameData[n2++] = tmp[idx++] & 255;
                enemyFrameData[n2++] = tmp[idx++] & 255;
                enemyFrameData[n2++] = tmp[idx++];
                enemyFrameData[n2++] = tmp[idx++];
                enemyFrameData[n2++] = tmp[idx++] & 255;
                enemyFrameData[n2++] = tmp[idx++] & 255;
            }


            // Enemy hit boxes start at index 24 of the shared boxes table and take four entries;
            // bullet boxes start at 28, so these four must not grow without moving that offset.
            int n3 = 24;

            for (int j = 0; j < 4; ++j) {
                boxes[n3 + j] = tmp[idx++] & 255;
            }

        }

        // Per-enemy arrays are sized to enemyCapacity, and addEnemy must not exceed that size.
        edgeFlags = new int[enemyCapacity];
        enemyHp = new int[enemyCapacity];
        edgeWeights = new int[enemyCapacity];
        enemyAnimState = new int[enemyCapacity];

        allocate(50);
    }

    private static void addEnemy(int x, int y, int type, int group) {
        // Position arrays are indexed one past the enemy count, while edgeFlags and enemyAnimState
        // use the count itself, so the two families stay offset by one.
        enemyX[1 + enemyCount] = x;
        enemyY[1 + enemyCount] = y;
        edgeFlags[enemyCount] = 1;
        // Packed info word: group in bits 16 and up, type in bits 12 to 15, plus the constant bits
        // 256 and 1. A type above 15 would spill into the group bits.
        enemyInfo[1 + enemyCount] = group << 16 | type << 12 | 256 | 1;
        setUnitState(enemyCount, 0);
        enemyAnimState[enemyCount] = 0;
        enemyCount++;
    }

    private static void loadBossData(int id) {
        byte[] tmp = null;

        bossImages = null;

        // allocate(50) is called both before and after the boss data is read.
        allocate(50);
        try {
            tmp = DrawUtil.loadBytes(new StringBuffer().append("/boss").append(id)
                    .append(".dat").toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        int k = 0;
        if (tmp != null) {
            int m = 0;


            bossCount = tmp[m++] & 255;

            bossHp = new int[bossCount];
            bossPartCount = new int[bossCount];
            bossPartFrameData = new int[bossCount * 6];
            bossAnimCount = new int[bossCount];
            bossPartStart = new int[bossCount];
            bossAnimStart = new int[bossCount];
            bossAttackStart = new int[bossCount];
            bossAttackIndex = new int[bossCount];
            bossTimerBase = new int[bossCount];
            bossWeight = new int[bossCount];


            // The number of boss images comes from the file. If one image fails to load, the loop
            // stops and the remaining slots stay null.
            bossImages = new Image[tmp[m++] & 255];
            try {
                for (int j = 0; j < bossImages.length; j++) {
                    bossImages[j] = DrawUtil
                            .loadImage(new StringBuffer().append("/boss")
                                    .append(id).append("_").append(j)
                                    .append(".png").toString());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            for (int j = 0; j < bossHp.length; j++) {
                bossHp[j] = tmp[m++] & 255;
            }

            bossFlipX = tmp[m++] > 0;

            bossLimits = new int[6];

            for (int j = 0; j < bossLimits.length; j++) {
                // A raw byte of -1 (0xFF) marks a missing limit and is kept as -1. Any other byte
                // is read unsigned, so the 60/60 scaling leaves it unchanged.
                if ((tmp[m++]) == -1) {
                    bossLimits[j] = -1;
                } else {
                    bossLimits[j] = (60 * (tmp[m - 1] & 255)) / 60;
                }
            }

            int m2 = 0;
            // Part and animation tables are flattened: each boss's start index is the running sum
            // of the earlier counts. For counts 3, 1 and 2 the starts are 0, 3 and 4.
            for (int j = 0; j < bossPartCount.length; j++) {
                bossPartCount[j] = tmp[m++] & 255;
                bossPartStart[j] = m2;
                m2 += bossPartCount[j];
            }

            bossPartData = new int[m2];
            for (int j = 0; j < bossPartData.length; j++) {
                bossPartData[j] = tmp[m++] & 255;
            }
            int m3 = 0;
            for (int j = 0; j < bossAnimCount.length; j++) {
                bossAnimCount[j] = tmp[m++] & 255;
                bossAnimStart[j] = m3;
                m3 += bossAnimCount[j];
            }

            bossHitX = new int[m3];
            bossHitY = new int[m3];
            bossAnimLoop = new int[m3];
            bossAnimDelay = new int[m3];
            for (int j = 0; j < bossPartFrameData.length; j++) {
                bossPartFrameData[j] = tmp[m++] & 255;
            }
            for (int j = 0; j < bossHitX.length; j++) {
                bossHitX[j] = tmp[m++] & 255;
            }
            for (int j = 0; j < bossHitY.length; j++) {
                bossHitY[j] = tmp[m++] & 255;
            }
            for (int j = 0; j < bossAnimLoop.length; j++) {
                bossAnimLoop[j] = tmp[m++] & 255;
            }
            for (int j = 0; j < bossAnimDelay.length; j++) {
                bossAnimDelay[j] = tmp[m++] & 255;
            }
            int n9 = 0;
            for (int j = 0; j < bossAttackStart.length; j++) {
                bossAttackStart[j] = n9;
                n9 += tmp[m++] & 255;
            }
            bossAttackData = new int[n9];
            for (int j = 0; j < bossAttackData.length; j++) {
                bossAttackData[j] = tmp[m++] & 255;
            }
            int n10 = 0;
            for (int j = 0; j < bossAttackIndex.length; j++) {
                bossAttackIndex[j] = n10;
                // Each boss's attack records start at the running sum of six times the per-boss
                // record count. For counts 2 and 3 the starts are 0 and 12, and the total is 30.
                n10 += 6 * (tmp[m++] & 255);
            }

            bossAttackTotal = n10;

            int n11 = 0;
            // Attack parameters are read in six-int records with the same layout as enemy frame
            // records: unsigned, unsigned, two signed offsets, unsigned, unsigned. bossAttackTotal
            // is always a multiple of six, so the loop ends on a record boundary.
            while (n11 < bossAttackTotal) {
                bossAttackParams[n11++] = tmp[m++] & 255;
                bossAttackParams[n11++] = tmp[m++] & 255;
                bossAttackParams[n11++] = tmp[m++];
                bossAttackParams[n11++] = tmp[m++];
                bossAttackParams[n11++] = tmp[m++] & 255;
                bossAttackParams[n11++] = tmp[m++] & 255;
            }
            bossSpeed = Math.max(1, 60 * tmp[m++] / 60);

            int n12 = 0;
            // The boss data supplies four box entries per boss, starting at index 0 of boxes.
            for (k = 0; k < bossCount * 4; k++) {
                boxes[n12 + k] = tmp[m++] & 255;
            }
            // endIdx points at the last boss's four-entry box. Entries 2 and 3 of that box, each
            // padded by 6, are multiplied and subtracted from 30107; for example, 20 by 14 gives
            // 26 * 20 = 520 and a limit of 29587.
            int endIdx = 0 + 4 * (bossCount - 1);
            bossBoundaryLimit = 30107
                    - (boxes[endIdx + 2] + 6) * (boxes[endIdx + 3] + 6);

            for (int j = 0; j < bossTimerBase.length; j++) {
                bossTimerBase[j] = tmp[m++];
            }
            for (int j = 0; j < bossWeight.length; j++) {
                // The signed weight byte is scaled by 350 / 2 / 100 with integer division at each
                // step: 40 gives 14000, then 7000, then 70.
                bossWeight[j] = 350 * tmp[m++] / 2 / 100;
            }
        }
        allocate(50);
    }

    private static void loadBulletData(int id) {
        byte[] d = null;
        try {

            d = DrawUtil.loadBytes(new StringBuffer().append("/bullet")
                    .append(id).append(".dat").toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        int i = 0;
        final int k = 6;
        if (d != null) {
            int n2 = 0;
            bulletGroups = d[n2++];
            bulletFramesX = d[n2++];
            bulletFramesY = d[n2++];
            bulletStride = d[n2++];
            bulletSpeed = Math.max(1, d[n2++] * 60 / 60);
            // Bullet frame data holds six ints for each group, X frame and Y frame combination.
            bulletFrameData = new int[k * bulletGroups * bulletFramesX
                    * bulletFramesY];
            for (i = 0; i < bulletFrameData.length; i++) {
                bulletFrameData[i] = d[n2++] & 255;
            }
            // Height is read before width in the file.
            bulletSpriteH = d[n2++] & 255;
            bulletSpriteW = d[n2++] & 255;
            // Bullet boxes fill four entries per height-by-width cell, starting at index 28, just
            // after the enemy box.
            int n3 = 4 * bulletSpriteH * bulletSpriteW;
            int n4 = 28;
            for (i = 0; i < n3; i++) {
                boxes[n4 + i] = d[n2++] & 255;
            }
        }
        try {
            bulletImage = DrawUtil.loadImage(new StringBuffer().append("/bullet")
                    .append(id).append(".png").toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
