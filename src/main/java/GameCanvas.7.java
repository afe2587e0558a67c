import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas {
    private static SoundPlayer soundPlayer;
    private static int screenWidth = 0;
    private static int screenHeight = 0;
    private static int frame = 0;
    private static int originX = 0;
    private static int originY = 0;
    private static int[] fontHeights = null;
    private static int[] coinFrames = null;
    private static int boxLeft = 0;
    private static int bonusTally = 0;
    private static int cursorX3 = 0;
    private static int cursorY3 = 0;
    private static int blinkTicks = 0;
    private static int bottomY = 0;
    private static boolean inputLocked = false;
    private static int[] bufferQ = null;
    private static int[] bufferR = null;
    private static int[] bufferS = null;
    private static int barTargetX = 0;
    private static int barTargetY = 0;
    private static int bossHealth = 0;
    private static int bossTimer = 0;
    private static int actionMask = 0;
    private static int actionLock = 0;
    private static int fadeState = 0;
    private static int fadeValue = 0;
    private static boolean chaseEnabled = false;
    private static int[] particleX = null;
    private static int[] particleY = null;
    private static int[] tileE = null;
    private static int[] tileF = null;
    private static int[] paramTable = null;
    private static int enemyCount = 0;
    private static int[] edgeFlags = null;
    private static int[] enemyHp = null;
    private static int[] enemyFrames = null;
    private static int[] enemyFrameData = null;
    private static int enemyFrameW = 0;
    private static int enemyFrameH = 0;
    private static int enemyFrameCount = 0;
    private static int enemySpeed = 0;
    private static int[] pickupPos = null;
    private static int[] objectHits = null;
    private static int[] pickupTimer = null;
    private static int pickupCount = 0;
    private static int[] effectTable = null;
    private static int[] effectTable2 = null;
    private static int[] effectTable3 = null;
    private static int effectCount = 0;
    private static int[] posX = null;
    private static int[] posY = null;
    private static int[] trailDir = null;
    private static int[] speedScale = null;
    private static int itemCount = 0;
    private static int frameTick = 0;
    private static int[] bossLimits = null;
    private static int bossSpeed = 0;
    private static int[] bossPartStart = null;
    private static int[] bossPartData = null;
    private static int[] bossPartCount = null;
    private static int[] bossHp = null;
    private static int[] bossPartFrameData = null;
    private static int[] bossAnimStart = null;
    private static int[] bossAnimDelay = null;
    private static int[] bossAnimLoop = null;
    private static int[] bossHitX = null;
    private static int[] bossHitY = null;
    private static int[] bossAttackStart = null;
    private static int[] bossAttackData = null;
    private static int[] bossAttackIndex = null;
    private static int[] bossAttackParams = null;
    private static int[] actorFlags = null;
    private static int[] actorTimers = null;
    private static int actorCount = 0;
    private static int bulletGroups = 0;
    private static int bulletFramesX = 0;
    private static int bulletSpeed = 0;
    private static int bulletFramesY = 0;
    private static int bulletStride = 0;
    private static int[] bulletFrameData = null;
    private static int[] keyTable = null;
    private static int[] keyTable2 = null;
    private static int[] barrierPoints = null;
    private static int barrierCount = 0;
    private static int[] packedPoints = null;
    private static int[] effectFlags = null;
    private static int[] objectOffset = null;
    private static int[] inputPoints = null;
    private static int trailLength = 0;
    private static int[] hudTable = null;
    private static int[] hudTable2 = null;
    private static Image digitImage = null;
    private static Image enemyImage = null;
    private static Image bulletImage = null;
    private static Image[] bossImages = null;
    private static boolean frozen = false;
    private static int endTicks = -1;
    private static final int[] dirDX = {0, 1, 0, -1};
    private static final int[] dirDY = {-1, 0, 1, 0};

    private static void drawHud(Graphics graphics) {
        int spare1 = 0;
        int spare2 = 0;

        // Positions are packed as (x << 16) | y.
        for (int k = hudTable.length - 1; k >= 0; k--) {
            int cx = hudTable[k] >> 16 & 0xffff;
            int cy = hudTable[k] & 0xffff;
            // Each HUD entry starts at a different frame of a five-frame cycle that advances every
            // second frame.
            int base = 6 * ((k + frame / 2) % 5);
            graphics.setClip(originX + cx - hudTable2[base + 2], originY + cy - hudTable2[base + 3], hudTable2[base + 4], hudTable2[base + 5]);
            DrawUtil.drawImage(graphics, digitImage, originX + cx - hudTable2[base + 2] - hudTable2[base + 0], originY + cy - hudTable2[base + 3] - hudTable2[base + 1], 0);
        }
    }

    private static void drawBoss(Graphics graphics) {
        int spare1 = 0;
        int spare2 = 0;
        int spare3 = 0;
        int spare4 = 0;
        int spare5 = 0;
        int spare6 = 0;
        int spare7 = 0;
        int frame = 0;

        int typeOffset = 0;
        // Each boss type has six rows of animation state, one per itemCount value, so itemCount
        // must stay below 6.
        int animState = bossPartFrameData[effectCount * 6 + itemCount];
        int animDim = bossAnimStart[effectCount];
        int frameCount = bossHitY[animDim + animState];
        int animWidth = bossHitX[animDim + animState];
        int mode = bossAnimLoop[animDim + animState];
        // Integer division: an animation row of width 10 split across 3 parts gives 3 cells per
        // part and drops the remainder.
        int partWidth = animWidth / bossPartCount[effectCount];

        // Low two bits of mode choose the playback: 0 loops, 1 stretches frameCount frames over
        // bossLimits ticks (or steps by bossSpeed when no limit), 2 plays once and stops drawing
        // after the last frame.
        switch (mode & 3) {
            case 0:
                frame = frameTick / bossSpeed % frameCount;
                break;
            case 1:
                if (bossLimits[itemCount] > 0) {
                    // With frameCount 8 and a limit of 40, tick 20 shows frame 4; the clamp below
                    // holds the last frame once the limit is passed.
                    frame = frameTick * frameCount / bossLimits[itemCount];
                } else {
                    frame = frameTick / bossSpeed;
                }
                break;
            case 2:
                frame = frameTick / bossSpeed;
                if (frame > frameCount - 1) return;
                break;
            default:
                break;
        }

        // Clamp keeps modes 1 and 3 from reading past the last frame of the row.
        frame = Math.min(frame, frameCount - 1);
        int drawY = frame * animWidth;
        if (drawY >= 0) {
            for (int k = 0; k < bossPartCount[effectCount]; k++) {
                int srcStart;
                int part;
                srcStart = bossPartData[bossPartStart[effectCount] + k];
                part = srcStart * partWidth;
                // Bits 2-3 of mode select per-part frame offsets; value 3 takes the offset from
                // trailDir, and values 1 and 2 keep whatever offset the previous part set.
                switch ((mode >> 2) & 3) {
                    case 0:
                        typeOffset = 0;
                        break;
                    case 3:
                        typeOffset = trailDir[speedScale[effectCount] * srcStart];
                        break;
                    default:
                        break;
                }
                for (int c = 0; c < partWidth; c++) {
                    int imageData = bossAttackStart[effectCount] + bossAnimDelay[animDim + animState] + drawY + part;
                    int typeI = bossAttackIndex[effectCount] + 6 * (bossAttackData[imageData] + typeOffset);
                    int ox = posX[0 + speedScale[effectCount] * srcStart] - bossAttackParams[typeI + 2];
                    int oy = posY[0 + speedScale[effectCount] * srcStart] - bossAttackParams[typeI + 3];
                    int srcX = bossAttackParams[typeI + 0];
                    int srcY = bossAttackParams[typeI + 1];
                    int width = bossAttackParams[typeI + 4];
                    int height = bossAttackParams[typeI + 5];
                    graphics.setClip(originX + ox, originY + oy, width, height);
                    DrawUtil.drawImage(graphics, bossImages[bossHp[effectCount]], originX + ox - srcX, originY + oy - srcY, 0);
                    part++;
                }
            }
        }

        // The boss animation clock stops while frozen, while action bit 2 is set, or once the end
        // countdown has started (endTicks not negative).
        int lockMask = actionMask;
        int pause = frozen ? 1 : 0;
        if (pause == 0 && (lockMask & 2) == 0 && endTicks < 0) {
            frameTick++;
        }
    }

    private static void drawEnemies(Graphics graphics) {
        if (enemyCount == 0) return;
        int spare1 = 0;
        int spare2 = 0;
        int spare3 = 0;
        int spare4 = 0;
        int spare5 = 0;
        int spare6 = 0;
        int spare7 = 0;
        int imageOffset = 0;
        for (int k = 0; k < edgeFlags.length; k++) {
            if ((edgeFlags[k] & 1) > 0) {
                int type = edgeFlags[k] >> 8 & 0xf;
                if (type == 0) {
                    // Enemy animation frame comes from its own hp counter: with enemySpeed 4 and 3
                    // frames, counter 13 gives frame 0 (13/4 = 3, 3 % 3 = 0).
                    int base = enemyFrameW * (enemyHp[k] / enemySpeed % enemyFrameCount);
                    imageOffset = 0;
                    if (enemyFrameH > 1) {
                        // Enemy slots in bufferS, bufferQ and bufferR start at index 1; bits 12-15
                        // carry the facing used as a frame offset.
                        imageOffset = bufferS[1 + k] >> 12 & 0xf;
                    }

                    for (int c = 0; c < enemyFrameW; c++) {
                        int cellIndex = enemyFrames[base + c];
                        // A negative cell index marks an empty cell in the frame strip and is
                        // skipped.
                        if (cellIndex >= 0) {
                            int idx = 6 * (cellIndex + imageOffset);
                            int sx = enemyFrameData[idx + 0];
                            int sy = enemyFrameData[idx + 1];
                            int ox = bufferQ[1 + k] - enemyFrameData[idx + 2];
                            int oy = bufferR[1 + k] - enemyFrameData[idx + 3];
                            int width = enemyFrameData[idx + 4];
                            int height = enemyFrameData[idx + 5];
                            graphics.setClip(originX + ox, originY + oy, width, height);
                            DrawUtil.drawImage(graphics, enemyImage, originX + ox - sx, originY + oy - sy, 0);
                        }
                    }
                }

                int pause = frozen ? 1 : 0;
                if (pause == 0) {
                    int lockExtra = 0;
                    // Action bit 2 pauses only type 0 enemies; other enemy types keep counting.
                    if ((actionMask & 2) > 0 && type == 0) {
                        lockExtra = 1;
                    }
                    if (lockExtra == 0) {
                        enemyHp[k]++;
                    }
                }
            }
        }
    }

    private static void drawObjects(Graphics graphics) {
        if (pickupCount == 0) return;
        for (int k = 0; k < objectHits.length; k++) {
            if ((objectHits[k] & 1) != 0) {
                int cx = pickupPos[k] >> 16 & 0xffff;
                int cy = pickupPos[k] & 0xffff;
                int type = objectHits[k] >> 8 & 0xf;
                // Type 4 objects show a score number stored in the upper 16 bits of their flags
                // instead of a sprite.
                if (type == 4) {
                    drawNumber(graphics, objectHits[k] >> 16 & 0xffff, originX + cx, originY + cy, 0, true, -1);
                } else {
                    int effectId = effectTable2[type];
                    int frameCount = effectTable3[effectId];
                    // Frame length is the effect's total duration divided by its frame count, e.g.
                    // 30 ticks over 5 frames is 6 ticks per frame; past the last frame nothing is
                    // drawn but the timer keeps rising.
                    int frameIndex = pickupTimer[k] / (effectTable[type] / frameCount);
                    if (frameIndex < frameCount) {
                        // effectTable3 holds a frame count at effectId followed by six values per
                        // frame.
                        int base = effectId + 1 + 6 * frameIndex;
                        int sx = effectTable3[base + 0];
                        int sy = effectTable3[base + 1];
                        int ox = cx - effectTable3[base + 2];
                        int oy = cy - effectTable3[base + 3];
                        int w = effectTable3[base + 4];
                        int h = effectTable3[base + 5];
                        graphics.setClip(originX + ox, originY + oy, w, h);
                        DrawUtil.drawImage(graphics, digitImage, originX + ox - sx, originY + oy - sy, 0);
                    }
                }

                pickupTimer[k]++;
            }
        }
    }

    private static void drawTarget(Graphics graphics) {
        switch (bossHealth) {
            case 0:
                if (!chaseEnabled) {
                    int frameInto = frame / 2 % 4;
                    int base0 = 6 * frameInto;
                    // bossTimer indexes dirDX/dirDY, so it must stay in 0..3; the marker is nudged
                    // one pixel in that direction.
                    int sx0 = barTargetX - tileF[base0 + 2] + dirDX[bossTimer];
                    int sy0 = barTargetY - tileF[base0 + 3] + dirDY[bossTimer];
                    int cx0 = originX + sx0;
                    int cy0 = originY + sy0;
                    graphics.setClip(cx0, cy0, tileF[base0 + 4], tileF[base0 + 5]);
                    DrawUtil.drawImage(graphics, digitImage, originX + barTargetX - tileF[base0 + 2] + dirDX[bossTimer] - tileF[base0 + 0], originY + barTargetY - tileF[base0 + 3] + dirDY[bossTimer] - tileF[base0 + 1], 0);
                }
                // falls through to draw the cursor
            case 1:
                // The cursor image is shifted 28 pixels left in the source strip whenever chasing
                // is on or bossHealth is 1, selecting a second cursor set.
                int offset = chaseEnabled ? 28 : (bossHealth == 1) ? 28 : 0;
                int index4 = 4 * bossTimer;
                int sx1 = barTargetX - tileE[index4 + 2];
                int sy1 = barTargetY - tileE[index4 + 3];
                int cx1 = originX + sx1;
                int cy1 = originY + sy1;
                // The cursor clip is a fixed 7 by 7 pixels; tileE is read in groups of four per
                // direction, not six.
                graphics.setClip(cx1, cy1, 7, 7);
                DrawUtil.drawImage(graphics, digitImage, originX + barTargetX - offset - tileE[index4 + 2] - tileE[index4 + 0], originY + barTargetY - tileE[index4 + 3] - tileE[index4 + 1], 0);
                // The centre pixel colour cycles through coinFrames, changing every second frame.
                DrawUtil.setColor(graphics, coinFrames[frame / 2 % coinFrames.length]);
                DrawUtil.fillRect(graphics, originX + barTargetX, originY + barTargetY, 1, 1);
                break;
            case 2:
                // Draws 16 particles with three trail points each; degree 2 is drawn first so the
                // newest point (degree 0, HUD frame 2) lands on top.
                for (int k = 0; k < 16; k++) {
                    for (int degree = 2; degree >= 0; degree--) {
                        int px = particleX[k * 3 + degree];
                        int py = particleY[k * 3 + degree];
                        int sx2 = Math.max(0, -degree + 2) * 6;
                        int sx = hudTable2[sx2 + 0];
                        int sy = hudTable2[sx2 + 1];
                        int ox = px - hudTable2[sx2 + 2];
                        int oy = py - hudTable2[sx2 + 3];
                        int cx2 = originX + ox;
                        int cy2 = originY + oy;
                        graphics.setClip(cx2, cy2, hudTable2[sx2 + 4], hudTable2[sx2 + 5]);
                        DrawUtil.drawImage(graphics, digitImage, originX + ox - sx, originY + oy - sy, 0);
                    }
                }
                break;
            case 3:
                int spare1 = 0;
                int spare2 = 0;
                int spare3 = 0;
                int spare4 = 0;
                int spare5 = 0;
                int spare6 = 0;
                int gx = fadeValue >> 16 & 0xffff;
                int gy = fadeValue & 0xffff;
                switch (fadeState) {
                    case 0:
                        offset = paramTable[0];
                        int srcY = paramTable[1];
                        // The checkpoint sprite table is read in groups of four entries (srcX,
                        // srcY, width, height); the sprite is centred on the packed point, so
                        // width 10 puts the clip 5 pixels left of gx.
                        int w = paramTable[2];
                        int h = paramTable[3];
                        graphics.setClip(originX + gx - w / 2, originY + gy - h / 2, w, h);
                        DrawUtil.drawImage(graphics, digitImage, originX + gx - offset - w / 2, originY + gy - srcY - h / 2, 0);
                        break;
                    case 1:
                        int index = 0;
                        // Lower rows (larger gy) pick later sprite groups: gy 170 uses group 12,
                        // gy 150 uses group 8, anything at or above 146 uses group 4.
                        if (gy > 167) {
                            index = 12;
                        } else if (gy > 146) {
                            index = 8;
                        } else {
                            index = 4;
                        }

                        offset = paramTable[index];
                        srcY = paramTable[index + 1];
                        int w2 = paramTable[index + 2];
                        int h2 = paramTable[index + 3];
                        graphics.setClip(originX + gx - w2 / 2, originY + gy - h2 / 2, w2, h2);
                        DrawUtil.drawImage(graphics, digitImage, originX + gx - offset - w2 / 2, originY + gy - srcY - h2 / 2, 0);
                        break;
                    case 2:
                        index = 0;
                        // actionLock counts up once per unfrozen frame, so entries cycle 16, 20,
                        // 24, 20 over the first nine frames and then stay on 16.
                        if (actionLock <= 8) {
                            if (actionLock > 6) {
                                index = 20;
                            } else if (actionLock > 4) {
                                index = 24;
                            } else if (actionLock > 2) {
                                index = 20;
                            } else {
                                index = 16;
                            }
                        } else {
                            index = 16;
                        }

                        offset = paramTable[index];
                        srcY = paramTable[index + 1];
                        int w3 = paramTable[index + 2];
                        int h3 = paramTable[index + 3];
                        graphics.setClip(originX + gx - w3 / 2, originY + gy - h3 / 2, w3, h3);
                        DrawUtil.drawImage(graphics, digitImage, originX + gx - offset - w3 / 2, originY + gy - srcY - h3 / 2, 0);
                        break;
                    default:
                        break;
                }
        }

        // actionLock advances every unfrozen frame regardless of which case drew, so fade timing
        // continues across state changes.
        int lock = frozen ? 1 : 0;
        if (lock == 0) {
            actionLock++;
        }
    }

    private static void drawActors(Graphics graphics) {
        if (actorCount == 0) return;
        Image image = null;
        int cx = 0;
        int cy = 0;
        int w = 0;
        int h = 0;
        int sx = 0;
        int sy = 0;
        int frameOffset = 0;
        for (int k = 0; k < actorFlags.length; k++) {
            frameOffset = 0;
            if ((actorFlags[k] & 1) != 0) {
                int type = actorFlags[k] >> 8 & 0xf;
                // Actor slots in the shared position buffers start at index 11.
                int orientation = bufferS[11 + k] >> 12 & 0xf;
                switch (type) {
                    case 0:
                        int groupIndex = 0;
                        // Bullet sprites are grouped per boss type only when more than one group
                        // exists; otherwise group 0 is used.
                        if (bulletGroups > 1) {
                            groupIndex = effectCount;
                        }

                        image = bulletImage;
                        // The bullet's animation holds on its last frame once its timer passes
                        // bulletFramesX * bulletSpeed.
                        int animFrame = Math.min(actorTimers[k] / bulletSpeed, bulletFramesX - 1);
                        int kind = 0;
                        // bulletStride picks how the 16 facings map to sprite columns: cycling by
                        // timer, or facing divided by 4, by 2, or used directly.
                        switch (bulletStride) {
                            case 0:
                                kind = actorTimers[k] % bulletFramesY;
                                break;
                            case 1:
                                kind = orientation / 4;
                                break;
                            case 2:
                                kind = orientation / 2;
                                break;
                            case 3:
                                kind = orientation;
                                break;
                            default:
                                break;
                        }

                        int base = 6 * ((groupIndex * bulletFramesX + animFrame) * bulletFramesY + kind);
                        sx = bulletFrameData[base + 0];
                        sy = bulletFrameData[base + 1];
                        cx = bufferQ[11 + k] - bulletFrameData[base + 2];
                        cy = bufferR[11 + k] - bulletFrameData[base + 3];
                        w = bulletFrameData[base + 4];
                        h = bulletFrameData[base + 5];
                        int pause = frozen ? 1 : 0;
                        if (pause == 0 && (actionMask & 2) == 0) {
                            actorTimers[k]++;
                        }
                        break;
                    case 1:
                        // Facings 0 and 8 use the second sprite in keyTable.
                        if (orientation == 0 || orientation == 8) {
                            frameOffset = 6;
                        }

                        image = digitImage;
                        sx = keyTable[frameOffset + 0];
                        sy = keyTable[frameOffset + 1];
                        cx = bufferQ[11 + k] - keyTable[frameOffset + 2];
                        cy = bufferR[11 + k] - keyTable[frameOffset + 3];
                        w = keyTable[frameOffset + 4];
                        h = keyTable[frameOffset + 5];
                        actorTimers[k]++;
                        break;
                    case 2:
                        frameOffset = 6 * (frame % 2);
                        image = digitImage;
                        sx = keyTable2[frameOffset + 0];
                        sy = keyTable2[frameOffset + 1];
                        cx = bufferQ[11 + k] - keyTable2[frameOffset + 2];
                        cy = bufferR[11 + k] - keyTable2[frameOffset + 3];
                        w = keyTable2[frameOffset + 4];
                        h = keyTable2[frameOffset + 5];
                        actorTimers[k]++;
                }

                // The clip is reset to the full screen before narrowing, since clipRect intersects
                // with the current clip.
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.clipRect(originX + cx, originY + cy, w, h);
                DrawUtil.drawImage(graphics, image, originX + cx - sx, originY + cy - sy, 0);
            }
        }
    }

    private static int findBarrierSegment(int x, int y) {
        int x1 = 0;
        int y1 = 0;
        int x2 = 0;
        int y2 = 0;

        for (int k = 0; k < barrierCount - 1; k++) {
            x1 = barrierPoints[k] >> 16 & 0xffff;
            y1 = barrierPoints[k] & 0xffff;
            x2 = barrierPoints[k + 1] >> 16 & 0xffff;
            y2 = barrierPoints[k + 1] & 0xffff;
            // A point lies on a segment when it is between both end points on each axis; the
            // segment's far end is excluded so a shared corner belongs to the later segment.
            if ((x1 - x) * (x2 - x) <= 0 && (y1 - y) * (y2 - y) <= 0 && (x != x2 || y != y2)) {
                return k;
            }
        }

        return -1;
    }

    private static int findTrailSegment(int x, int y) {
        int x1 = 0;
        int y1 = 0;
        int x2 = 0;
        int y2 = 0;

        // Searches newest first, so a point on several trail segments matches the most recent one.
        for (int k = trailLength - 1; k >= 0; k--) {
            x1 = inputPoints[k] >> 16 & 0xffff;
            y1 = inputPoints[k] & 0xffff;
            // The newest segment ends at the current target position.
            if (k == trailLength - 1) {
                x2 = barTargetX;
                y2 = barTargetY;
            } else {
                x2 = inputPoints[k + 1] >> 16 & 0xffff;
                y2 = inputPoints[k + 1] & 0xffff;
            }

            // Unlike the barrier search, both end points count as on the segment.
            if ((x1 - x) * (x2 - x) <= 0 && (y1 - y) * (y2 - y) <= 0) {
                return k;
            }
        }

        return -1;
    }

    private static int findNearestEdge(int rx, int ry, int rw, int rh, int[] pts, int start, int count, int flags) {
        int bestIdx = -1;
        // 0x15e is the starting best distance; segments at least that far from the centre are
        // never chosen.
        int bestDist = 0x15e;
        int dist = 0x15e;

        int left = rx;
        int top = ry;
        int right = rx + rw;
        int bottom = ry + rh;
        int cx = left + rw / 2;
        int cy = top + rh / 2;

        for (int i = start; i < start + count - 1; i++) {
            int segX1 = pts[i] >> 16 & 0xffff;
            int segY1 = pts[i] & 0xffff;
            int segX2 = pts[i + 1] >> 16 & 0xffff;
            int segY2 = pts[i + 1] & 0xffff;

            // Flag bit 2 admits vertical segments and bit 1 horizontal ones; a zero-length segment
            // needs both.
            if ((segX2 != segX1 || (flags & 2) != 0) && (segY2 != segY1 || (flags & 1) != 0)) {
                // Order the end points so the segment runs from the smaller coordinate.
                if (segX2 < segX1) {
                    segX2 ^= segX1;
                    segX1 ^= segX2;
                    segX2 ^= segX1;
                } else if (segY2 < segY1) {
                    segY2 ^= segY1;
                    segY1 ^= segY2;
                    segY2 ^= segY1;
                }

                if (segX1 == segX2) {
                    if (segX1 >= left && segX1 < right) {
                        if (segY1 < bottom && segY2 >= top) {
                            dist = Math.abs(cx - segX1);
                        }
                    }
                } else {
                    if (segY1 >= top && segY1 < bottom) {
                        if (segX1 < right && segX2 >= left) {
                            dist = Math.abs(cy - segY1);
                        }
                    }
                }

                // dist is not reset per segment, so a segment that misses the rectangle keeps the
                // previous distance and cannot win, since it is not strictly smaller.
                if (dist < bestDist) {
                    bestDist = dist;
                    bestIdx = i;
                }
            }
        }

        return bestIdx;
    }

    private static boolean rectsOverlap(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
        // Edges touching exactly do not count as overlap.
        return bx + bw > ax && ax + aw > bx && by + bh > ay && ay + ah > by;
    }

    private static int findObjectAt(int x, int y, int extra) {
        for (int k = 0; k < effectFlags.length; k++) {
            // Only active objects (bit 0) of type 0 are hit-tested.
            if ((effectFlags[k] & 1) != 0 && (effectFlags[k] >> 8 & 0xf) == 0) {
                int cx = packedPoints[k] >> 16 & 0xffff;
                int cy = packedPoints[k] & 0xffff;
                int px = cx - (objectOffset[0] + extra);
                int py = cy - (objectOffset[1] + extra);
                int dx = x - px;
                int dy = y - py;
                // extra grows the hit box on every side: box 8 by 8 with extra 2 accepts a 12 by
                // 12 area.
                if (dx >= 0 && dx < objectOffset[2] + 2 * extra && dy >= 0 && dy < objectOffset[3] + 2 * extra) {
                    return k;
                }
            }
        }

        return -1;
    }
}
