import java.util.Random;

public final class GameCanvas {
    private static SoundPlayer assets;
    private static Camera camera;
    private static boolean paused = false;

    private static Random random = null;
    private static int frame = 0;
    public static int frameRate = 60;
    public static int score = 0;

    private static int[] frameOrder = {0, 1, 2, 3, 4, 5, 6, 7, 8};

    private static int originX = 0;
    private static int cursorY2 = 0;

    private static int[] bufferA = null;

    private static int blinkTicks = 0;
    private static int[] bufferO = null;
    private static int[] bufferP = null;
    private static int[] bufferQ = null;
    private static int[] bufferR = null;
    private static int[] bufferS = null;

    private static int barTargetX = 0;
    private static int barTargetY = 0;
    private static int bossHealth = 0;
    private static boolean chaseEnabled = false;
    private static int[] enemyBox = null;
    private static int exitX = 0;

    private static int[] edgeFlags = null;
    private static int[] edgeWeights = null;

    private static int effectCount = 0;
    private static int[] bossWeight = null;
    private static int defaultVolume = 87;
    private static int drift = 0;
    private static int musicVolume = 0;
    private static int musicPlaying = 0;
    private static int fadeTimer = 0;
    private static int clearanceX = 0;
    private static int clearanceY = 0;
    private static int clearance = 0;

    private static int[] posX = null;
    private static int[] posY = null;

    private static int[] trailDir = null;

    private static int[] speedScale = null;

    private static int itemCount = 0;
    private static int eventKind = 0;
    private static int frameTick = 0;
    private static int itemFlag = 0;

    private static int bossCount = 0;
    private static int[] bossPartCount = null;

    private static int dialogIndex = 0;
    private static int[] mapTable2 = null;

    private static int[] enemyAnimState = null;

    private static int[] boxes = null;

    private static int[] actorFlags = null;

    private static int[] barrierPoints = null;
    private static int barrierCount = 0;

    private static int blockCount = 0;
    private static int[] effectFlags = null;
    private static int[] ghostWalls = null;

    private static int[] inputPoints = null;
    private static int trailLength = 0;

    private static int[] hudTable = null;
    private static int hudWidth;
    private static int hudHeight;

    private static int hudFlag;
    private static boolean finishFlag;

    private static final int[] dirDX = {0, 1, 0, -1};
    private static final int[] dirDY = {-1, 0, 1, 0};
    // Step per direction (16 directions), in thousandths of a pixel
    private static final int[] sinTable = {-2000, -1848, -1414, -766, 0, 766, 1414, 1848, 2000, 1848, 1414, 766, 0, -766,
            -1414, -1848};
    private static final int[] sideTable = {0, 1, 11};

