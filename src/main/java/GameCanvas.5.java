import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas {

	private static final int MAXBONUSCOUNT = 9;
	private static final int MINLVLPERCENT = 80;

	private static final int GAME_STATE_ROUND = 0;
	private static final int GAME_STATE_PLAY = 1;
	private static final int GAME_STATE_CLEAR = 2;
	private static final int GAME_STATE_GAMEOVER = 3;
	private static final int GAME_STATE_INTRO = 4;
	private static final int GAME_STATE_EXTRO = 5;
	private static final int GAME_STATE_CREDITS = 6;
	private static final int GAME_STATE_FINAL_BONUS = 7;

	private static final int TILE_SIZE = 16;

	private static final int MODE_CONTROL = 0;
	private static final int MODE_INPUT = 1;
	private static final int MODE_HORUS = 2;
	private static final int MODE_FADEOUT = 3;

	private static final int ENEMYTYPE_BASE = 1;
	private static final int ENEMYTYPE_ENEMY = 2;


	private static SoundPlayer assets;

	private static int screenWidth = 0;
	private static int screenHeight = 0;

	public static int levelStatus = 0;
	public static int score = 0;

	public static int actionTimer = 0;

	private static int gameState = -1;
	private static boolean paused = false;
	private static Random random = null;
	private static int frame = 0;
	private static int[] frameOrder = { 0, 1, 2, 3, 4, 5, 6, 7, 8, };
	private static int originX = 0;
	private static int originY = 0;
	private static int cursorX2 = 0;
	private static int cursorY2 = 0;
	private static int loadedLevel = -1;
	private static int[] coinFrames = null;
	private static int boxLeft = 0;
	private static int bonusTally = 0;
	private static int cursorX3 = 0;
	private static int cursorY3 = 0;
	private static int blinkTicks = 0;
	private static int bottomY = 0;
	private static int gaugeOffset = 0;
	private static int iconHeight = 0;
	private static int choiceIndex = 0;
	private static int phaseIndex = 0;
	private static int introStartY = 0;
	private static int finalX = 0;
	private static int ammo = 0;
	private static int ammoMax = 0;
	private static int introPhase = 0;
	private static int introTimer = 0;
	private static int charIndex = 0;
	private static int lineCount = 0;
	private static int playerLives = 0;
	private static int playerAmmo = 0;
	private static int textWidth = 0;
	private static int textHeight = 0;
	private static int charWidth = 0;
	private static int charHeight = 0;
	private static int playerJump = 0;
	private static int playerFall = 0;
	private static int bonusPhase = 0;
	private static int flashTicks = 0;
	private static int bonusPoints = 0;
	private static int comboCount = 0;
	private static int comboTimer = 0;
	private static int[] bonusRects = null;
	private static boolean inputLocked = false;
	private static int lastKey = -1;
	private static int extroMusic = -1;
	private static int introStateNext = -1;
	private static int lastSlot = -1;
	private static int lastPage = -1;
	private static int lastRow = -1;
	private static int lastCol = -1;
	private static int hitNext = -1;
	private static int bootNext = -1;
	private static int bonusNext = -1;
	private static int cheatIndex;
	private static boolean flagD = false;
	private static boolean flagE = false;
	private static int[] bufferQ = null;
	private static int[] bufferR = null;
	private static int[] bufferS = null;
	private static int barTargetX = 0;
	private static int barTargetY = 0;
	private static int energy = 0;
	private static int bonusCount2 = 0;
	private static int bossHealth = 0;
	private static int actionMask = 0;
	private static int actionLock = 0;
	private static int attackCooldown = 0;
	private static int fadeState = 0;
	private static int fadeValue = 0;
	private static int difficulty = 0;
	private static boolean chaseEnabled = false;
	private static int[] particleX = null;
	private static int[] particleY = null;
	private static int[] paramTable = null;
	private static int enemyCount = 0;
	private static int[] edgeFlags = null;
	private static int[] enemyHp = null;
	private static int[] edgeWeights = null;
	private static int effectCount = 0;
	private static int[] posX = null;
	private static int[] posY = null;
	private static int[] speedScale = null;
	private static int itemCount = 0;
	private static int frameTick = 0;
	private static int animStep2 = 0;
	private static int[] bossLimits = null;
	private static boolean bossFlipX = false;
	private static int[] bossPartCount = null;
	private static int cycleIndex = 0;
	private static int cycleCount = 0;
	private static int dialogHeight = 0;
	private static int cameraX = 0;
	private static int[] boxes = null;
	private static int bulletSpriteW = 0;
	private static int bulletSpriteH = 0;
	private static int[] barrierPoints = null;
	private static int barrierCount = 0;
	private static int blockCount = 0;
	private static int[] packedPoints = null;
	private static int[] effectFlags = null;
	private static int[] objectOffset = null;
	private static int[] actionTable = null;
	private static int[] actionWeights = null;
	private static int[] actionDelay = null;
	private static int[] inputPoints = null;
	private static int trailLength = 0;
	private static boolean finishFlag;
	private static Image backBuffer = null;
	private static Graphics activeGraphics = null;
	private static Image hudImage = null;
	private static Image digitImage = null;
	private static Image imageG = null;
	private static Image imageH = null;
	private static Image bodyImage = null;
	private static Image extroImage = null;
	private static boolean allowDetour = false;


	private static int percentTens = 0;
	private static int bonusLevel = 0;
	private static int indicatorA = 0;
	private static int[] bonusValues = null;
	private static StringBuffer textBuffer = null;
	private static int ceremonyStep = -1;
	private static int ceremonyTimer = -1;
	private static int endStage = -1;
	private static int endTicks = -1;

	private static final int[] sinTable = { -2000, -1848, -1414, -766, 0, 766, 1414, 1848, 2000, 1848, 1414, 766, 0, 
		-766, -1414, -1848, };

	private static void changeState(int state) {
		switch (state) {
		case GAME_STATE_ROUND:
			imageG = null;
			imageH = null;
			bodyImage = null;
			playSound(introStateNext);
			break;
		case GAME_STATE_PLAY:
			setMoveMode(MODE_FADEOUT);
			stopSound();
			// The intro music loaded in GAME_STATE_INTRO is released before play starts.
			if (lastKey >= 0) {
				assets.clearSource(lastKey);
				lastKey = -1;
			}
			playSound(bootNext);
			break;
		case GAME_STATE_CLEAR:
			comboCount = -1;
			bonusPhase = 0;
			flashTicks = 0;
			comboTimer = 24;
			playSound(lastSlot);
			break;
		case GAME_STATE_GAMEOVER:
			playSound(lastPage);
			break;
		case GAME_STATE_INTRO:
			choiceIndex = 0;
			phaseIndex = 0;
			showMessage(Palette.getString("vi"), 162, 62);
			if (imageG == null) {
				imageG = DrawUtil.loadImage("/intro0.png");
			}
			if (imageH == null) {
				imageH = DrawUtil.loadImage("/intro1.png");
			}
			if (bodyImage == null) {
				bodyImage = DrawUtil.loadImage("/intro2.png");
			}
			lastKey = resolveSoundId(lastKey, "/bgm_01.mid");
			loadIntroData();
			break;
		case GAME_STATE_EXTRO:
			ammo = 0;
			ammoMax = 0;
			showMessage(Palette.getString("ve"), 162, 62);
			extroImage = DrawUtil.loadImage("/extro.png");
			extroMusic = resolveSoundId(extroMusic, "/bgm_04.mid");
			loadExtroData();
			break;
		case GAME_STATE_CREDITS:
			introTimer = 0;
			introPhase = 0;
			showMessage(Palette.getString("c"), 162, 115);
			break;
		case GAME_STATE_FINAL_BONUS:
			// With cursorX2 set, the bonus screen is skipped. The recursive call sets gameState
			// itself, hence the early return.
			if (cursorX2 != 0) {
				changeState(GAME_STATE_EXTRO);
				return;
			}
			break;
		}

		gameState = state;
		// paused marks the first frame after a change, so render draws the one-off parts (backdrop
		// and caption) once.
		paused = true;
	}

	private static void fillBackground() {
		playerJump = 10;

		// 10 tiles cover 160 of the 162 pixel width, so one more column is added; likewise 11 rows
		// cover 176 of 188, so a twelfth row is added. That gives 132 tiles.
		if (playerJump * TILE_SIZE < 162) {
			playerJump++;
		}

		playerFall = 11;

		if (playerFall * TILE_SIZE < 188) {
			playerFall++;
		}
		
		int count = playerJump * playerFall;
		for (int index = 0; index < count; index++) {
			int x = (index % playerJump) * TILE_SIZE;
			int y = (index / playerJump) * TILE_SIZE;
			
			// Picks one of five 16-pixel tile variants laid side by side in imageG.
			int offset = Math.abs(random.nextInt()) % 5;

			activeGraphics.setClip(x, y, TILE_SIZE, TILE_SIZE);
			DrawUtil.drawImage(activeGraphics, imageG, x - offset * TILE_SIZE, y, 0);
		}
	}

	private static void setMoveMode(int mode) {
		actionLock = 0;
		if (inputLocked) {
			stopSound();
		}
		switch (mode) {
		case MODE_CONTROL:
			allowDetour = false;
			finishFlag = false;
			for (int index = 0; index < edgeFlags.length; index++) {
				int type = (edgeFlags[index] >> 8) & 0xf;
				if ((edgeFlags[index] & 0x1) != 0 && type == 0) {
					bufferS[1 + index] |= 1;
				}
			}
			break;
		case MODE_INPUT:
			// Points are packed with x in the high 16 bits and y in the low 16 bits, so both must
			// fit in 0..65535.
			inputPoints[0] = ((barTargetX << 16) | barTargetY);
			trailLength = 1;
			break;
		case MODE_HORUS:
			for (int index = 0; index < 16; index++) {
				// Table values are scaled by 1000 with amplitude 2000, so the ring radius is 3 *
				// 2000 / 1000 = 6 pixels. Offsetting the index by 4 gives the cosine for x.
				int x = barTargetX + (3 * sinTable[(index + 4) % 16]) / 1000;
				int y = barTargetY + (3 * sinTable[index]) / 1000;
				// Sixteen ring points, each copied three times, fill the first 48 particle slots.
				for (int copy = 0; copy < 3; copy++) {
					particleX[index * 3 + copy] = x;
					particleY[index * 3 + copy] = y;
				}
			}

			// bossHealth still holds the previous mode here. Leaving MODE_INPUT closes the trail
			// with the current target and snaps the target back to the first trail point.
			if (bossHealth == 1) {
				inputPoints[trailLength++] = ((barTargetX << 16) | barTargetY);
				barTargetX = (inputPoints[0] >> 16) & 0xffff;
				barTargetY = inputPoints[0] & 0xffff;
			}
			finishFlag = false;
			stopSound();
			// play sound
			playSound(lastCol);
			break;
		case MODE_FADEOUT:
			fadeState = 0;
			// The high bits hold 0x51; the low 16 bits hold 16 * 11 + 12 = 188 plus paramTable[3].
			fadeValue = 0x510000 | (TILE_SIZE * 11 + 12 + paramTable[3]);
			break;
		}
		// The mode is kept in bossHealth, and other code compares it against the MODE_ constants.
		bossHealth = mode;
	}

	private static void advanceAction(int action) {
		// Actions with a zero limit are skipped in order, wrapping modulo 6. At least one of the
		// six limits must be nonzero for this to end.
		if (bossLimits[action] == 0) {
			advanceAction((action + 1) % 6);
			return;
		}
		switch (action) {
		case 2:
			cameraX = 0;
			break;
		case 3:
			cycleCount = 0;
			dialogHeight = 0;
			animStep2 = 0;
			cycleIndex = -1;
			break;
		}
		frameTick = 0;
		itemCount = action;
	}

	private static void setUnitState(int enemyID, int value) {
		// A negative value removes the unit and decrements enemyCount; call it only once per live
		// unit.
		if (value < 0) {
			edgeFlags[enemyID] = 0;
			enemyCount--;
			return;
		}
		enemyHp[enemyID] = 0;
		switch (value) {
		case ENEMYTYPE_BASE:
			{
				bufferS[1 + enemyID] &= ~ 1;
				int x = bufferQ[1 + enemyID];
				int y = bufferR[1 + enemyID];
				addPickup(x, y, 0, -1);
			}
			break;
		case ENEMYTYPE_ENEMY:
			{
				// An enemy worth nothing is removed instead of paying out.
				if (edgeWeights[enemyID] == 0) {
					setUnitState(enemyID, -1);
					return;
				}
				addScore(edgeWeights[enemyID]);
				int x = bufferQ[1 + enemyID];
				int y = bufferR[1 + enemyID];
				addPickup(x, y, 4, edgeWeights[enemyID]);
			}
			break;
		}
		// The unit type lives in bits 8 to 11 of its flags.
		edgeFlags[enemyID] &= ~0xf00;
		edgeFlags[enemyID] |= value << 8;
	}

	private static void updateUnitAction(int unitID, int action) {
		if (action < 0) {
			effectFlags[unitID] = 0;
			return;
		}

		int subAction = action;
		int unitType = ((effectFlags[unitID] >> 4) & 0xf);
		int px = (packedPoints[unitID] >> 16) & 0xffff;
		int py = packedPoints[unitID] & 0xffff;
		int spare = 0;
		// Units of type 0 or 1 always fall back to sub-action 0 for actions below 4.
		if (unitType < 2 && subAction < 4) {
			subAction = 0;
		} else if (unitType < 2 && (actionMask & 2) > 0 && subAction < 4) {
			actionDelay[unitID] = 0;
			return;
		} else {
			switch (subAction) {
			case 0:
			{
				if (unitType < 2) {
					break;
				}
				if ((effectFlags[unitID] & 0x2) > 0) {
					subAction = 1;
					break;
				}
				int ax = (packedPoints[unitID] >> 16) & 0xffff;
				int ay = packedPoints[unitID] & 0xffff;
				boolean hit;
				// A point outside the barrier polygon counts as a hit at once. Inside it, the
				// unit's box is then tested against the barrier edges, the trail, live edge units
				// and boss parts, stopping at the first hit.
				if (!(hit = !isPointInside(ax, ay, barrierPoints, 0, barrierCount))) {
					int dx = ax - objectOffset[0];
					int dy = ay - objectOffset[1];
					if (!(hit = findHit(dx, dy, objectOffset[2], objectOffset[3], barrierPoints, 0, barrierCount, 3) >= 0)) {
						if (bossHealth == 1) {
							// While in MODE_INPUT the current target is written one past the trail
							// end, so the open segment to the cursor is tested too; trailLength
							// itself is not advanced.
							inputPoints[trailLength] = ((barTargetX << 16) | barTargetY);
							hit = findHit(dx, dy, objectOffset[2], objectOffset[3], inputPoints, 0, trailLength + 1, 3) >= 0;
						}
						if (!hit) {
							for (int index = 0; index < edgeFlags.length && !hit; index++) {
								if ((edgeFlags[index] & 0x1) > 0) {
									int boxOffset = getFrameOffset(1, index);
									int boxX = bufferQ[1 + index] - boxes[boxOffset + 0];
									int boxY = bufferR[1 + index] - boxes[boxOffset + 1];
									int boxW = boxes[boxOffset + 2];
									int boxH = boxes[boxOffset + 3];
									hit = overlapsRect(dx, dy, objectOffset[2], objectOffset[3], boxX, boxY, boxW, boxH);
								}
							}
							if (!hit) {
								int boxOffset = getFrameOffset(0, 0);
								int boxW = boxes[boxOffset + 2];
								int boxH = boxes[boxOffset + 3];
								int step = 0;
								// Boss parts are read from posX and posY every
								// speedScale[effectCount] entries, and all of them use the frame 0
								// box size.
								for (int index = 0; index < bossPartCount[effectCount] && !hit; index++) {
									int partX = posX[0 + step] - boxes[boxOffset + 0];
									int partY = posY[0 + step] - boxes[boxOffset + 1];
									hit = overlapsRect(dx, dy, objectOffset[2], objectOffset[3], partX, partY, boxW, boxH);
									step += speedScale[effectCount];
								}
							}
						}
					}
				}
				if (hit) {
					effectFlags[unitID] |= 0x2;
					subAction = 1;
				}
			}
				break;
			case 3:
				if ((effectFlags[unitID] & 0x2) > 0) {
					effectFlags[unitID] = 0;
					return;
				}
				break;
			case 4:
				addPickup(px, py, 0, -1);
				break;
			case 5:
				addScore(100);
				addPickup(px, py, 4, 100);
				break;
			case 6:
				chooseAction(unitID);
				break;
			}
		}
		effectFlags[unitID] &= ~0xf00;
		effectFlags[unitID] |= (subAction << 8);
		actionDelay[unitID] = 0;
	}

	/**
	 * Returns the index of a four-int box (x, y, w, h) in boxes. Unknown frames return 0.
	 */
	private static int getFrameOffset(int frame, int op) {
		int offset = 0;
		int result;
		switch (frame) {
			case 0:
				result = (0 + 4 * effectCount);
				break;

			case 1:
				result = 24;
				break;

			case 2:
			{
				int extra = 0;
				if (bulletSpriteW > 1) {
					int slot;
					// Slots other than 0 and 8 select the second box of the pair, four ints
					// further on.
					extra = (slot = (bufferS[11 + op] >> 12) & 0xf) != 0 && slot != 8 ? 4 : 0;
				}
				int rowOffset = 0;
				if (bulletSpriteH > 1) {
					// Example: bulletSpriteW = 2, bulletSpriteH = 2, effectCount = 2 gives 28 + 16
					// = 44, or 48 with the alternate slot.
					rowOffset = 4 * bulletSpriteW * effectCount;
				}
				result = 28 + rowOffset + extra;
			}
				break;

			case 3:
			{
				int slot = (bufferS[11 + op] >> 12) & 0xf;
				result = 68 + ((slot != 0 && slot != 8) ? 4 : 0);
			}
				break;

			case 4:
				result = 76;
				break;

			default:
				return offset;
		}
		offset = result;
		return offset;
	}

	private static void resetLevel() {
		// Energy is refilled to 200 only when it has run out.
		if (energy == 0) {
			energy = 200;
		}
		ceremonyStep = -1;
		ceremonyTimer = -1;
		chaseEnabled = false;
		// Only units with a sub-action above 3 are cleared; the others persist across the reset.
		if (blockCount > 0) {
			for (int index = 0; index < effectFlags.length; index++) {
				if ((effectFlags[index] & 0x1) != 0 && ((effectFlags[index] >> 8) & 0xf) > 3) {
					effectFlags[index] = 0;
				}
			}
		}
		actionMask = 0;
		trailLength = 0;
	}

	private static void chooseAction(int unitID) {
		int kind = ((effectFlags[unitID] >> 4) & 0xf);
		int action;
		// A pending cheatIndex forces the next action once and is then cleared.
		if (cheatIndex >= 0) {
			action = cheatIndex;
			cheatIndex = -1;
		} else {
			// actionWeights[kind] limits how many leading actionTable entries this kind may draw.
			action = actionTable[Math.abs(random.nextInt()) % actionWeights[kind]];
		}
		// each action can only be active once at a time
		if ((actionMask & (1 << action)) > 0) {
			effectFlags[unitID] = 0;
			return;
		}
		switch (action) {
		case 3:
			// Action 3 is refused while action 4 is active; action 4 in turn clears action 3's
			// bit.
			if ((actionMask & 0x10) > 0) {
				effectFlags[unitID] = 0;
				return;
			}
			attackCooldown = 0;
			break;
		case 4:
			actionMask &= ~8;
			attackCooldown = 0;
			break;
		case 5:
			bonusCount2 = Math.min(MAXBONUSCOUNT, bonusCount2 + 1);
			playSound(lastRow);
			break;
		case 6:
			// Each active edge unit gets a doubling reward (1000, 2000, 4000, and so on) before it
			// is turned into a base.
			int value = 1000;
			for (int index = 0; index < edgeFlags.length; index++) {
				if ((edgeFlags[index] & 0x1) != 0) {
					edgeWeights[index] = value;
					setUnitState(index, ENEMYTYPE_BASE);
					value *= 2;
				}
			}
			break;
		}
		// The chosen action is kept in bits 12 to 15 of the unit's flags.
		effectFlags[unitID] |= (action << 12);
		actionMask |= (1 << action);
		if (action != 5) {
			playSound(hitNext);
		}
	}

	private static void drawBackdrop(Graphics graphics) {
		DrawUtil.setColor(graphics, 0);
		DrawUtil.fillRect(graphics, 0, 0, screenWidth, screenHeight);
	}

	public static boolean render(Graphics graphics) {
		graphics.setClip(0, 0, screenWidth, screenHeight);

		// A negative status or score shows only the warning string and skips every state.
		if (levelStatus < 0 || score < 0) {
			drawBackdrop(graphics);
			if (levelStatus > 0) {
				drawMeters(graphics);
			}
			DrawUtil.setColor(graphics, -1);
			DrawUtil.drawString(graphics, Palette.getString("w"), 0, 0, 3);

			++actionTimer;

			return true;
		}

		switch (gameState) {
		case GAME_STATE_ROUND:
			if (paused) {
				drawBackdrop(graphics);

				textBuffer.delete(0, textBuffer.length());
				textBuffer.append(Palette.getString("vgro")).append(" ").append(cursorY2 + 1);
				DrawUtil.setColor(graphics, -1);
				DrawUtil.drawString(graphics, textBuffer.toString(), originX + 81, originY + 94, 7);
			}

			drawMeters(graphics);
			drawPressStart(graphics, true);
			break;
		case GAME_STATE_PLAY:
			if (endStage < 0) {
				drawBackdrop(graphics);
				drawMeters(graphics);
				DrawUtil.drawImage(graphics, backBuffer, originX, originY, 0);
				drawTrail(graphics);
				drawOutline(graphics);
				if (finishFlag) {
					drawFinishFlag(graphics);
				}
				if (blockCount > 0) {
					drawEntities(graphics);
				}
				drawItems(graphics);
				if (bossHealth < MODE_FADEOUT) {
					drawBoxes(graphics);
					if (bossFlipX) {
						drawBossParts(graphics);
						drawTargets(graphics);
					} else {
						drawTargets(graphics);
						drawBossParts(graphics);
					}
				}
				drawParticles(graphics);
				if (ceremonyTimer >= 0) {
					// The ceremony image index lags the step by two and never goes below entry 0;
					// each entry in bonusRects is four ints (x, y, w, h) into digitImage.
					int idx = Math.max(0, ceremonyStep - 2) * 4;
					// The image stays hidden for the first ten ticks, then is clipped and centred
					// inside the 162 by 188 play area.
					if (ceremonyTimer > 10) {
						int ox = bonusRects[idx];
						int oy = bonusRects[idx + 1];
						int w = bonusRects[idx + 2];
						int h = bonusRects[idx + 3];
						int x = originX + (162 - w) / 2;
						int y = originY + (188 - h) / 2;
						graphics.setClip(x, y, w, h);
						DrawUtil.drawImage(graphics, digitImage, x - ox, y - oy, 0);
					}
					// The sound fires on exactly one tick because the timer rises by one per
					// rendered frame.
					if (ceremonyTimer == 10) {
						playSound(bonusNext);
					}
					ceremonyTimer++;
				}
			} else {
				drawBackdrop(graphics);
				drawMeters(graphics);
				if (endStage < 3) {
					DrawUtil.drawImage(graphics, backBuffer, originX, originY, 0);
					drawOutline(graphics);
					drawBoxes(graphics);
					drawTargets(graphics);
					drawParticles(graphics);
				} else if (endStage == 3 && endTicks < 30) {
					DrawUtil.drawImage(graphics, backBuffer, originX, originY, 0);
					drawOutline(graphics);
					drawBoxes(graphics);
					drawParticles(graphics);
				} else {
					drawParticles(graphics);
					drawBoxes(graphics);
				}
				endTicks++;
			}
			break;
		case GAME_STATE_CLEAR:
			DrawUtil.setColor(graphics, -1);
			drawBackdrop(graphics);
			drawMeters(graphics);
			DrawUtil.drawString(graphics, Palette.getString("vgcg"), originX + 81, originY + 9, 5);

			textBuffer.delete(0, textBuffer.length());
			textBuffer.append(Palette.getString("vgro")).append(" ").append(cursorY2 + 1).append(" ")
					.append(Palette.getString("vgcl"));
			DrawUtil.drawString(graphics, textBuffer.toString(), originX + 81, originY + 27, 5);

			// Below 80 percent, or with flagD set, the score table is not shown.
			if (percentTens < MINLVLPERCENT || flagD) {
				DrawUtil.setColor(graphics, 0xffff00);
				DrawUtil.drawString(graphics, Palette.getString("vgsp"), originX + 81, originY + 94, 5);
				DrawUtil.setColor(graphics, -1);
				if (bonusPhase > 0) {
					drawScoreLabel(graphics);

					// draw bonus number
					drawBonus(graphics);
				}
			} else {
				if (difficulty == 1 || flagE) {
					DrawUtil.setColor(graphics, 0xffff00);
					DrawUtil.drawString(graphics, Palette.getString("vgfl"), originX + 81, originY + 94, 5);
					DrawUtil.setColor(graphics, -1);
					if (bonusPhase > 0) {
						drawScoreLabel(graphics);
						drawBonus(graphics);
					}
				} else {
					DrawUtil.setColor(graphics, 0xff0000);
					textBuffer.delete(0, textBuffer.length());
					textBuffer = textBuffer.append(Palette.getString("vgpc")).append(" ").append(percentTens).append(",")
							.append(bonusLevel).append("%");
					DrawUtil.drawString(graphics, textBuffer.toString(), originX + 81, originY + 54, 5);
					// five rows of the score table, the current entry blinks
					int top = originY + 72;
					// Row indices run from comboTimer to comboTimer + 4, so bonusValues must hold
					// at least comboTimer + 5 entries; after changeState(GAME_STATE_CLEAR) that is
					// 29.
					for (int row = 0; row < 5; ++row) {
						int index = comboTimer + row;
						// The entry equal to comboCount is red for four frames of every eight.
						// comboCount is -1 after entering the state, so no row blinks until it is
						// set.
						DrawUtil.setColor(graphics,
								(index == comboCount && (frame % 8) < 4) ? 0xff0000 : -1);

						// Entries below 20 are labelled 80 + index with sub 0; later ones share
						// code 99 with sub index - 19, so index 24 reads "99,5".
						int code = (index < 20) ? 80 + index : 99;
						int sub = (index < 20) ? 0 : (index - 19);
						int value = bonusValues[index];
						textBuffer.delete(0, textBuffer.length());
						textBuffer = textBuffer.append(code).append(",").append(sub).append(" ... ")
								.append((value < 100000) ? " " : "").append(value);
						DrawUtil.drawString(graphics, textBuffer.toString(), originX + 81, top + row * 9, 5);
					}
					if (bonusPhase == 2) {
						drawScoreLabel(graphics);
						drawBonus(graphics);
					}
				}
			}

			if (bonusPhase == 2) {
				drawPressStart(graphics, true);
			}

			++flashTicks;
			break;
		case GAME_STATE_GAMEOVER:
			if (paused) {
				drawBackdrop(graphics);
				DrawUtil.setColor(graphics, -1);
				DrawUtil.drawString(graphics, Palette.getString("gov"), originX + 81, originY + 94, 7);
			}
			drawMeters(graphics);
			drawPressStart(graphics, true);
			break;
		case GAME_STATE_INTRO:
			drawBackdrop(graphics);
			drawMeters(graphics);
			drawIntro(graphics);
			break;
		case GAME_STATE_EXTRO:
			drawBackdrop(graphics);
			drawMeters(graphics);
			drawFinale(graphics);
			break;
		case GAME_STATE_CREDITS:
			drawBackdrop(graphics);
			drawMeters(graphics);
			drawCredits(graphics);
			break;
		case GAME_STATE_FINAL_BONUS:
			if (paused) {
				drawBackdrop(graphics);
				drawMeters(graphics);
				DrawUtil.setColor(graphics, -1);
				DrawUtil.drawString(graphics, Palette.getString("vgbt"), originX + 81, originY + 76, 7);
				paused = false;
			}
			DrawUtil.setColor(graphics, coinFrames[(frame / 2) % coinFrames.length]);
			DrawUtil.drawString(graphics, "2000000", originX + 81, originY + 112, 7);
			drawPressStart(graphics, true);
			break;
		}
		paused = false;
		return true;
	}

	private static void drawBonus(Graphics graphics) {
		if (cursorY2 == 15) {
			return;
		}
		// The bonus shown is capped so bonusCount2 cannot pass MAXBONUSCOUNT (9).
		int min = Math.min(9 - bonusCount2, levelForScore(indicatorA + bonusPoints));
		if (min > 0) {
			DrawUtil.setColor(graphics, coinFrames[(frame / 2) % coinFrames.length]);
			textBuffer.delete(0, textBuffer.length());
			textBuffer = textBuffer.append("+").append(min).append(" ").append(Palette.getString("vgex")).append(" ")
					.append(Palette.getString((min > 1) ? "vglv" : "vglf"));
			DrawUtil.drawString(graphics, textBuffer.toString(), originX + 81, originY + 188 - 36, 5);
		}
	}

	private static void showMessage(String text, int width, int height) {
		textBuffer.delete(0, textBuffer.length());
		textBuffer.append(text);
		textWidth = width;
		textHeight = height;
		// Centres the box in the 162-pixel width; a width of 162 gives 0.
		playerLives = (162 - textWidth) / 2;
		playerAmmo = 9;
		// Example: height 62 gives 62 / 11 = 5, and width 162 gives 162 / 8 = 20.
		charWidth = textHeight / 11;
		charHeight = textWidth / 8;
		charIndex = 0;
		lineCount = 0;
	}
}
