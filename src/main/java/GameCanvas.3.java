public final class GameCanvas {
    private static SoundPlayer assets;
    private static boolean paused = false;
    private static int frame = 0;
    public static int score = 0;
    private static int[] frameOrder = {0, 1, 2, 3, 4, 5, 6, 7, 8};
    private static int originX = 0;
    private static int originY = 0;
    private static int baseLimit = 0;
    private static int loadedLevel = -1;
    private static int[] levelData = null;
    private static int comboBase = 0;
    private static int comboTimer = 0;
    private static int bottomRow = 0;
    private static int boostTimer = 0;
    private static int spare = 0;
    private static int scratchX = 0;
    private static int scratchY = 0;
    private static int animStep = 0;
    private static boolean diveFlag = false;

    // per-entity data: slot 0 is the boss, slots 1..10 enemies, slots 11.. projectiles
    private static int[] stepRemainders = null;
    private static int[] posX = null;
    private static int[] posY = null;
    private static int[] spriteState = null;
    // per-kind movement settings: speed in the top byte, flags
    private static int[] kindSpeed = null;
    private static int[] kindFlags = null;

    // player cursor
    private static int cursorX = 0;
    private static int cursorY = 0;
    private static int moveMode = 0;
    private static int cycleTimer = 0;
    private static int direction = 0;
    private static int borderSegment = 0;
    private static int boostState = 0;
    private static int nextShotFrame = 0;
    private static int drawDistance = 0;
    private static boolean alwaysVulnerable = false;
    private static int[] cursorBox = null;

    // enemies
    private static int enemyCount = 0;
    private static int burstCount = 0;
    private static int[] enemyFlags = null;
    private static int[] enemyTimers = null;

    // effects
    private static int[] effectPos = null;
    private static int[] effectFlags = null;
    private static int[] effectTimers = null;
    private static int[] effectFreeList = null;
    private static int effectHead = 0;
    private static int effectTail = 0;
    private static int effectCount = 0;
    private static int[] effectDurations = null;

    // boss
    private static int bossKind = 0;
    private static int[] bodyX = null;
    private static int[] bodyY = null;
    private static int[] bodyDir = null;
    private static int[] bodySpacing = null;
    private static int bossState = 0;
    private static int bossType = 0;
    private static int bossTimer = 0;
    private static int waveDelay = 0;
    private static int[] stateDurations = null;
    private static int[] bodyLengths = null;
    private static int attackMode = 0;
    private static int attackStamp = 0;
    private static int lastAttackStamp = 0;
    private static int waveIndex = 0;
    private static int burstIndex = 0;
    private static int nextWave = 0;
    private static int nextBurst = 0;
    private static int burstBaseDir = 0;
    private static int[] attackPattern = null;
    private static int bossBulletCount = 0;
    private static int[] directionSpeeds = null;
    private static int[] frameBoxes = null;

    // projectiles
    private static int[] bulletFlags = null;
    private static int[] bulletTimers = null;
    private static int[] bulletFreeList = null;
    private static int bulletHead = 0;
    private static int bulletTail = 0;
    private static int bulletCount = 0;

    // playfield border and obstacles
    private static int[] borderPoints = null;
    private static int borderPointCount = 0;
    private static int blockCount = 0;

    // items
    private static int[] itemFlags = null;
    private static int[] itemNextState = null;
    private static int[] itemTimers = null;
    private static int[] powerDurations = null;
    private static int[] itemLifetimes = null;

    // line drawn by the player and the fuse chasing along it
    private static int[] trailPoints = null;
    private static int trailLength = 0;
    private static int closingSegment = 0;
    private static int[] fusePath = null;
    private static int fuseSegment;
    private static int fuseDirection;
    private static int fuseCounter;
    private static boolean fuseActive;
    private static boolean drawHeld = false;
    private static boolean bulletsFrozen = false;
    private static final int[] ENEMY_NEXT_STATE = {0, 2, -1};
    private static final int[] ENEMY_LIFETIME = {-1, 6, 12};
    private static final int[] DIR_X = {0, 1, 0, -1};
    private static final int[] DIR_Y = {-1, 0, 1, 0};

    private static void playerMove() {
        // The value-2 bit of boostState stops the boss for this frame, and its timers and state
        // changes are skipped too.
        if ((boostState & 2) > 0) {
            return;
        }
        int x = posX[0];
        int y = posY[0];
        // A duration of 0 or less means the state never times out. Otherwise the boss cycles
        // through states 0 to 5 and wraps back to 0.
        if (stateDurations[bossState] > 0 && bossTimer > stateDurations[bossState]) {
            setBossState((bossState + 1) % 6);
        }
        // spriteState packs the 16-way heading in bits 12-15, the kind in bits 8-11 and the active
        // flag in bit 0. The same layout is written by addProjectile.
        int dir = spriteState[0] >> 12 & 0xf;
        int frameOffset = getFrameOffset(0, 0);
        // The top byte of kindSpeed is the speed in tenths of a step per frame. stepRemainders
        // keeps the leftover tenths so slow speeds still move. For example, 25 gives 2 steps and
        // keeps 5; the next frame then adds 25 to make 30, which gives 3 steps and keeps 0.
        int speed = kindSpeed[0];
        int flags = kindFlags[0];
        // Flag 0x10 takes the speed per heading from directionSpeeds instead of the fixed top
        // byte.
        if ((flags & 0x10) > 0) {
            stepRemainders[0] += directionSpeeds[dir];
        } else {
            stepRemainders[0] += speed >> 24 & 0xff;
        }
        int steps = stepRemainders[0] / 10;
        stepRemainders[0] %= 10;
        // periodically turn by the sprite's rotation step
        if (bossType == 0 && bossState != 3 && bossState != 4 && (bossTimer & 0x1f) == 0) {
            int turn = spriteState[0] >> 16 & 0xf;
            spriteState[0] &= ~0xf000;
            spriteState[0] |= (dir + 3 * turn & 0xf) << 12;
        }
        switch (bossState) {
            case 0:
                moveEntity(0, speed, flags, 0, frameOffset, steps);
                break;
            case 1:
                {
                    int scaledSteps = steps;
                    switch (bossType) {
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 6:
                        case 7:
                        case 8:
                            // The step count eases from the full value down to 1 as bossTimer
                            // nears stateDurations[1]. With 5 steps, a duration of 40 and a timer
                            // of 20, this gives 1 + 4 * 20 / 40 = 3.
                            scaledSteps = 1 + (steps - 1) * (stateDurations[1] - bossTimer) / stateDurations[1];
                            break;
                        default:
                            break;
                    }
                    moveEntity(0, speed, flags, 0, frameOffset, scaledSteps);
                    return;
                }
            case 2:
                if (bossType == 0) {
                    // Type 0 keeps turning in state 2 until its heading points straight at the
                    // cursor, then starts the attack.
                    if (dir == directionTo(x, y, cursorX, cursorY)) {
                        setBossState(3);
                        return;
                    }
                    moveEntity(0, speed, flags, 0, frameOffset, steps);
                    bodyDir[0] = spriteState[0] >> 12 & 0xf;
                }
                return;
            case 3:
                {
                    // the body follows the head
                    for (int s = 0; s < steps; s++) {
                        for (int k = 95; k > 0; k--) {
                            bodyX[k] = bodyX[k - 1];
                            bodyY[k] = bodyY[k - 1];
                            bodyDir[k] = bodyDir[k - 1];
                        }
                    }
                    // Layout of attackPattern: [0] holds flags (bit 0 aims relative to
                    // burstBaseDir, bit 1 re-aims every wave). [1] is the wave count and [2] the
                    // burst count. Each burst then has a pair at 3+2i (offset of its shot list)
                    // and 4+2i (frames to wait). After that come the shot lists, each a count
                    // followed by directions.
                    int waveTotal = attackPattern[1];
                    int burstTotal = attackPattern[2];
                    // A negative waveIndex or burstIndex means the next wave or burst has not
                    // started yet. Both are set to -1 to move on.
                    if (waveIndex < 0) {
                        waveIndex = nextWave++;
                        burstIndex = -1;
                        nextBurst = 0;
                    }
                    if (burstIndex < 0) {
                        burstIndex = nextBurst++;
                        waveDelay = 0;
                        int base = 3 + 2 * burstTotal + attackPattern[3 + 2 * burstIndex];
                        int shotCount = attackPattern[base];
                        // The aim is taken from the cursor on the first wave, and on every wave if
                        // flag bit 1 is set. Otherwise the earlier aim is kept.
                        if ((attackPattern[0] & 2) != 0 || waveIndex == 0) {
                            burstBaseDir = directionTo(x, y, cursorX, cursorY);
                        }
                        for (int s = 0; s < shotCount; s++) {
                            addProjectile(x, y, (attackPattern[0] & 1) != 0
                                    ? (burstBaseDir + attackPattern[base + 1 + s]) % 16
                                    : attackPattern[base + 1 + s], 0);
                        }
                        lastAttackStamp = attackStamp;
                        // Type 7 also spawns burstCount enemies spread evenly over 16 directions.
                        // This happens only when no enemies are alive and the enemy frame box is
                        // smaller than the boss frame box.
                        if (bossType == 7 && enemyCount == 0) {
                            int enemyFrame = getFrameOffset(1, 0);
                            if (frameBoxes[enemyFrame + 2] * frameBoxes[enemyFrame + 3]
                                    < frameBoxes[frameOffset + 2] * frameBoxes[frameOffset + 3]) {
                                for (int s = 0; s < burstCount; s++) {
                                    spawnEnemy(posX[0], posY[0], s * 16 / burstCount, 1);
                                }
                            }
                        }
                    }
                    // The post-increment means the burst waits its delay plus one frame before
                    // going on.
                    if (waveDelay++ > attackPattern[4 + 2 * burstIndex]) {
                        // In attack mode 2 the boss moves on only after every boss bullet is gone.
                        // bossBulletCount is kept by addProjectile and removeProjectile.
                        if (attackMode == 2) {
                            if (bossBulletCount == 0) {
                                setBossState(4);
                                return;
                            }
                            moveEntity(0, speed, flags, 0, frameOffset, steps);
                            return;
                        }
                        if (nextBurst == burstTotal) {
                            if (nextWave == waveTotal) {
                                // Once all waves are done, the attack ends only when the head is
                                // back over the tail position, meaning the body has caught up.
                                int tail = (bodyLengths[bossKind] - 1) * bodySpacing[bossKind];
                                if (posX[0] == bodyX[tail] && posY[0] == bodyY[tail]) {
                                    setBossState(4);
                                    return;
                                }
                                return;
                            }
                            waveIndex = -1;
                            return;
                        }
                        burstIndex = -1;
                        return;
                    }
                    return;
                }
            case 4:
                switch (bossType) {
                    case 3:
                    case 7:
                        moveEntity(0, speed, flags, 0, frameOffset, steps);
                        break;
                    default:
                        break;
                }
                return;
            case 5:
                {
                    int scaledSteps = steps;
                    switch (bossType) {
                        case 1:
                        case 2:
                        case 4:
                        case 6:
                        case 8:
                            // This ramps the other way from state 1: it goes from 1 step up to
                            // full speed as bossTimer grows. It is scaled by stateDurations[1],
                            // not by stateDurations[5].
                            scaledSteps = 1 + (steps - 1) * bossTimer / stateDurations[1];
                            break;
                        default:
                            break;
                    }
                    moveEntity(0, speed, flags, 0, frameOffset, scaledSteps);
                    break;
                }
            default:
                return;
        }
        // bodyDir[0] mirrors the head heading so the body history records it.
        bodyDir[0] = spriteState[0] >> 12 & 0xf;
    }

    private static void enemyMove() {
        if (enemyCount == 0) {
            return;
        }
        for (int k = 0; k < enemyFlags.length; k++) {
            if ((enemyFlags[k] & 1) != 0) {
                int type = enemyFlags[k] >> 8 & 0xf;
                // ENEMY_LIFETIME of -1 means the enemy never times out. Type 1 moves to state 2
                // after 6 ticks, and type 2 to state -1 after 12.
                if (ENEMY_LIFETIME[type] > 0 && enemyTimers[k] > ENEMY_LIFETIME[type]) {
                    setEnemyState(k, ENEMY_NEXT_STATE[type]);
                }
            }
            // Enemies are frozen by the same boost bit as the boss, but their lifetimes still run
            // out.
            if ((boostState & 2) <= 0) {
                int dir = spriteState[1 + k] >> 12 & 0xf;
                int frameOffset = getFrameOffset(1, k);
                int speed = kindSpeed[1];
                int flags = kindFlags[1];
                if ((flags & 0x10) > 0) {
                    stepRemainders[1 + k] += directionSpeeds[dir];
                } else {
                    stepRemainders[1 + k] += speed >> 24 & 0xff;
                }
                int steps = stepRemainders[1 + k] / 10;
                stepRemainders[1 + k] %= 10;
                moveEntity(1, speed, flags, k, frameOffset, steps);
            }
        }
    }

    private static void addProjectile(int x, int y, int dir, int type) {
        // The projectile free list is a ring. Slots are taken at bulletHead and given back at
        // bulletTail, and bulletCount stops it from overrunning when full. Projectile slot k lives
        // at entity index 11 + k.
        if (bulletCount == bulletFreeList.length) {
            return;
        }
        int slot = bulletFreeList[bulletHead];
        posX[11 + slot] = x;
        posY[11 + slot] = y;
        spriteState[11 + slot] = dir << 12 | type << 8 | 1;
        bulletFlags[slot] = type << 8 | 1;
        bulletTimers[slot] = 0;
        if (attackMode == 2 && type == 0) {
            bossBulletCount++;
        }
        bulletHead = (bulletHead + 1) % bulletFreeList.length;
        bulletCount++;
    }

    private static void removeProjectile(int slot) {
        // The active check makes a second removal of the same slot do nothing. Without it the slot
        // would be queued twice in the free list.
        if ((bulletFlags[slot] & 1) != 0) {
            bulletFreeList[bulletTail] = slot;
            bulletTail = (bulletTail + 1) % bulletFreeList.length;
            if (attackMode == 2 && (bulletFlags[slot] >> 8 & 0xf) == 0) {
                bossBulletCount--;
            }
            bulletFlags[slot] = 0;
            bulletCount--;
        }
    }

    private static void moveProjectiles() {
        // Comparing the difference instead of frame > nextShotFrame keeps the test working if
        // frame wraps around. The player fires once every 12 frames.
        if (frame - nextShotFrame > 0) {
            if ((boostState & 8) > 0) {
                // The cursor has 4 directions and projectiles have 16, so direction * 4 converts
                // one to the other. The spread shot adds one direction to each side; for example,
                // heading 0 gives 0, 1 and 15.
                addProjectile(cursorX, cursorY, direction * 4, 1);
                nextShotFrame = frame + 12;
            } else if ((boostState & 0x10) > 0) {
                addProjectile(cursorX, cursorY, direction * 4, 2);
                addProjectile(cursorX, cursorY, (direction * 4 + 1) % 16, 2);
                addProjectile(cursorX, cursorY, (direction * 4 + 15) % 16, 2);
                nextShotFrame = frame + 12;
            }
        }
        if (bulletCount == 0) {
            return;
        }
        for (int k = 0; k < bulletFlags.length; k++) {
            if ((bulletFlags[k] & 1) != 0) {
                int type = bulletFlags[k] >> 8 & 0xf;
                // While the value-2 bit is set, only the boss's type 0 projectiles stop. Player
                // shots keep flying.
                if (!bulletsFrozen && ((boostState & 2) <= 0 || type != 0)) {
                    int frameOffset = getFrameOffset(type + 2, k);
                    int speed = kindSpeed[type + 2];
                    int flags = kindFlags[type + 2];
                    stepRemainders[11 + k] += speed >> 24 & 0xff;
                    int steps = stepRemainders[11 + k] / 10;
                    stepRemainders[11 + k] %= 10;
                    moveEntity(2, speed, flags, k, frameOffset, steps);
                    // remove projectiles that left the visible area
                    if ((bulletFlags[k] & 1) != 0 && (flags & 4) == 0) {
                        int bx = posX[11 + k];
                        int by = posY[11 + k];
                        if (bx + frameBoxes[frameOffset + 2] < -originX - 16 - 0
                                || bx - frameBoxes[frameOffset + 2] > originX + 16 + 162
                                || by + frameBoxes[frameOffset + 3] < -originY - 16 - 0
                                || by - frameBoxes[frameOffset + 3] > originY + 16 + 188) {
                            removeProjectile(k);
                        }
                    }
                }
            }
        }
    }

    private static void spawnEffect(int x, int y, int type, int extra) {
        if (effectCount == effectFreeList.length) {
            return;
        }
        int slot = effectFreeList[effectHead];
        // Positions are packed with x in the high 16 bits and y in the low 16 bits, so each
        // coordinate must fit in 0..65535. The same packing is used for the border, trail and fuse
        // points.
        effectPos[slot] = x << 16 | y;
        effectHead = (effectHead + 1) % effectFreeList.length;
        effectFlags[slot] = 0;
        if (extra > 0) {
            // Bits 16 and up hold the extra value. Bits 8-11 hold the type and bit 0 the active
            // flag.
            effectFlags[slot] |= extra << 16;
        }
        effectFlags[slot] |= type << 8 | 1;
        effectTimers[slot] = 0;
        effectCount++;
    }

    private static void removeEffect(int slot) {
        // removeEffect does not check the active flag, so callers must only pass live slots.
        effectFreeList[effectTail] = slot;
        effectTail = (effectTail + 1) % effectFreeList.length;
        effectFlags[slot] = 0;
        effectCount--;
    }

    private static void updateEffects() {
        if (effectCount == 0) {
            return;
        }
        for (int k = 0; k < effectFlags.length; k++) {
            if ((effectFlags[k] & 1) != 0) {
                int type = effectFlags[k] >> 8 & 0xf;
                // A duration of 0 or less keeps the effect until it is removed some other way.
                if (effectDurations[type] > 0 && effectTimers[k] > effectDurations[type]) {
                    removeEffect(k);
                }
            }
        }
    }

    private static void tickTiles() {
        // A negative fuseCounter is a start delay that counts up to 0 one frame at a time.
        if (fuseCounter < 0) {
            fuseCounter++;
            return;
        }
        if ((boostState & 2) > 0) {
            return;
        }
        // The cursor is written just past the last trail point so the fuse can chase right up to
        // it. trailLength itself is not changed.
        trailPoints[trailLength] = cursorX << 16 | cursorY;
        // The fuse moves 10 units per frame. Every third unit it shifts fusePath, leaving a trail
        // of past positions behind it.
        for (int step = 0; step < 10; step++) {
            // the fuse leaves a shadow every 3 steps
            if (fuseCounter % 3 == 0) {
                for (int k = fusePath.length - 2; k >= 0; k--) {
                    fusePath[k + 1] = fusePath[k];
                }
            }
            int fuseX = fusePath[0] >> 16 & 0xffff;
            int fuseY = fusePath[0] & 0xffff;
            int startX = trailPoints[fuseSegment] >> 16 & 0xffff;
            int startY = trailPoints[fuseSegment] & 0xffff;
            int endX = trailPoints[fuseSegment + 1] >> 16 & 0xffff;
            int endY = trailPoints[fuseSegment + 1] & 0xffff;
            // A fuseDirection of -1 means the segment changed and a new direction must be picked.
            // For axis-aligned segments only one of the X and Y tests applies.
            if (fuseDirection < 0) {
                if (startX < endX) {
                    fuseDirection = 1;
                } else if (endX < startX) {
                    fuseDirection = 3;
                }
                if (startY < endY) {
                    fuseDirection = 2;
                } else if (endY < startY) {
                    fuseDirection = 0;
                }
            }
            int nextX = fuseX + DIR_X[fuseDirection];
            int nextY = fuseY + DIR_Y[fuseDirection];
            // If the fuse reaches the cursor, the player is hit and the fuse stops.
            if (nextX == cursorX && nextY == cursorY) {
                setMoveMode(2);
                fuseActive = false;
                return;
            }
            // Each product is zero or less only when the point lies between the segment ends on
            // that axis, ends included. When the fuse steps past the end, it moves to the next
            // segment instead of moving.
            if ((startX - nextX) * (endX - nextX) <= 0 && (startY - nextY) * (endY - nextY) <= 0) {
                fusePath[0] = nextX << 16 | nextY;
            } else {
                fuseSegment++;
                fuseDirection = -1;
            }
            fuseCounter++;
        }
    }

    private static void tickBullets() {
        if (bulletsFrozen) {
            return;
        }
        for (int k = 0; k < itemFlags.length; k++) {
            if ((itemFlags[k] & 1) > 0) {
                int type = itemFlags[k] >> 8 & 0xf;
                // This method runs item state. A lifetime of 0 or less keeps the item until its
                // state is changed some other way.
                if (itemLifetimes[type] > 0 && itemTimers[k] > itemLifetimes[type]) {
                    setItemState(k, itemNextState[type]);
                } else {
                    int power = itemFlags[k] >> 12 & 0xf;
                    // an active power-up item expires and clears its flag
                    if (type == 6 && powerDurations[power] > 0 && itemTimers[k] > powerDurations[power]) {
                        itemFlags[k] = 0;
                        boostState &= ~(1 << power);
                    }
                }
            }
        }
    }

    private static void travel(int newDirection) {
        // Any axis move adds 2000, which gives 2 steps of 2 units each per call. Bit 1 of
        // boostState adds one more step.
        cycleTimer += Math.abs(DIR_X[direction]) * 2000 + Math.abs(DIR_Y[direction]) * 2000;
        int steps = 0;
        if (cycleTimer >= 1000) {
            steps = cycleTimer / 1000;
            cycleTimer %= 1000;
        }
        if ((boostState & 1) > 0) {
            steps++;
        }
        boolean stopAfterStep = false;
        for (int s = 0; s < steps; s++) {
            int previousDirection = direction;
            direction = newDirection;
            int nextX = cursorX + DIR_X[direction] * 2;
            int nextY = cursorY + DIR_Y[direction] * 2;
            // Obstacles block the move entirely and end the call.
            if (blockCount > 0 && blockIndexAt(nextX, nextY, 0) >= 0) {
                return;
            }
            switch (moveMode) {
                case 0:
                    {
                        // moving along the border
                        int startX = borderPoints[borderSegment] >> 16 & 0xffff;
                        int startY = borderPoints[borderSegment] & 0xffff;
                        int endX = borderPoints[borderSegment + 1] >> 16 & 0xffff;
                        int endY = borderPoints[borderSegment + 1] & 0xffff;
                        // The cursor stays on the current border segment while the next point is
                        // inside it. Reaching the end point exactly is left to the segment lookup
                        // below so that borderSegment is updated.
                        if ((startX - nextX) * (endX - nextX) <= 0 && (startY - nextY) * (endY - nextY) <= 0
                                && (nextX != endX || nextY != endY)) {
                            cursorX = nextX;
                            cursorY = nextY;
                            break;
                        }
                        int segment;
                        if ((segment = borderSegmentAt(nextX, nextY)) >= 0) {
                            int midX = (cursorX + nextX) / 2;
                            int midY = (cursorY + nextY) / 2;
                            // The midpoint check tells a corner turn onto a touching segment apart
                            // from a jump across to a different segment.
                            if (borderSegmentAt(midX, midY) >= 0) {
                                cursorX = nextX;
                                cursorY = nextY;
                                borderSegment = segment;
                                break;
                            }
                            // a short cut across the inside closes an area at once
                            if (isPointInside(midX, midY, borderPoints, 0, borderPointCount) && drawHeld) {
                                trailPoints[0] = cursorX << 16 | cursorY;
                                trailPoints[1] = nextX << 16 | nextY;
                                trailLength = 2;
                                closingSegment = segment;
                                cursorX = nextX;
                                cursorY = nextY;
                                borderSegment = segment;
                                closeArea();
                                stopAfterStep = true;
                            }
                            break;
                        }
                        if (drawHeld) {
                            // Drawing can start only toward the inside of the field.
                            if (!isPointInside(nextX, nextY, borderPoints, 0, borderPointCount)) {
                                return;
                            }
                            setMoveMode(1);
                            cursorX = nextX;
                            cursorY = nextY;
                        }
                        break;
                    }
                case 1:
                    {
                        // drawing a line inside the field
                        int segment;
                        if ((segment = borderSegmentAt(nextX, nextY)) >= 0) {
                            // Going back to the border at the starting point, with no line drawn,
                            // cancels drawing without closing an area.
                            if (trailPoints[0] == (nextX << 16 | nextY) && trailLength == 1) {
                                cursorX = nextX;
                                cursorY = nextY;
                                borderSegment = segment;
                                setMoveMode(0);
                            } else {
                                // A 90-degree turn records the corner before the end point is
                                // added.
                                if (direction == (previousDirection + 1) % 4 || direction == (previousDirection + 3) % 4) {
                                    trailPoints[trailLength++] = cursorX << 16 | cursorY;
                                }
                                cursorX = nextX;
                                cursorY = nextY;
                                trailPoints[trailLength++] = cursorX << 16 | cursorY;
                                closingSegment = segment;
                                setMoveMode(0);
                                closeArea();
                            }
                            stopAfterStep = true;
                            break;
                        }
                        int crossedSegment = trailSegmentAt(nextX, nextY);
                        int lastX = trailPoints[trailLength - 1] >> 16 & 0xffff;
                        int lastY = trailPoints[trailLength - 1] & 0xffff;
                        if (crossedSegment < 0) {
                            // This adds a corner when the move does not go straight on from the
                            // last recorded point.
                            if ((lastX - cursorX) * (nextX - cursorX) >= 0 && (lastY - cursorY) * (nextY - cursorY) >= 0) {
                                trailPoints[trailLength++] = cursorX << 16 | cursorY;
                            }
                        } else if (crossedSegment >= trailLength - 2) {
                            if (fuseActive) {
                                int fuseX = fusePath[0] >> 16 & 0xffff;
                                int fuseY = fusePath[0] & 0xffff;
                                if ((fuseX - nextX) * (fuseX - cursorX) <= 0 && (fuseY - nextY) * (fuseY - cursorY) <= 0) {
                                    cursorX = fuseX;
                                    cursorY = fuseY;
                                    setMoveMode(2);
                                    return;
                                }
                            }
                            if (nextX == lastX && nextY == lastY) {
                                trailLength--;
                                stopAfterStep = true;
                            }
                        } else if (crossedSegment < trailLength - 2) {
                            return;
                        }
                        drawDistance += Math.abs(DIR_X[direction] * 2) + Math.abs(DIR_Y[direction] * 2);
                        // Every 7 units drawn scores 10 points, and the rest carries over. For
                        // example, 8 gives 10 points with 1 left over.
                        if (drawDistance > 7) {
                            addScore(drawDistance / 7 * 10);
                            drawDistance %= 7;
                        }
                        cursorX = nextX;
                        cursorY = nextY;
                        break;
                    }
                default:
                    break;
            }
            // Contact counts only while drawing or when alwaysVulnerable is set, and only with
            // type 0 enemies and projectiles.
            if (moveMode == 1 || alwaysVulnerable) {
                for (int k = 0; k < enemyFlags.length; k++) {
                    if ((enemyFlags[k] & 1) != 0 && (enemyFlags[k] >> 8 & 0xf) == 0) {
                        int frameOffset = getFrameOffset(1, k);
                        if (boxesOverlap(posX[1 + k] - frameBoxes[frameOffset + 0], posY[1 + k] - frameBoxes[frameOffset + 1],
                                frameBoxes[frameOffset + 2], frameBoxes[frameOffset + 3],
                                cursorX - cursorBox[0], cursorY - cursorBox[1], cursorBox[2], cursorBox[3])) {
                            setMoveMode(2);
                            return;
                        }
                    }
                }
                for (int k = 0; k < bulletFlags.length; k++) {
                    if ((bulletFlags[k] & 1) != 0 && (bulletFlags[k] >> 8 & 0xf) == 0) {
                        int frameOffset = getFrameOffset(2, k);
                        if (boxesOverlap(posX[11 + k] - frameBoxes[frameOffset + 0], posY[11 + k] - frameBoxes[frameOffset + 1],
                                frameBoxes[frameOffset + 2], frameBoxes[frameOffset + 3],
                                cursorX - cursorBox[0], cursorY - cursorBox[1], cursorBox[2], cursorBox[3])) {
                            setMoveMode(2);
                            return;
                        }
                    }
                }
                int bodyIndex = 0;
                int frameOffset = getFrameOffset(0, 0);
                // Body parts are checked at the same index spacing the history shift uses. The
                // head's frame box is used for every part.
                for (int k = 0; k < bodyLengths[bossKind]; k++) {
                    if (boxesOverlap(bodyX[bodyIndex] - frameBoxes[frameOffset + 0], bodyY[bodyIndex] - frameBoxes[frameOffset + 1],
                            frameBoxes[frameOffset + 2], frameBoxes[frameOffset + 3],
                            cursorX - cursorBox[0], cursorY - cursorBox[1], cursorBox[2], cursorBox[3])) {
                        setMoveMode(2);
                        return;
                    }
                    bodyIndex += bodySpacing[bossKind];
                }
            }
            // Closing an area or backing up ends the move even if steps remain.
            if (stopAfterStep) {
                return;
            }
        }
    }
}