    // Advances one actor by the given number of steps, handling collisions and turning
    private static void moveSegment(int mode, int params, int flags, int actor, int boxBase, int steps) {
        if (steps == 0)
            return;

        int slot = sideTable[mode] + actor;
        int boxIdx = boxBase;

        int curX = bufferQ[slot];
        int curY = bufferR[slot];
        int packed = bufferS[slot];

        int hit = 0;
        int handled = 0;

        // Each params nibble is later used as a modulus. turnInterval or moveInterval must be
        // non-zero when their branch runs, or frame % interval throws ArithmeticException.
        int turnPeriod = (params >> 8) & 0xF;
        int moveInterval = (params >> 12) & 0xF;
        int turnInterval = (params >> 4) & 0xF;

        int hitX = 0;
        int hitY = 0;

        int chase1 = 0;
        int chase2 = 0;

        int ox1 = 0;
        int ox2 = 0;
        int oy = 0;

        int hitMask = (params >> 16) & 0xFF;

        // Bit 0 of bufferS marks the slot as active. Bits 12-15 hold dir, 16-19 stepDir and 20-23
        // stepCount. The low 12 bits are kept unchanged by the repack at the end.
        if ((packed & 1) != 0) {
            int dir = (packed >> 12) & 0xF;
            int boxW = boxes[boxIdx + 2];
            int boxH = boxes[boxIdx + 3];
            int stepDir = (packed >> 16) & 0xF;
            int stepCount = (packed >> 20) & 0xF;

            for (int step = 0; step < steps; step++) {
                // sinTable has 16 entries, so dir + 4 is a quarter turn: sinTable[(dir+4)%16] is
                // the X step and sinTable[dir] the Y step. Dir 0 moves up (Y -2000), dir 4 right,
                // dir 8 down, dir 12 left.
                bufferO[slot] += sinTable[((dir + 4) % 16)];
                bufferP[slot] += sinTable[dir];

                // The sub-pixel remainder stays in bufferO/bufferP across steps. At 766 per step,
                // X moves one pixel on the second step (1532 -> 1, 532 kept), so slow diagonals
                // still add up.
                int dx = bufferO[slot] / 1000;
                bufferO[slot] %= 1000;
                int dy = bufferP[slot] / 1000;
                bufferP[slot] %= 1000;

                if ((dx != 0) || (dy != 0)) {
                    int nx = curX + dx;
                    int ny = curY + dy;

                    // Box offsets are relative to boxes[boxIdx], [boxIdx+1]. The old X with the
                    // new Y is tested first, then the new X, so a hit can be told apart by axis.
                    ox1 = curX - boxes[boxIdx];
                    ox2 = nx - boxes[boxIdx];
                    oy = ny - boxes[boxIdx + 1];

                    int dist = 0;
                    hit = -1;
                    handled = 0;

                    // -- Collision: InputPoints --
                    if (bossHealth == 1 && (hitMask & 0x2) != 0) {
                        // The slot just past the last trail point is overwritten with the bar
                        // target, so the path includes the current target. inputPoints needs room
                        // for trailLength + 1 entries.
                        inputPoints[trailLength] = (barTargetX << 16) | barTargetY;

                        hit = findHit(ox1, oy, boxW, boxH, inputPoints, 0, trailLength + 1, 1);
                        if (hit < 0)
                            hit = findHit(ox2, oy, boxW, boxH, inputPoints, 0, trailLength + 1, 2);

                        if (hit >= 0) {
                            setTarget(nx, ny, hit);

                            // For modes 2 and up, a trail hit only moves the target and never
                            // makes the actor bounce.
                            if (mode < 2) {
                                handled = 1;
                            } else {
                                hit = -1;
                            }
                        }
                    }

                    // -- Collision: Attack --
                    if (handled == 0 && (hitMask & 0x8) != 0) {
                        if (mode == 2 && dialogIndex < 0) {
                            int distX = nx - barTargetX;
                            int distY = ny - barTargetY;
                            // 169 is 13 squared, so this tests for being within 13 pixels of the
                            // bar target. The abs calls have no effect on squares; both sums can
                            // overflow only for very large distances.
                            dist = Math.abs((distX * distX)) + Math.abs((distY * distY));
                            if (dist < 169) {
                                actorFlags[actor] |= 0x2;
                            }
                        }

                        if ((bossHealth == 1 || chaseEnabled)) {
                            if (overlaps(barTargetX - enemyBox[0],
                                    barTargetY - enemyBox[1],
                                    enemyBox[2],
                                    enemyBox[3],
                                    ox2,
                                    oy,
                                    boxW,
                                    boxH)) {
                                setMoveMode(2);
                                // Mode 2 actors keep moving after touching the enemy box; modes 0
                                // and 1 stop this call at once.
                                if (mode < 2)
                                    return;
                            }
                        }
                    }

                    // -- GridPoints --
                    if (handled == 0 && (hitMask & 0x1) != 0) {
                        hit = findHit(ox1, oy, boxW, boxH, barrierPoints, 0, barrierCount, 1);
                        if (hit < 0)
                            hit = findHit(ox2, oy, boxW, boxH, barrierPoints, 0, barrierCount, 2);

                        if (hit >= 0) {
                            hitX = barrierPoints[hit] & 0xFFFF;
                            hitY = barrierPoints[hit + 1] & 0xFFFF;
                            handled = 1;
                        }
                    }

                    // -- Collision: GhostWalls --
                    if (blockCount > 0 && (handled == 0 && (hitMask & 0x4) != 0)) {
                        for (int k = 0; k < effectFlags.length; k++) {
                            // A wall group counts only when bit 0 is set and bits 8-11 are zero.
                            // Each group takes 5 consecutive ghostWalls entries, starting at k *
                            // 5.
                            if ((effectFlags[k] & 1) > 0 && ((effectFlags[k] >> 8) & 0xF) == 0) {
                                hit = findHit(ox1, oy, boxW, boxH, ghostWalls, k * 5, 5, 1);
                                if (hit < 0)
                                    hit = findHit(ox2, oy, boxW, boxH, ghostWalls, k * 5, 5, 2);

                                if (hit >= 0) {
                                    chase1 = ((ghostWalls[hit] >> 16) & 0xFFFF);
                                    hitX = ghostWalls[hit] & 0xFFFF;
                                    chase2 = ((ghostWalls[hit + 1] >> 16) & 0xFFFF);
                                    hitY = ghostWalls[hit + 1] & 0xFFFF;

                                    if (mode == 2) {
                                        // An Actor hit a GhostWall
                                        int kind = (actorFlags[actor] >> 8) & 0xF;
                                        if (kind == 1) {
                                            // A kind-1 actor spawns its pickup at the nearest
                                            // point on the hit wall segment. The type is 2 for a
                                            // vertical move (dx == 0) and 1 otherwise.
                                            int packedPt = packCoordinates(chase1, hitX, chase2, hitY, curX, curY);
                                            int px = (packedPt >> 16) & 0xFFFF;
                                            int py = packedPt & 0xFFFF;

                                            addPickup(px, py, (dx == 0) ? 2 : 1, -1);
                                        } else if (kind == 2) {
                                            addPickup(nx, ny, 3, -1);
                                        }

                                        // Remove the Actor
                                        removeActor(actor);
                                        // removeActor has already run, so returning skips the
                                        // bufferS/Q/R write-back for this slot.
                                        return;
                                    } else {
                                        handled = 1;
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    // -- Collision: Edges --
                    if (handled == 0 && (hitMask & 0x10) != 0) {
                        for (int k = 0; k < edgeFlags.length; k++) {
                            if ((edgeFlags[k] & 1) != 0 && ((edgeFlags[k] >> 8) & 0xF) == 0) {
                                // Edge units live at slot 1 + k in the shared position buffers.
                                // Slot 0 is the lead position used by computeClearance.
                                int ex = bufferQ[1 + k];
                                int ey = bufferR[1 + k];

                                int ebox = getFrameOffset(1, k);
                                int ebx = (ex - boxes[ebox + 0]);
                                int eby = (ey - boxes[ebox + 1]);
                                int ebw = boxes[ebox + 2];
                                int ebh = boxes[ebox + 3];

                                if (overlaps(ebx, eby, ebw, ebh, ox2, oy, boxW, boxH)) {
                                    edgeWeights[k] = 1000;
                                    setUnitState(k, 1);

                                    if (mode == 2) {
                                        int kind = ((actorFlags[actor] >> 8) & 0xF);
                                        if (kind == 1) {
                                            int sxE = curX;
                                            int syE = curY;
                                            // dir % 8 == 0 means straight up or down, so the
                                            // pickup lands on the unit's top or bottom edge.
                                            // Otherwise it lands on the left or right edge, and
                                            // this assumes dir is 4 or 12.
                                            if (((dir % 8) == 0))
                                                syE = ey - (((dir == 0) ? -ebh : ebh) / 2);
                                            else
                                                sxE = ex - (((dir == 4) ? ebw : -ebw) / 2);

                                            addPickup(sxE, syE, ((dir % 8) == 0) ? 2 : 1, -1);
                                        } else if (kind == 2) {
                                            addPickup(nx, ny, 3, -1);
                                            removeActor(actor);
                                            return;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // -- Collision: Characters --
                    if (handled == 0 && (hitMask & 0x20) != 0) {
                        int boxBase2 = getFrameOffset(0, 0);
                        int unit = 0;
                        // The trail is sampled every speedScale[effectCount] entries, once per
                        // part. This assumes bossPartCount * speedScale stays within the 96-entry
                        // trail.
                        for (int p = 0; p < bossPartCount[effectCount]; p++) {
                            int dirV = trailDir[p];
                            int ptx = posX[(0 * 96) + unit];
                            int pty = posY[(0 * 96) + unit];

                            int rx = (ptx - boxes[boxBase2 + 0]);
                            int ry = (pty - boxes[boxBase2 + 1]);
                            int rw = boxes[boxBase2 + 2];
                            int rh = boxes[boxBase2 + 3];

                            unit += speedScale[effectCount];

                            if (mode == 2 && (flags & 0x4) > 0) {
                                if ((actorFlags[actor] & 0x2) > 0) {
                                    int distX = nx - ptx;
                                    int distY = ny - pty;
                                    dist = Math.abs((distX * distX)) + Math.abs((distY * distY));
                                    if (dist < 169) {
                                        removeActor(actor);
                                        return;
                                    }
                                }
                            } else if (overlaps(rx, ry, rw, rh, ox2, oy, boxW, boxH)) {
                                if (mode == 2) {
                                    int kind = (actorFlags[actor] >> 8) & 0xF;
                                    if (kind == 1) {
                                        int sx, sy;
                                        if (dx == 0) {
                                            sx = nx;
                                            // (dirV >> 2) & 3 maps the 16-step direction to one of
                                            // the four dirDX/dirDY cardinals. This offsets by half
                                            // the box toward the part's facing.
                                            sy = ((pty) + (dirDY[(dirV >> 2) & 3] * ((rh >> 1) & 0xFFFF)));
                                        } else {
                                            sx = ((ptx) + (dirDX[(dirV >> 2) & 3] * ((rw >> 1) & 0xFFFF)));
                                            sy = ny;
                                        }

                                        addPickup(sx, sy, (dx == 0) ? 2 : 1, -1);
                                    } else if (kind == 2) {
                                        addPickup(nx, ny, 3, -1);

                                        // Each kind-2 hit costs 30 itemFlag; resetIntro runs once
                                        // it reaches zero or below.
                                        itemFlag -= 30;
                                        if (itemFlag <= 0) {
                                            resetIntro();
                                        }
                                    }

                                    removeActor(actor);
                                    return;
                                }
                            }
                        }
                    }

                    // -- Response --
                    if (hit >= 0) {
                        if (mode == 1) {
                            enemyAnimState[actor] += 1;

                            if (exitX == 7 && enemyAnimState[actor] == 5) {
                                edgeWeights[actor] = 0;
                                setUnitState(actor, 1);
                                return;
                            }
                        }

                        // hitX and hitY come from the low halves of two consecutive points. They
                        // match only when the segment's second coordinates agree, and that case is
                        // taken as a horizontal segment.
                        boolean vector = (hitX == hitY);
                        if (vector) {
                            // Horizontal segment hit
                            if ((flags & 0x10) > 0) {
                                if (dir == 8) {
                                    // Initialize Direction
                                    dir = mapTable2[Math.abs(random.nextInt()) % mapTable2.length];
                                } else if (((dir + 12) % 16) < 8) {
                                    // Previous Direction Favored
                                    dir = mapTable2[(dir < 8 ? 0 : mapTable2.length / 2) + Math.abs(random.nextInt()) % mapTable2.length / 2];
                                } else {
                                    // Reflect
                                    dir = (16 - ((dir + 8) % 16));
                                }

                                // The wobble restarts after a bounce, curving clockwise (+1) for
                                // directions below 8 and counter-clockwise (+15, which is -1 mod
                                // 16) otherwise.
                                stepDir = (dir < 8 ? 1 : 15);
                                stepCount = 0;
                            } else {
                                // This mirrors the Y component: 16 - ((d+8)%16) takes dir 2 to 10
                                // and dir 6 to 14.
                                dir = (16 - ((dir + 8) % 16));
                            }
                        } else {
                            // Vertical segment hit
                            if ((flags & 0x10) > 0) {
                                if (((dir + 12) % 16) < 8)
                                {
                                    // Back-Step
                                    dir = (16 - dir);
                                } else {
                                    // Randomize
                                    dir = mapTable2[(dir < 8 ? mapTable2.length / 2 : 0) + Math.abs(random.nextInt()) % mapTable2.length / 2];
                                }

                                stepDir = (dir < 8 ? 1 : 15);
                                stepCount = 0;
                            } else {
                                // This mirrors the X component: dir 4 becomes 12, and dir 0 gives
                                // 16, which is masked to 0 only when packed into 4 bits.
                                dir = (16 - dir);
                            }
                        }

                        if (mode == 0 && eventKind == 0 && itemCount == 2 && frameTick > 100) {
                            dir = directionTowards(curX, curY, barTargetX, barTargetY);
                        }

                        if (mode == 1 && (flags & 0x8) == 0 && (dir % 4) == 0) {
                            // A mode-1 actor without flag 0x8 never keeps a pure cardinal or
                            // 45-degree heading after a bounce. It is nudged one step so it does
                            // not bounce along an axis.
                            dir = (dir + 1) % 16;
                        }

                        // After a bounce the remaining steps of this call are dropped and the
                        // position stays at curX/curY.
                        break;
                    }

                    // -- Movement: Position --
                    curX = nx;
                    curY = ny;

                    // -- Movement: Record / Follow --
                    if (mode == 0) {
                        // Shift
                        posX[(0 * 96) + 0] = curX;
                        posY[(0 * 96) + 0] = curY;
                        trailDir[0] = dir;
                        // This shifts the 96-entry trail back by one, so index 0 is always the
                        // newest position. Index 0 is written first, and this loop copies it into
                        // index 1.
                        for (int p = 95; p > 0; p--) {
                            // Front->Back
                            posX[(0 * 96) + p] = posX[(0 * 96) + (p - 1)];
                            posY[(0 * 96) + p] = posY[(0 * 96) + (p - 1)];
                            trailDir[p] = trailDir[p - 1];
                        }

                        drift += (Math.abs(dx) + Math.abs(dy));
                    }
                }
            }

            if (mode == 0) {
                // If the lead has not moved for more than 4 calls, it turns to fadeTimer, the
                // reverse of its last moving heading.
                if (bufferQ[slot] == curX && bufferR[slot] == curY) {
                    musicPlaying += 1;
                    if (musicPlaying > 4) {
                        dir = fadeTimer;
                        musicPlaying = 0;
                    }
                } else {
                    fadeTimer = ((dir + 8) & 0xF);
                    musicPlaying = 0;
                }

                // Route changes are checked only after the lead has moved more than defaultVolume
                // pixels since the last change. Both branches reset drift to zero.
                if (drift > defaultVolume)
                {
                    // Compute Clearance around the lead position
                    computeClearance(bufferQ[0], bufferR[0]);

                    if (!backtrack(curX, curY))
                        advanceRoute();
                }
            }

            // -- Update State --
            bufferQ[slot] = curX;
            bufferR[slot] = curY;

            // bossHealth picks detection bit 0x1 or 0x2. At 2 or more, detection is off and only
            // the wobble branch can turn the actor.
            if (bossHealth < 2 && (flags & (0x1 << bossHealth)) != 0) {
                // If Enemy has Detection
                if (frame % turnInterval == 0) {
                    if (mode == 2) {
                        dialogIndex--;
                        if (dialogIndex < 0) {
                            if ((flags & 0x4) > 0 && (actorFlags[actor] & 0x2) > 0) {
                                // While its counter is negative, a mode-2 actor that has locked on
                                // (actorFlags bit 0x2) homes on the lead position. Otherwise it
                                // homes on the bar target and locks on once the counter drops
                                // below -100.
                                dir = turnToward(dir, directionTowards(curX, curY, bufferQ[0], bufferR[0]));
                            } else {
                                dir = turnToward(dir, directionTowards(curX, curY, barTargetX, barTargetY));
                                if (dialogIndex < -100) {
                                    actorFlags[actor] |= 0x2;
                                }
                            }
                        }
                    } else {
                        dir = turnToward(dir, directionTowards(curX, curY, barTargetX, barTargetY));
                    }
                }
            } else if ((flags & 0x8) != 0 && frame % moveInterval == 0 && !((flags & 0x10) != 0 && dir == 8)) {
                // If Enemy can Move
                dir = (dir + stepDir) % 16;
                stepCount++;

                if (turnPeriod > 0 && (stepCount % turnPeriod) == 0) {
                    stepDir = ((stepDir == 1) ? 15 : 1);
                    stepCount = 0;
                }
            }

            // dir, stepDir and stepCount must each stay within 0..15. Larger values would bleed
            // into the next field.
            bufferS[slot] = ((stepCount << 20) | (stepDir << 16) | (dir << 12) | (bufferS[slot] & 0xFFF));
        }
    }

    private static boolean backtrack(int curX, int curY) {
        boolean result = false;
        // Shrinking happens only when the clearance is wider than the current stage allows, and
        // only after 12 consecutive qualifying checks.
        if (effectCount > 0 && (clearance > bossWeight[effectCount])) {
            musicVolume += 1;

            if (musicVolume > 12) {
                int baseIdx = (0 + (4 * (effectCount - 1)));
                int relX = curX - boxes[baseIdx + 0];
                int relY = curY - boxes[baseIdx + 1];
                int boxW = boxes[baseIdx + 2];
                int boxH = boxes[baseIdx + 3];

                // If outside barrier
                if (findHit(relX, relY, boxW, boxH, barrierPoints, 0, barrierCount, 3) < 0) {
                    int blocked = 1;

                    if (blockCount > 0) {
                        for (int j = 0; j < effectFlags.length; j++) {
                            if ((effectFlags[j] & 1) > 0 && ((effectFlags[j] >> 8) & 0xF) == 0) {
                                if (findHit(relX, relY, boxW, boxH, ghostWalls, (j * 5), 5, 3) >= 0) {
                                    blocked = 0;
                                }
                            }
                        }
                    }

                    if (blocked != 0) {
                        // Trail entries from the last part onward are flattened to one point, so
                        // the removed tail collapses into the last kept part.
                        int idx = (speedScale[effectCount] * (bossPartCount[effectCount] - 1));
                        int px = posX[idx];
                        int py = posY[idx];

                        for (int t = idx; t < posX.length; t++) {
                            posX[t] = px;
                            posY[t] = py;
                        }

                        effectCount--;
                        musicVolume = 0;
                        drift = 0;
                        result = true;
                    }
                }
            }
        }

        return result;
    }

    private static boolean advanceRoute() {
        boolean result = false;
        // This is the opposite of backtrack. Needing more than 12 tight-clearance checks in a row
        // gives hysteresis between the two.
        if (effectCount < (bossCount - 1) && clearance < bossWeight[effectCount + 1]) {
            musicVolume -= 1;
            if (musicVolume < -12) {
                effectCount++;
                musicVolume = 0;
                drift = 0;
                result = true;
            }
        }

        return result;
    }

    private static void computeClearance(int x, int y) {
        int ax, ay, bx, by, d;
        int px = x;
        int py = y;

        // 162 and 188 are default half-extents used when no segment bounds that side, so with no
        // segments clearanceX is 324 and clearanceY is 376.
        int right = 162;
        int left = -162;

        int down = 188;
        int up = -188;

        for (int k = 0; k < (barrierCount - 1); k++) {
            // Find distance to next Segment
            ax = (barrierPoints[k] >> 16) & 0xFFFF;
            ay = barrierPoints[k] & 0xFFFF;
            bx = (barrierPoints[k + 1] >> 16) & 0xFFFF;
            by = barrierPoints[k + 1] & 0xFFFF;

            // Vertical Segment
            if (ax == bx) {
                // A segment counts only when the point's coordinate lies within its span (product
                // <= 0). A distance of zero is ignored, so a point on a wall does not shrink
                // clearance.
                if ((py - ay) * (py - by) <= 0) {
                    d = (ax - px);
                    if (d < 0) {
                        if (d > left)
                            left = d;
                    } else if (d > 0) {
                        if (d < right)
                            right = d;
                    }
                }
            // Horizontal Segment
            } else if (ay == by) {
                if ((px - ax) * (px - bx) <= 0) {
                    d = (ay - py);
                    if (d < 0) {
                        if (d > up)
                            up = d;
                    } else if (d > 0) {
                        if (d < down)
                            down = d;
                    }
                }
            }
        }

        clearanceX = (right - left);
        clearanceY = (down - up);
        clearance = (Math.min(clearanceX, clearanceY));
        int clearanceAlt = (Math.max(clearanceX, clearanceY));
    }

    private static int directionTowards(int fromX, int fromY, int toX, int toY) {
        int result;
        int d = 0;
        int dirInv = 0;
        int dirOut = 0;

        int dxT = toX - fromX;
        int dyT = toY - fromY;
        int absDx = Math.abs(dxT);
        int absDy = Math.abs(dyT);

        // The ratio thresholds split one quadrant into five headings, 0 to 4. For example, dx=10,
        // dy=-3 gives 12 > 10 only at the last test, so d=3 and the result is 3.
        if (absDy > absDx * 4) {
            d = 0;
        } else if (absDy * 3 > absDx * 4) {
            d = 1;
        } else if (absDy * 4 > absDx * 3) {
            d = 2;
        } else if (absDy * 4 > absDx) {
            d = 3;
        } else {
            d = 4;
        }

        dirInv = (4 - d);

        if (dxT < 0) {
            if (dyT < 0) {
                dirOut = ((12 + dirInv) % 16);
            } else {
                dirOut = (8 + d);
            }
        } else {
            if (dyT > 0) {
                dirOut = (4 + dirInv); // Down-Right
            } else {
                // Up-right (dx >= 0, dy <= 0) uses d directly, where 0 is straight up. Equal
                // points also fall here and give 4.
                return d;
                // Up-Right
            }
        }

        result = dirOut;

        return result;
    }

    private static int turnToward(int cur, int target) {
        int result = cur;
        if (cur != target) {
            int diff = target - cur;
            int absDiff = Math.abs(diff);

            int dir = 0;
            // A difference of 8 or more is handled by going the other way around the 16-step
            // circle. One call turns by only a single step.
            if (absDiff < 8) {
                // Choose smaller rotation direction
                dir = (diff >= 0) ? 1 : 15;
            } else {
                dir = (diff < 0) ? 1 : 15;
            }

            result = (cur + dir) % 16;
        }

        return result;
    }

    private static void setTarget(int x, int y, int index) {
        // Once finishFlag is set, later trail hits cannot change the target.
        if (finishFlag)
            return;

        int result = 0;
        int packed = packCoordinates(inputPoints[index] >> 16 & 0xFFFF,
                inputPoints[index] & 0xFFFF,
                inputPoints[index + 1] >> 16 & 0xFFFF,
                inputPoints[index + 1] & 0xFFFF,
                x,
                y);

        int tx = (packed >> 16) & 0xFFFF;
        int ty = (packed) & 0xFFFF;

        // If the nearest trail point is the current target itself, the actor switches to move mode
        // 2 and does not set a new target.
        if (tx == barTargetX && ty == barTargetY) {
            setMoveMode(2);
        } else {
            result = ((tx << 16) | ty);

            // Update Input Target
            hudWidth = index;

            for (int k = 0; k < hudTable.length; k++) {
                // Every hudTable entry gets the same packed point, so readers see the new target
                // at any index.
                hudTable[k] = result;
            }

            hudHeight = -1;
            hudFlag = -4;

            finishFlag = true;
        }
    }

    // Nearest point on the segment (x1, y1)-(x2, y2) to (midX, midY), packed as (x << 16) | y
    private static int packCoordinates(int x1, int y1, int x2, int y2, int midX, int midY) {
        int x;
        int y;

        // Segments are taken as axis-aligned. Any segment that is not vertical is treated as
        // horizontal at y1.
        if (x1 == x2) {
            // Vertical Segment
            x = x1;
            if ((y1 - midY) * (y2 - midY) <= 0) {
                y = midY;
            } else
                y = (Math.abs(y1 - midY) < Math.abs(y2 - midY)) ? y1 : y2;
        } else {
            // Horizontal Segment
            y = y1;
            if ((x1 - midX) * (x2 - midX) <= 0) {
                x = midX;
            } else
                x = (Math.abs(x1 - midX) < Math.abs(x2 - midX)) ? x1 : x2;
        }

        // Coordinates are packed as 16-bit halves. A negative y would sign-extend into x when
        // unpacked, so both must fit 0..65535.
        return ((x << 16) | y);
    }

}
