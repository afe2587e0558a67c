import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas {

    private static SoundPlayer assets;
    private static int screenHeight = 0;
    private static int gameState = -1;
    private static boolean busy = false;
    private static Random random = null;
    private static int frame = 0;
    public static int levelStatus = 0;
    public static int score = 0;
    public static int actionTimer = 0;
    private static int[] indexMapA = {0, 1, 2, 3, 4, 5, 6, 7, 8};
    private static int[] frameOrder = {0, 1, 2, 3, 4, 5, 6, 7, 8};
    private static int originX = 0;
    private static int originY = 0;
    private static int cursorX2 = 0;
    private static int cursorY2 = 0;
    private static int loadedLevel = -1;
    private static int boxLeft = 0;
    private static int cursorX3 = 0;
    private static int cursorY3 = 0;
    private static int blinkTicks = 0;
    private static int bottomY = 0;
    private static int expireTicks = 0;
    private static int advancePathTrail = 0;
    private static int buttonHeight = 0;
    private static int iconHeight = 0;
    private static int markerX = 0;
    private static int markerY = 0;
    private static int markerWidth = 0;
    private static int markerHeight = 0;
    private static int choiceIndex = 0;
    private static int phaseIndex = 0;
    private static int ammo = 0;
    private static int ammoMax = 0;
    private static int bonusPhase = 0;
    private static int flashTicks = 0;
    private static int bonusPoints = 0;
    private static int comboCount = 0;
    private static int comboTimer = 0;
    private static int lastPowerup = -1;
    private static final byte[] cheatKeys = {109, 114, 116, 122, 102, 103, 104, 118, 98, 110};
    private static int[] keyHistory = new int[11];
    private static int[] cheatActions = null;
    private static int cheatMatched;
    private static int cheatState;
    private static int cheatIndex;
    private static int cheatArg;
    private static boolean flagD = false;
    private static boolean flagE = false;
    private static boolean autoFire = false;
    private static boolean flagG = false;
    private static int bonusCount = 0;
    private static int[] bufferQ = null;
    private static int[] bufferR = null;
    private static int[] bufferS = null;
    private static int[] animFrames = null;
    private static int[] animSpeeds = null;
    private static int barTargetX = 0;
    private static int barTargetY = 0;
    private static int energy = 0;
    private static int bonusCount2 = 0;
    private static int bossHealth = 0;
    private static int actionMask = 0;
    private static int actionLock = 0;
    private static int fadeState = 0;
    private static int fadeValue = 0;
    private static int difficulty = 0;
    private static boolean chaseEnabled = false;
    private static int[] particleX = null;
    private static int[] particleY = null;
    private static int[] angleX = null;
    private static int[] angleY = null;
    private static int[] phaseDuration = null;
    private static int exitX = 0;
    private static int enemyCount = 0;
    private static int enemyCapacity = 0;
    private static int[] edgeFlags = null;
    private static int[] edgeWeights = null;
    private static int[] objectHits = null;
    private static int[] objectOrder = null;
    private static int pickupHead = 0;
    private static int pickupTail = 0;
    private static int pickupCount = 0;
    private static int effectCount = 0;
    private static int[] posX = null;
    private static int[] posY = null;
    private static int[] trailDir = null;
    private static int[] speedScale = null;
    private static int eventKind = 0;
    private static int frameTick = 0;
    private static int itemFlag = 0;
    private static int[] bossPartCount = null;
    private static int[] bossTimerBase = null;
    private static int dialogCount = 0;
    private static int dialogTimer = 0;
    private static int cycleCount = 0;
    private static int dialogHeight = 0;
    private static int[] dialogTable = null;
    private static int cameraX = 0;
    private static int[] actorFlags = null;
    private static int[] actorFreeList = null;
    private static int actorHead = 0;
    private static int actorTail = 0;
    private static int actorCount = 0;
    private static int bonusType = 0;
    private static int blockCount = 0;
    private static int[] packedPoints = null;
    private static int[] effectFlags = null;
    private static int[] ghostWalls = null;
    private static int[] explosionFrames = null;
    private static int[] objectOffset = null;
    private static int[] actionDelay = null;
    private static boolean finishFlag;
    private static Image backBuffer = null;
    private static Graphics activeGraphics = null;
    private static Image background = null;
    private static Image hudImage = null;
    private static Image digitImage = null;
    private static short[] paletteBuffer = null;
    private static boolean allowDetour = false;
    private static boolean frozen = false;
    private static int percentTens = 0;
    private static int bonusLevel = 0;
    private static int[] bonusValues = null;
    private static int ceremonyStep = -1;
    private static int ceremonyTimer = -1;
    private static int endStage = -1;
    private static int endTicks = -1;
    private static int cursorMode = 0;
    private static int currentLevel = 0;
    private static byte[] saveData = null;
    private static final int[] sinTable = {-2000, -1848, -1414, -766, 0, 766, 1414, 1848, 2000, 1848, 1414, 766, 0, -766, -1414, -1848};
    private static final int[] enemyOffsetX = {0, 16, 8, -8, -16, -8, 8};
    private static final int[] enemyOffsetY = {0, 0, 16, 16, 0, -16, -16};

    private static void loadLevel(int levelIndex) {
        int pos = 0;
        byte[] levelData = DrawUtil.readBytes("/level" + levelIndex + ".dat");

        animFrames = new int[5];
        animFrames[3] = 0x32340000;
        animFrames[4] = 0x32340000;
        animSpeeds = new int[5];
        animSpeeds[3] = 0;
        animSpeeds[4] = 0;

        eventKind = frameOrder[levelData[pos++]];
        exitX = frameOrder[levelData[pos++]];
        bonusType = levelData[pos++];
        int backLevel = indexMapA[levelData[pos++] & 0xFF];
        int paletteLevel = indexMapA[levelData[pos++] & 0xFF];
        
        enemyCapacity = (levelData[pos++] & 0xFF);
        
        // Boss, enemy and power-up data are reloaded only when a different level is loaded.
        // Restarting the same level keeps them and just resets the power-up flags.
        if (loadedLevel != currentLevel) {
            loadBossData(eventKind);
            loadEnemyData(exitX);
            loadPowerups(bonusType);
        } else {
            resetPowerupFlags();
        }
        
        // Scales a byte coordinate from the 0-100 range onto the 162 x 188 play area used
        // elsewhere. For example, 50 maps to x = 81 and y = 94.
        int startX = (int) levelData[pos++] * 162 / 100;
        int startY = (int) levelData[pos++] * 188 / 100;
        byte colorA = levelData[pos++];
        byte colorB = levelData[pos++];
        
        // Packs five level bytes into fields at bits 24, 16, 12, 8 and 4; "* 60 / 60" leaves each
        // byte's value unchanged. For example, bytes 1,2,3,4,5 give 0x01023450.
        animFrames[0] = (int) levelData[pos++] * 60 / 60 << 24 | (int) levelData[pos++] << 16
                | ((int) levelData[pos++] * 60 / 60 << 12) | (int) levelData[pos++] << 8
                | ((int) levelData[pos++] * 60 / 60 << 4);
        animSpeeds[0] = levelData[pos++];

        int startX2 = (int) levelData[pos++] * 162 / 100;
        int startY2 = (int) levelData[pos++] * 188 / 100;
        byte colorC = levelData[pos++];
        byte colorD = levelData[pos++];
        
        animFrames[1] = (int) levelData[pos++] * 60 / 60 << 24 | (int) levelData[pos++] << 16
                | ((int) levelData[pos++] * 60 / 60 << 12) | (int) levelData[pos++] << 8 | ((int) levelData[pos++] * 60 / 60 << 4);
        animSpeeds[1] = levelData[pos++];
        
        dialogCount = levelData[pos++];

        if (loadedLevel != currentLevel) {
            tickBulletsLoad(dialogCount);
        }       
    
        dialogTable = new int[levelData[pos++] & 0xFF];
        for (int i = 0; i < dialogTable.length; i++) {
            dialogTable[i] = levelData[pos++] & 0xFF;
        }

        // dialogTable[2] is the number of entries, stored in pairs from index 4. Only the first
        // value of each pair goes through the same no-op "60 * x / 60" scaling.
        for (int i = 0; i < dialogTable[2]; i++) {
            dialogTable[4 + 2 * i] = 60 * dialogTable[4 + 2 * i] / 60;
        }

        animFrames[2] = (int) levelData[pos++] * 60 / 60 << 24 | (int) levelData[pos++] << 16
                | ((int) levelData[pos++] * 60 / 60 << 12) | (int) levelData[pos++] << 8 | ((int) levelData[pos++] * 60 / 60 << 4);
        animSpeeds[2] = levelData[pos++];
        dialogTimer = 60 * levelData[pos] / 60;
        frameTick = 0;
        dialogHeight = 0;
        cycleCount = 0;
        effectCount = 0;
        itemFlag = 100;
        posX = new int[96];
        posY = new int[96];
        trailDir = new int[96];
        // bufferQ, bufferR and bufferS must already be allocated before this runs; this method
        // only writes slot 0.
        bufferQ[0] = startX;
        bufferR[0] = startY;
        // Every trail slot starts on the start point, so the first drawn trail does not stretch
        // back to the origin.
        for (int i = 0; i < posX.length; i++) {
            posX[i] = startX;
            posY[i] = startY;
        }
        // Packs colorB from bit 16 and colorA from bit 12, with the low bit set.
        bufferS[0] = (int) colorB << 16 | (int) colorA << 12 | 0 | 1;
        advanceAction(0);

        cameraX = 0;

        enemyCount = 0;
        
        if (exitX != 7) {
            for (int i = 0; i < edgeFlags.length; i++) {
                addEnemy(startX2 + enemyOffsetX[i], startY2 + enemyOffsetY[i],
                        colorC < 0 ? (4 + i * (16 / enemyCapacity)) % 16 : colorC,
                        colorD);
            }
        }
        
        //overwrite color palette
        if (loadedLevel != currentLevel) {
            byte[] paletteData = DrawUtil.readBytes("/_palettes.dat");
            // Each palette is 96 entries long; paletteBuffer.length entries are copied starting at
            // the chosen palette.
            int paletteOffset = paletteLevel * 96;
            if (paletteData != null) {
                int outIdx = 0;
                for (int j = 0; j < paletteBuffer.length; j++) {
                    paletteBuffer[outIdx++] = (short) (paletteData[paletteOffset++] & 0xFF);
                }
            }
            background = DrawUtil.loadImage("/level" + paletteLevel + ".png", paletteBuffer);
        }
        
        hudImage = DrawUtil.loadImage("/level" + backLevel + ".png");
        activeGraphics.setClip(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
        // The level image is drawn once into the back buffer, so the reference can be dropped
        // right after.
        DrawUtil.drawImage(activeGraphics, hudImage, 0, 0, 0); //draw the level image into the back buffer
        hudImage = null; //release img

        //draw the power-ups of the first two groups
        int baseX = explosionFrames[0];
        int baseY = explosionFrames[1];
        int clipW = explosionFrames[4];
        int clipH = explosionFrames[5];
        // Stops at the first power-up of group 2 or higher. This relies on loadPowerups storing
        // the entries in ascending group order.
        for (int idx = 0; idx < blockCount && ((effectFlags[idx] >> 4) & 0xF) < 2; idx++) {
            int px = ((packedPoints[idx] >> 16) & 0xFFFF) - explosionFrames[2];
            int py = (packedPoints[idx] & 0xFFFF) - explosionFrames[3];
            // Clips to one power-up cell so only that cell of digitImage is copied.
            activeGraphics.setClip(px, py, clipW, clipH);
            DrawUtil.drawImage(activeGraphics, digitImage, px - baseX, py - baseY, 0);
        }

        loadedLevel = levelIndex;
    }

    private static void loadPowerups(int index) {
        blockCount = 0;
        if (index < 0) {
            return;
        }
        byte[] data = null;
        int pos = 0;
        try {
            data = DrawUtil.readBytes("powerup" + index + ".dat");
        } catch (Exception ex) {
            (ex).printStackTrace();
        }
        if (data != null) {
            byte countA = data[pos++];
            byte countB = data[pos++];
            byte countC = data[pos++];
            int total = countA + countB + countC; 
            
            packedPoints = new int[total];
            effectFlags = new int[total];
            ghostWalls = new int[total * 5];
            actionDelay = new int[total];

            for (int group = 0; group < 3; group++) {
                // The group sizes are the first three bytes, the same ones read as countA to
                // countC.
                byte groupSize = data[group];
                for (int item = 0; item < groupSize; item++) {
                    byte xTile = data[pos++];
                    byte xSub = data[pos++];
                    // Converts tile and sub-tile bytes to a pixel position. For example, xTile 50
                    // and xSub 2 give 6 + 75 + 20 = 101.
                    int px = 6 + xTile * 151 / 100 + xSub * 10;
                    byte yTile = data[pos++];
                    byte ySub = data[pos++];
                    int py = 6 + yTile * 177 / 100 + ySub * 10;
                    
                    //Set the position x 16bit, y 16bit
                    packedPoints[blockCount] = px << 16 | py;                  
                    //group in bits 4-7, lowest bit marks the state
                    effectFlags[blockCount] = group << 4 | 0x1;
                    //corners of the 10x10 box: top left, top right, bottom right, bottom left, then top left again
                    ghostWalls[blockCount * 5 + 0] = (px - objectOffset[0]) << 16 | py - objectOffset[1];
                    ghostWalls[blockCount * 5 + 1] = (px - objectOffset[0] + 10 - 1) << 16 | py - objectOffset[1];
                    ghostWalls[blockCount * 5 + 2] = (px - objectOffset[0] + 10 - 1) << 16 | py - objectOffset[1] + 10 - 1;
                    ghostWalls[blockCount * 5 + 3] = (px - objectOffset[0]) << 16 | py - objectOffset[1] + 10 - 1;
                    ghostWalls[blockCount * 5 + 4] = (px - objectOffset[0]) << 16 | py - objectOffset[1];

                    blockCount++;
                }
            }
        }
    }

    private static void resetPowerupFlags() {
        for (int idx = 0; idx < blockCount; idx++) {
            // Clears bits 8-11 and sets the state bit again. The group stored in bits 4-7 is kept.
            effectFlags[idx] &= ~0xF00;
            effectFlags[idx] |= 0x1;
        }
    }

    private static void resetTracks() {
        pickupHead = 0;
        pickupTail = 0;
        pickupCount = 0;
        // Puts the free list back into identity order and clears every hit counter.
        for (int idx = 0; idx < objectOrder.length; idx++) {
            objectOrder[idx] = idx;
        }
        for (int idx = 0; idx < objectHits.length; idx++) {
            objectHits[idx] = 0;
        }
    }

    private static void resetTrackFlags() {
        actorHead = 0;
        actorTail = 0;
        actorCount = 0;
        // Same reset as resetTracks, for the actor pool.
        for (int idx = 0; idx < actorFreeList.length; idx++) {
            actorFreeList[idx] = idx;
        }
        for (int idx = 0; idx < actorFlags.length; idx++) {
            actorFlags[idx] = 0;
        }
    }

    private static void processCheatKey(int value) {
        //shift the key history left and append the new key
        int idx;
        // keyHistory is a sliding window holding the last 11 keys, newest at the end.
        for (idx = 0; idx < keyHistory.length - 1; idx++) {
            keyHistory[idx] = keyHistory[idx + 1];
        }
        keyHistory[idx] = value;
        
        int found = -1;
        
        switch (cheatState) {
            case 0:
                for (int seq = 0; seq < encodedNames.length; seq++) {
                    for (idx = 0; idx < encodedNames[seq].length; idx++) {
                        // Compares each sequence against the tail of the history, so a sequence
                        // matches on the key that completes it.
                        if (encodedNames[seq][idx] != keyHistory[keyHistory.length - encodedNames[seq].length + idx]) {
                            break;
                        }
                    }
                    if (idx == encodedNames[seq].length) {
                        cheatMatched = 1;
                        switch (cheatActions[seq]) {
                            case 0:
                                flagG = !flagG;
                                break;
                            case 1:
                                cheatState = 1;
                                break;
                            case 2:
                                cheatState = 2;
                                bonusCount = 0;
                                break;
                            case 3:
                                flagE = true;
                                break;
                            case 4:
                                flagD = true;
                                break;
                            case 5:
                                energy = 1;
                                break;
                            case 6:
                                autoFire = true;
                                // cheatMatched is cleared before the state change, unlike the
                                // other actions.
                                cheatMatched = 0;
                                changeState(3);
                                break;
                        }
                    }
                }
                break;
            case 1:
                cheatIndex = -1;
                // Only the first cheatKeys.length - 3 keys are accepted as a selection. If none
                // match, cheatIndex stays -1.
                for (idx = 0; idx < cheatKeys.length - 3; idx++) {
                    if (cheatKeys[idx] == keyHistory[keyHistory.length - 1]) {
                        cheatIndex = idx;
                        break;
                    }
                }
                cheatState = 0;
                break;
            case 2:
                found = -1;
                // With duplicates the last matching index wins. If no key matches, found stays -1.
                for (idx = 0; idx < cheatKeys.length; idx++) {
                    if (cheatKeys[idx] == keyHistory[keyHistory.length - 1]) {
                        found = idx;
                    }
                }
                switch (bonusCount) {
                    case 0:
                        // Two-key level entry. The first key gives the tens digit (0 or 1) and the
                        // second the units. Tens 0 accepts 1..9 and tens 1 accepts 0..6, so the
                        // level is 1..16, passed to startLevel zero-based. For example, indices 1
                        // then 3 give level 13, so startLevel(12).
                        if (found < 2) {
                            cheatArg = found * 10;
                            bonusCount = 1;
                        } else {
                            cheatArg = -1;
                            cheatState = 0;
                        }
                        break;
                    case 1:
                        if (cheatArg == 0 && found > 0) {
                            cheatArg = found;
                            startLevel(cheatArg - 1);
                            // Makes onKeyPressed swallow the next key press, so the key that
                            // finished the entry does no more.
                            busy = true;
                        } else if (cheatArg > 0 && found < 7) {
                            cheatArg += found;
                            startLevel(cheatArg - 1);
                            busy = true;
                        } else {
                            cheatArg = -1;
                        }
                        cheatState = 0;
                        break;
                    default:
                        break;
                }
        }
    }

    public static void onKeyPressed(int key) {
        // Cheat keys are tracked before any state check, so they work on every screen and even
        // while levelStatus is negative.
        processCheatKey(key);
        if (levelStatus < 0) {
            return;
        }
        if (busy) {
            busy = false;
            return;
        }
        int next = 0;
        switch (gameState) {
            case 0:
                if (KeyMap.isFireKey(key)) {
                    next = 1;
                    break;
                }
                return;
            case 1:
                if (bossHealth > 1) {
                    return;
                }
                if (KeyMap.isFireKey(key) && !allowDetour && bossHealth == 0) {
                    allowDetour = true;
                }
                return;
            case 2:
                if (KeyMap.isFireKey(key) && bonusPhase == 2) {
                    addScore(bonusPoints);
                    saveData[0]++;
                    // The counter is a byte compared as 0..255, so it wraps after 255. Every tenth
                    // value sets saveData[1].
                    if (((saveData[0] & 0xFF) % 10) == 0) {
                        saveData[1] = 1;
                    }
                    hasSaveData();
                    // Level index 15 is the last one; finishing it leads to state 7 instead of the
                    // next level.
                    if (cursorY2 == 15) {
                        next = 7;
                        break;
                    } else {
                        startLevel(cursorY2 + 1);
                    }
                }
                return;
            case 3:
                stopSound();
                if (KeyMap.isFireKey(key)) {
                    unloadLevel();
                }
                return;
            case 4:
                if (KeyMap.isFireKey(key)) {
                    choiceIndex = 0;
                    // The first fire press only moves to phase 2; a second press is needed to
                    // start.
                    if (phaseIndex < 2) {
                        phaseIndex = 2;
                        return;
                    }
                    stopSound();
                    startLevel(0);
                }
                return;
            case 5:
                if (KeyMap.isFireKey(key)) {
                    ammo = 0;
                    if (ammoMax < 2) {
                        ammoMax = 2;
                        return;
                    }
                    stopSound();
                    next = 6;
                    break;
                }
                return;
            case 6:
                if (KeyMap.isFireKey(key)) {
                    unloadLevel();
                }
                return;
            case 7:
                if (KeyMap.isFireKey(key)) {
                    // Each press in state 7 adds the score bonus before moving to state 5.
                    addScore(2000000);
                    next = 5;
                    break;
                }
                return;
            default:
                return;
        }
        changeState(next);
    }
    
    public static void updateGame() {
        if (levelStatus < 0) {
            if (actionTimer > 0) {
                layoutScreen();
            }
            return;
        }
        if (score < 0) {
            if (actionTimer > 0) {
                restartLevel();
            }
            return;
        }
        frame++;
        System.currentTimeMillis();
        switch (gameState) {
            case 1:
                if (endStage < 0) {
                    if (percentTens > 79) {
                        resetIntro();
                        return;
                    }
                    
                    updateScene();

                    expirePickups();

                    if (!frozen && bossHealth < 2) {
                        int keys;
                        // Each direction accepts either of two key bits; if several are held, the
                        // earlier direction wins.
                        if (((keys = KeyMap.keyState) & 0x81) > 0) {
                            setDirection(0);
                        } else if ((keys & 0x808) > 0) {
                            setDirection(1);
                        } else if ((keys & 0x2002) > 0) {
                            setDirection(2);
                        } else if ((keys & 0x204) > 0) {
                            setDirection(3);
                        }

                        rgbFlashPlayer();

                        tickBlocks();

                        tickCooldown();

                        if (blockCount > 0) {
                            buttonCheck();
                        }

                        if (finishFlag) {
                            setAreaStatus();
                        }
                    }

                    // The ceremony advances one step every 21+ ticks. Play unfreezes after step 2,
                    // and step 6 ends it and enables the chase.
                    if (ceremonyStep >= 0 && ceremonyTimer > 20) {
                        if (ceremonyStep == 6) {
                            ceremonyStep = -1;
                            ceremonyTimer = -1;
                            energy = 0;
                            chaseEnabled = true;
                            return;
                        }
                        int step = ceremonyStep + 1;
                        ceremonyStep = step;
                        if (step > 2) {
                            frozen = false;
                        }
                        ceremonyTimer = 0;
                        return;
                    }

                    break;
                }
                switch (endStage) {
                    case 0:
                        if (enemyCount > 0) {
                            for (int idx = 0; idx < edgeFlags.length; idx++) {
                                if ((edgeFlags[idx] & 0x1) != 0 && ((edgeFlags[idx] >> 8) & 0xF) == 0) {
                                    edgeWeights[idx] = 0;
                                    setUnitState(idx, 1);
                                }
                            }
                        }
                        // No break here: stage 0 falls through so the enemy check of stage 1 runs
                        // in the same tick.
                        endStage = 1;
                        // continues with the enemy check of stage 1
                    case 1:
                        if (enemyCount == 0) {
                            resetTracks();
                            endStage = 2;
                            endTicks = 0;
                            cursorMode = 0;
                        } else {
                            tickBlocks();

                            expirePickups();
                        }
                        break;
                    case 2:
                        if (cursorMode > 32) {
                            resetTracks();
                            endStage = 3;
                            endTicks = 0;
                            return;
                        }
                        
                        // cursorMode sweeps 0..32 along the trail. For example, with bossPartCount
                        // 5 and cursorMode 16, the segment is 4 * 16 / 32 = 2, multiplied by
                        // speedScale.
                        int partGroup = speedScale[effectCount] * ((bossPartCount[effectCount] - 1) * cursorMode / 32);
                        // Gives a random offset in roughly [-base/2, base/2) around the trail
                        // point.
                        int randY = Math.abs(random.nextInt()) % bossTimerBase[effectCount] - bossTimerBase[effectCount] / 2;
                        int randX = Math.abs(random.nextInt()) % bossTimerBase[effectCount] - bossTimerBase[effectCount] / 2;
                        
                        readyObject(posX[0 + partGroup] + randY, posY[0 + partGroup] + randX, 0, 0);

                        cursorMode++;
                        break;
                    case 3:
                        // Random explosions over the whole 162 x 188 area for about 60 ticks, then
                        // the result screen.
                        if (endTicks > 60) {
                            endStage = -1;
                            endTicks = -1;
                            changeState(2);
                            break;
                        }
                        expirePickups();
                        readyObject(Math.abs(random.nextInt()) % 162, Math.abs(random.nextInt()) % 188, 0, 0);
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                if (bonusPhase == 0 && flashTicks > 20) {
                    if (percentTens < 80 || flagD) {
                        bonusPoints = 100000;
                        bonusPhase = 2;
                    } else {
                        if (difficulty == 1 || flagE) {
                            bonusPoints = 1000000;
                            bonusPhase = 2;
                        } else {
                            // Percentages 80..98 map to bonusValues 0..18; 99 and above map to 19
                            // + bonusLevel.
                            int idx = percentTens < 99 ? percentTens - 80 : 19 + bonusLevel;
                            bonusPoints = bonusValues[idx];
                            bonusPhase = 1;
                            comboTimer = 24;
                            comboCount = idx;
                        }
                    }
                }
                if (bonusPhase == 1 && flashTicks > 0) {
                    comboTimer--;
                    // comboTimer counts down from 24 each flashing tick. Phase 2 starts when it
                    // drops below comboCount, which is capped at 24 afterwards.
                    if (comboTimer < comboCount) {
                        bonusPhase = 2;
                        comboTimer = comboCount > 24 ? 24 : comboCount;
                    }
                    flashTicks = 0;
                    break;
                }
                break;
        }
    }

    private static void resetIntro() {
        endStage = 0;
        endTicks = 0;
    }

    private static void updateScene() {
        
        if (phaseDuration[bossHealth] > 0) {
            if (actionLock == phaseDuration[bossHealth]) {
                // When phase 2 runs out, a life is taken unless flagG is set. Below zero lives the
                // game is over, but the level is still reset.
                if (bossHealth == 2) {
                    if (!flagG) {
                        bonusCount2--;
                    }
                    if (bonusCount2 < 0) {
                        changeState(3);
                    }
                    resetLevel();
                }
                setMoveMode(0);
            }
        }
        
        switch (bossHealth) {
            case 0:
                if ((actionMask & 4) == 0 && frame % 4 == 0 && energy > 0) {
                    if (--energy == 0) {
                        ceremonyStep = 0;
                        ceremonyTimer = 0;
                        frozen = true;
                    }
                }
                break;
            case 2:
                int stepX = 0;
                int stepY = 0;
                int shiftTrail = 0;
                if (frame % 2 == 0) {
                    shiftTrail = 1;
                }
                for (int idx = 0; idx < 16; idx++) {
                    if (shiftTrail != 0) {
                        // Each particle keeps 3 trail points at idx*3..idx*3+2, shifted back every
                        // other frame.
                        for (int layer = 2; layer > 0; layer--) {
                            particleX[idx * 3 + layer] = particleX[idx * 3 + layer - 1];
                            particleY[idx * 3 + layer] = particleY[idx * 3 + layer - 1];
                        }
                    }
                    // Fixed-point motion in thousandths. Index + 4 is a quarter turn further in
                    // the 16-step table, so x and y move along a circle. For example, 2 * 1414 =
                    // 2828 gives a step of 2, and 828 is carried over.
                    angleX[idx] += 2 * sinTable[(idx + 4) % 16];
                    angleY[idx] += 2 * sinTable[idx % 16];
                    stepX = angleX[idx] / 1000;
                    stepY = angleY[idx] / 1000;
                    angleX[idx] %= 1000;
                    angleY[idx] %= 1000;
                    particleX[idx * 3] += stepX;
                    particleY[idx * 3] += stepY;
                }
                // On frames where the trail shifted, the method returns here, skipping the shared
                // break.
                if (shiftTrail != 0) {
                    return;
                }
                break;
            case 3:
                int fadeLevel = fadeValue & 0xFFFF;
                switch (fadeState) {
                    case 0:
                        // The fade level moves down to 125, then up to 188, and then holds for
                        // more than 10 ticks of actionLock before leaving the phase.
                        if ((fadeLevel -= 4) < 125) {
                            fadeLevel = 125;
                            fadeState = 1;
                        }
                        break;
                    case 1:
                        if ((fadeLevel += 6) > 188) {
                            fadeLevel = 188;
                            actionLock = 0;
                            fadeState = 2;
                            playSound(lastPowerup);
                        }
                        break;
                    case 2:
                       if (actionLock > 10) {
                            barTargetX = 80;
                            barTargetY = 188;
                            setMoveMode(0);
                        }
                        break;
                }
                // Only the low 16 bits hold the fade level; the upper half of fadeValue is kept.
                fadeValue = fadeValue & 0xFFFF0000 | fadeLevel;
                break;
        }
    }
   
}
