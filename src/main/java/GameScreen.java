/*
 * Runs the screens of a small top-down game. On the play screen the player walks between blocking
 * boxes and enemies, fills a meter while standing on the goal above the target, and wins by
 * getting back onto the seat with a full meter, all without entering the actor's sight cone.
 * Around that it runs menus, a level intro, a closing text and saved progress. A host calls
 * enterScreen, then update and paint, each frame. enterScreen runs setup for a newly requested
 * screen, and update and paint act only once currentScreen matches nextScreen. During play,
 * handleInput and tryMove move the player, while updateStage runs a per-level script that moves
 * the actor, enemies, bubbles and effects, using phase and GameCanvas.frameTick as a shared clock.
 */
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {

	/**
	 * Screen whose update, paint and key handling run; enterScreen copies nextScreen into it once
	 * setup is done.
	 */
	public static byte currentScreen;
	/**
	 * Requested screen; while it differs from currentScreen, update and paint return at once until
	 * enterScreen applies the change.
	 */
	public static byte nextScreen;
	/**
	 * Screen the menus go back to, recorded by handleKey when a menu is opened.
	 */
	public static byte returnScreen;
	/**
	 * When false, the next enterScreen switches screens without resetting counters or running
	 * setup, so play resumes where it stopped.
	 */
	public static boolean screenLoaded;
	public static boolean firstRun;
	/**
	 * Static because static helpers such as checkStartTimer and paintIntro read it; it selects the
	 * setup cases and the level script.
	 */
	private static byte level;
	/**
	 * Step of the current level's script; loadLevel resets it to 0 and each script advances it.
	 */
	private static byte phase;
	private boolean onSeat;
	private boolean touchingGoal;
	private int playerX;
	private int playerY;
	private int seatX;
	private int seatY;
	/**
	 * Meter fill in pixels, from 4 up to the cap of 136, moving in steps of 2.
	 */
	private int meterValue;
	/**
	 * Row of the walking sheet: 0 up, 1 down, 2 left, 3 right, the same coding as actorDir.
	 */
	private byte facing;
	private byte animFrame;
	/**
	 * 1 while walking, 0 when standing; selects the player's sheet and whether animFrame flips.
	 */
	private byte moving;
	private int targetX;
	private int targetY;
	/**
	 * Top-left of the 16×16 goal box, 20 px above the target.
	 */
	private int goalX;
	private int goalY;
	private byte enemyCount;
	/**
	 * Parallel per-enemy arrays indexed 0..enemyCount-1: frame is a sheet row, flip a column
	 * offset or animation cell, kind the sprite, and mode a route step.
	 */
	private int[] enemyX;
	private int[] enemyY;
	private byte[] enemyFrame;
	private byte[] enemyMode;
	private byte[] enemyFlip;
	private byte[] enemyKind;
	private int actorX;
	private int actorY;
	/**
	 * Facing of the actor and its cone: 0 up, 1 down, 2 left, 3 right.
	 */
	private byte actorDir;
	private byte actorFrame;
	private byte actorType;
	/**
	 * Controls drawing only; the catch test in handleInput uses the cone box either way.
	 */
	private boolean showCone;
	/**
	 * True in the growing half of the sway, false in the shrinking half.
	 */
	private boolean swaying;
	private int coneWidth;
	private int coneHeight;
	private byte swayTick;
	private byte swayPeriod;
	private int coneX;
	private int coneY;
	private boolean bubbleVisible;
	private byte bubbleIndex;
	private int bubbleX;
	private int bubbleY;
	private byte deskCount;
	private int[] deskX;
	private int[] deskY;
	private byte effectType;
	private int effectColor;

	/**
	 * Resets every per-level part of the play state. It is called only from startLevelFromSave.
	 * The desks survive between levels because loadDesks does nothing after the first run.
	 */
	private void loadLevel(byte newLevel) {
		level = newLevel;
		phase = 0;
		setupPlayer(newLevel);
		setupTarget(newLevel);
		setupEnemies(newLevel);
		setupActor(newLevel);
		loadDesks();
		clearBubble();
		clearEffect();
	}

	/**
	 * handleInput tests the cone before this tick's key and before updateStage moves the cone, so
	 * an overlap that arises this tick is noticed on the following tick.
	 */
	private void updateGame() {
		handleInput();
		updateStage();
	}

	/**
	 * Later calls draw over earlier ones, and each painter sets its own clip. Enemies cover the
	 * player, the actor and cone come next, and the meter, effects and bubble go on top.
	 */
	private void paintScene(Graphics g) {
		paintBackground(g);
		paintPlayer(g);
		paintTarget(g);
		paintEnemies(g);
		paintActor(g);
		paintMeter(g);
		paintEffect(g);
		paintBubble(g);
	}

	/**
	 * Every layout starts the player at (120, 167); the separate cases only repeat that.
	 */
	private void setupPlayer(byte layout) {
		switch (layout) {
		case 0:
			playerX = 120;
			playerY = 167;
			break;
		case 1:
			playerX = 120;
			playerY = 167;
			break;
		case 2:
			playerX = 120;
			playerY = 167;
			break;
		case 3:
			playerX = 120;
			playerY = 167;
			break;
		case 4:
			playerX = 120;
			playerY = 167;
			break;
		case 5:
			playerX = 120;
			playerY = 167;
			break;
		case 6:
			playerX = 120;
			playerY = 167;
			break;
		case 7:
			playerX = 120;
			playerY = 167;
			break;
		}
		// The seat starts at the player's position plus (5, 4). Its 6×6 box lies inside the 16×13
		// player box, so onSeat begins true.
		onSeat = true;
		touchingGoal = false;
		seatX = playerX + 5;
		seatY = playerY + 4;
		// The meter restarts at 4 on every level load, so a level can't carry fill into the next.
		meterValue = 4;
		facing = 0;
		animFrame = 0;
		moving = 0;
	}

	private void handleInput() {
		// Entering the actor's cone rectangle sends play to screen 2, but only while the player
		// is away from the seat. The test uses the rectangle even when showCone is false, and it
		// returns before the key is handled.
		if (!onSeat && overlaps(playerX, playerY, 16, 13, coneX, coneY, coneWidth, coneHeight)) {
			nextScreen = 2;
			return;
		}
		// While walking, animFrame flips between columns 0 and 1 each tick until a key release
		// calls stopMoving.
		switch (moving) {
		case 1:
			animFrame ^= 1;
		}

		// Keys 100 to 103 try a 4 px step up, down, left or right, and 104 fills the meter; one
		// action is tried per tick while keyAction holds the code.
		switch (GameCanvas.keyAction) {
		case 100:
			tryMove(0, -4);
			break;
		case 101:
			tryMove(0, 4);
			break;
		case 102:
			tryMove(-4, 0);
			break;
		case 103:
			tryMove(4, 0);
			break;
		case 104:
			growMeter();
			break;
		}
	}

	/**
	 * Standing uses the first 16×13 cell of images[4]. Walking uses images[5], a grid of 16×16
	 * cells with animFrame as column and facing as row, drawn 1 px higher. Example: facing right
	 * with animFrame 1 puts the sheet at (playerX - 16, playerY - 1 - 48).
	 */
	private void paintPlayer(Graphics g) {
		Image image = null;
		int size = 0;
		int sourceHeight = 0;
		int drawX = 0;
		int drawY = 0;
		int clipX = 0;
		int clipY = 0;
		switch (moving) {
		case 0:
			image = GameCanvas.images[4];
			size = 16;
			sourceHeight = 13;
			drawX = playerX;
			drawY = playerY;
			break;
		case 1:
			image = GameCanvas.images[5];
			size = 16;
			sourceHeight = 16;
			drawX = playerX;
			drawY = playerY - 1;
			clipX = -animFrame * 16;
			clipY = -facing * 16;
		}
		if (image == null) {
			return;
		}
		// The clip limits drawing to one cell. The whole sheet is then drawn shifted by minus that
		// cell's column and row, so only the cell shows.
		g.setClip(drawX, drawY, size, sourceHeight);
		g.drawImage(image, drawX + clipX, drawY + clipY, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Adds 2 per call only while the player touches the goal, and caps at 136. Starting at 4 in
	 * steps of 2, the cap is met exactly: at 134, 134 + 2 is not below 136, so the else branch
	 * sets 136.
	 */
	private void growMeter() {
		if (touchingGoal) {
			if (meterValue + 2 < 136) {
				meterValue += 2;
			} else {
				meterValue = 136;
			}
		}
	}

	/**
	 * Collision uses an 8×8 probe placed 4 px right of and 2 px below the player's corner, not the
	 * full 16×13 box. From the start (120, 167), a step left tests the probe at (120, 169).
	 */
	private void tryMove(int dx, int dy) {
		int newX = playerX + 4 + dx;
		int newY = playerY + 2 + dy;
		// The probe's corner must stay within x 10..158 and y 10..188. A blocked step returns
		// early, leaving position, facing and moving unchanged.
		if (newX < 10 || newX > 158 || newY < 10 || newY > 188) {
			return;
		}
		for (byte i = 0; i < enemyCount; i++) {
			if (overlaps(newX, newY, 8, 8, enemyX[i], enemyY[i], 16, 13)) {
				return;
			}
		}
		if (overlaps(newX, newY, 8, 8, targetX, targetY, 16, 13)) {
			return;
		}
		// Desk 0 blocks with a wider 30×12 box; the other desks use 26×12.
		if (overlaps(newX, newY, 8, 8, deskX[0], deskY[0], 30, 12)) {
			return;
		}
		for (byte i = 1; i < deskCount; i++) {
			if (overlaps(newX, newY, 8, 8, deskX[i], deskY[i], 26, 12)) {
				return;
			}
		}
		// The position changes only after every box test passes; facing then takes the row of the
		// axis that moved.
		playerX += dx;
		playerY += dy;
		if (dx < 0) {
			facing = 2;
		} else if (dx > 0) {
			facing = 3;
		}
		if (dy < 0) {
			facing = 0;
		} else if (dy > 0) {
			facing = 1;
		}
		moving = 1;
		// Seat and goal contact use the full 16×13 box and are recomputed only here, after a
		// successful step, so standing still keeps the last result.
		onSeat = overlaps(playerX, playerY, 16, 13, seatX, seatY, 6, 6);
		touchingGoal = overlaps(playerX, playerY, 16, 13, goalX, goalY, 16, 16);
		// A level is won by standing on the seat with a full meter. Screen 5 moves on to the next
		// level; after level 7, screen 3 shows the closing text.
		if (onSeat && meterValue >= 136) {
			GameCanvas.score++;
			if (level < 7) {
				nextScreen = 5;
			} else {
				nextScreen = 3;
			}
		}
	}

	/**
	 * The target takes a spot on the same grid as the enemies. The goal is the 16×16 area right
	 * above it: for level 0 the target is at (89, 167) and the goal at (89, 147).
	 */
	private void setupTarget(byte layout) {
		switch (layout) {
		case 0:
			targetX = 89;
			targetY = 167;
			break;
		case 1:
			targetX = 120;
			targetY = 120;
			break;
		case 2:
			targetX = 71;
			targetY = 120;
			break;
		case 3:
			targetX = 41;
			targetY = 120;
			break;
		case 4:
			targetX = 89;
			targetY = 73;
			break;
		case 5:
			targetX = 71;
			targetY = 120;
			break;
		case 6:
			targetX = 71;
			targetY = 73;
			break;
		case 7:
			targetX = 41;
			targetY = 120;
			break;
		}
		goalX = targetX;
		goalY = targetY - 20;
	}

	/**
	 * Draws the second 16×13 cell of images[4]. The standing player uses the first cell of that
	 * sheet and idle enemies use the third.
	 */
	private void paintTarget(Graphics g) {
		if (GameCanvas.images[4] == null) {
			return;
		}
		if (targetX == -1 || targetY == -1) {
			return;
		}
		g.setClip(targetX, targetY, 16, 13);
		g.drawImage(GameCanvas.images[4], targetX - 16, targetY, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Each layout allocates fresh parallel arrays sized to its enemy count and starts every enemy
	 * idle with kind, frame, mode and flip all 0, so clears and moves from an earlier level never
	 * carry over. Positions come from a grid of columns 22, 41, 71, 89, 120, 138 and rows 73, 120,
	 * 167. The level scripts refer to enemies by index, so reordering entries changes which enemy
	 * a script moves.
	 */
	private void setupEnemies(byte layout) {
		switch (layout) {
		case 0:
			enemyCount = 15;
			enemyX = null;
			enemyY = null;
			enemyFrame = null;
			enemyMode = null;
			enemyFlip = null;
			enemyKind = null;
			enemyX = new int[enemyCount];
			enemyY = new int[enemyCount];
			enemyFrame = new byte[enemyCount];
			enemyMode = new byte[enemyCount];
			enemyFlip = new byte[enemyCount];
			enemyKind = new byte[enemyCount];
			for (byte i = 0; i < enemyCount; i++) {
				enemyFrame[i] = 0;
				enemyMode[i] = 0;
				enemyFlip[i] = 0;
				enemyKind[i] = 0;
			}
			enemyX[0] = 22;
			enemyY[0] = 73;
			enemyX[1] = 41;
			enemyY[1] = 73;
			enemyX[2] = 71;
			enemyY[2] = 73;
			enemyX[3] = 89;
			enemyY[3] = 73;
			enemyX[4] = 120;
			enemyY[4] = 73;
			enemyX[5] = 138;
			enemyY[5] = 73;
			enemyX[6] = 22;
			enemyY[6] = 120;
			enemyX[7] = 41;
			enemyY[7] = 120;
			enemyX[8] = 71;
			enemyY[8] = 120;
			enemyX[9] = 89;
			enemyY[9] = 120;
			enemyX[10] = 120;
			enemyY[10] = 120;
			enemyX[11] = 138;
			enemyY[11] = 120;
			enemyX[12] = 22;
			enemyY[12] = 167;
			enemyX[13] = 41;
			enemyY[13] = 167;
			enemyX[14] = 71;
			enemyY[14] = 167;
			break;
		case 1:
			enemyCount = 10;
			enemyX = null;
			enemyY = null;
			enemyFrame = null;
			enemyMode = null;
			enemyFlip = null;
			enemyKind = null;
			enemyX = new int[enemyCount];
			enemyY = new int[enemyCount];
			enemyFrame = new byte[enemyCount];
			enemyMode = new byte[enemyCount];
			enemyFlip = new byte[enemyCount];
			enemyKind = new byte[enemyCount];
			for (byte i = 0; i < enemyCount; i++) {
				enemyFrame[i] = 0;
				enemyMode[i] = 0;
				enemyFlip[i] = 0;
				enemyKind[i] = 0;
			}
			enemyX[0] = 22;
			enemyY[0] = 73;
			enemyX[1] = 71;
			enemyY[1] = 73;
			enemyX[2] = 89;
			enemyY[2] = 73;
			enemyX[3] = 138;
			enemyY[3] = 73;
			enemyX[4] = 41;
			enemyY[4] = 120;
			enemyX[5] = 71;
			enemyY[5] = 120;
			enemyX[6] = 138;
			enemyY[6] = 120;
			enemyX[7] = 22;
			enemyY[7] = 167;
			enemyX[8] = 71;
			enemyY[8] = 167;
			enemyX[9] = 89;
			enemyY[9] = 167;
			break;
		case 2:
			enemyCount = 8;
			enemyX = null;
			enemyY = null;
			enemyFrame = null;
			enemyMode = null;
			enemyFlip = null;
			enemyKind = null;
			enemyX = new int[enemyCount];
			enemyY = new int[enemyCount];
			enemyFrame = new byte[enemyCount];
			enemyMode = new byte[enemyCount];
			enemyFlip = new byte[enemyCount];
			enemyKind = new byte[enemyCount];
			for (byte i = 0; i < enemyCount; i++) {
				enemyFrame[i] = 0;
				enemyMode[i] = 0;
				enemyFlip[i] = 0;
				enemyKind[i] = 0;
			}
			enemyX[0] = 41;
			enemyY[0] = 73;
			enemyX[1] = 71;
			enemyY[1] = 73;
			enemyX[2] = 89;
			enemyY[2] = 73;
			enemyX[3] = 120;
			enemyY[3] = 73;
			enemyX[4] = 22;
			enemyY[4] = 120;
			enemyX[5] = 41;
			enemyY[5] = 120;
			enemyX[6] = 89;
			enemyY[6] = 120;
			enemyX[7] = 22;
			enemyY[7] = 167;
			break;
		case 3:
			enemyCount = 8;
			enemyX = null;
			enemyY = null;
			enemyFrame = null;
			enemyMode = null;
			enemyFlip = null;
			enemyKind = null;
			enemyX = new int[enemyCount];
			enemyY = new int[enemyCount];
			enemyFrame = new byte[enemyCount];
			enemyMode = new byte[enemyCount];
			enemyFlip = new byte[enemyCount];
			enemyKind = new byte[enemyCount];
			for (byte i = 0; i < enemyCount; i++) {
				enemyFrame[i] = 0;
				enemyMode[i] = 0;
				enemyFlip[i] = 0;
				enemyKind[i] = 0;
			}
			enemyX[0] = 71;
			enemyY[0] = 73;
			enemyX[1] = 89;
			enemyY[1] = 73;
			enemyX[2] = 22;
			enemyY[2] = 120;
			enemyX[3] = 89;
			enemyY[3] = 120;
			enemyX[4] = 120;
			enemyY[4] = 120;
			enemyX[5] = 138;
			enemyY[5] = 120;
			enemyX[6] = 22;
			enemyY[6] = 167;
			enemyX[7] = 89;
			enemyY[7] = 167;
			break;
		case 4:
			enemyCount = 9;
			enemyX = null;
			enemyY = null;
			enemyFrame = null;
			enemyMode = null;
			enemyFlip = null;
			enemyKind = null;
			enemyX = new int[enemyCount];
			enemyY = new int[enemyCount];
			enemyFrame = new byte[enemyCount];
			enemyMode = new byte[enemyCount];
			enemyFlip = new byte[enemyCount];
			enemyKind = new byte[enemyCount];
			for (byte i = 0; i < enemyCount; i++) {
				enemyFrame[i] = 0;
				enemyMode[i] = 0;
				enemyFlip[i] = 0;
				enemyKind[i] = 0;
			}
			enemyX[0] = 22;
			enemyY[0] = 73;
			enemyX[1] = 41;
			enemyY[1] = 73;
			enemyX[2] = 71;
			enemyY[2] = 73;
			enemyX[3] = 22;
			enemyY[3] = 120;
			enemyX[4] = 71;
			enemyY[4] = 120;
			enemyX[5] = 89;
			enemyY[5] = 120;
			enemyX[6] = 138;
			enemyY[6] = 120;
			enemyX[7] = 41;
			enemyY[7] = 167;
			enemyX[8] = 89;
			enemyY[8] = 167;
			break;
		case 5:
			enemyCount = 11;
			enemyX = null;
			enemyY = null;
			enemyFrame = null;
			enemyMode = null;
			enemyFlip = null;
			enemyKind = null;
			enemyX = new int[enemyCount];
			enemyY = new int[enemyCount];
			enemyFrame = new byte[enemyCount];
			enemyMode = new byte[enemyCount];
			enemyFlip = new byte[enemyCount];
			enemyKind = new byte[enemyCount];
			for (byte i = 0; i < enemyCount; i++) {
				enemyFrame[i] = 0;
				enemyMode[i] = 0;
				enemyFlip[i] = 0;
				enemyKind[i] = 0;
			}
			enemyX[0] = 22;
			enemyY[0] = 73;
			enemyX[1] = 41;
			enemyY[1] = 73;
			enemyX[2] = 71;
			enemyY[2] = 73;
			enemyX[3] = 89;
			enemyY[3] = 73;
			enemyX[4] = 120;
			enemyY[4] = 73;
			enemyX[5] = 138;
			enemyY[5] = 73;
			enemyX[6] = 22;
			enemyY[6] = 120;
			enemyX[7] = 120;
			enemyY[7] = 120;
			enemyX[8] = 138;
			enemyY[8] = 120;
			enemyX[9] = 41;
			enemyY[9] = 167;
			enemyX[10] = 89;
			enemyY[10] = 167;
			break;
		case 6:
			enemyCount = 8;
			enemyX = null;
			enemyY = null;
			enemyFrame = null;
			enemyMode = null;
			enemyFlip = null;
			enemyKind = null;
			enemyX = new int[enemyCount];
			enemyY = new int[enemyCount];
			enemyFrame = new byte[enemyCount];
			enemyMode = new byte[enemyCount];
			enemyFlip = new byte[enemyCount];
			enemyKind = new byte[enemyCount];
			for (byte i = 0; i < enemyCount; i++) {
				enemyFrame[i] = 0;
				enemyMode[i] = 0;
				enemyFlip[i] = 0;
				enemyKind[i] = 0;
			}
			enemyX[0] = 41;
			enemyY[0] = 73;
			enemyX[1] = 89;
			enemyY[1] = 73;
			enemyX[2] = 138;
			enemyY[2] = 73;
			enemyX[3] = 22;
			enemyY[3] = 120;
			enemyX[4] = 41;
			enemyY[4] = 120;
			enemyX[5] = 138;
			enemyY[5] = 120;
			enemyX[6] = 22;
			enemyY[6] = 167;
			enemyX[7] = 71;
			enemyY[7] = 167;
			break;
		case 7:
			enemyCount = 6;
			enemyX = null;
			enemyY = null;
			enemyFrame = null;
			enemyMode = null;
			enemyFlip = null;
			enemyKind = null;
			enemyX = new int[enemyCount];
			enemyY = new int[enemyCount];
			enemyFrame = new byte[enemyCount];
			enemyMode = new byte[enemyCount];
			enemyFlip = new byte[enemyCount];
			enemyKind = new byte[enemyCount];
			for (byte i = 0; i < enemyCount; i++) {
				enemyFrame[i] = 0;
				enemyMode[i] = 0;
				enemyFlip[i] = 0;
				enemyKind[i] = 0;
			}
			enemyX[0] = 71;
			enemyY[0] = 73;
			enemyX[1] = 89;
			enemyY[1] = 73;
			enemyX[2] = 22;
			enemyY[2] = 120;
			enemyX[3] = 71;
			enemyY[3] = 120;
			enemyX[4] = 89;
			enemyY[4] = 120;
			enemyX[5] = 41;
			enemyY[5] = 167;
			break;
		}
	}

	/**
	 * Kind picks the sprite. Kind 0 is the idle cell of images[4]. Kind 1 walks on images[5],
	 * using columns 2 and 3 with enemyFlip as column offset and enemyFrame as row. Kinds 2 and 3
	 * use the wider single-row cells of images[6] and images[7], drawn up and left of the enemy's
	 * spot.
	 */
	private void paintEnemies(Graphics g) {
		Image image = null;
		int size = 0;
		int sourceHeight = 0;
		int drawX = 0;
		int drawY = 0;
		int clipX = 0;
		int clipY = 0;
		for (byte i = 0; i < enemyCount; i++) {
			switch (enemyKind[i]) {
			case 0:
				image = GameCanvas.images[4];
				size = 16;
				sourceHeight = 13;
				drawX = enemyX[i];
				drawY = enemyY[i];
				clipX = -32;
				clipY = 0;
				break;
			case 1:
				image = GameCanvas.images[5];
				size = 16;
				sourceHeight = 16;
				drawX = enemyX[i];
				drawY = enemyY[i] - 1;
				clipX = -32 - enemyFlip[i] * 16;
				clipY = -enemyFrame[i] * 16;
				break;
			case 2:
				image = GameCanvas.images[6];
				size = 36;
				sourceHeight = 22;
				drawX = enemyX[i] - 10;
				drawY = enemyY[i] - 4;
				clipX = -enemyFlip[i] * 36;
				clipY = 0;
				break;
			case 3:
				image = GameCanvas.images[7];
				size = 38;
				sourceHeight = 24;
				drawX = enemyX[i] - 11;
				drawY = enemyY[i] - 5;
				clipX = -enemyFlip[i] * 38;
				clipY = 0;
				break;
			}
			// A missing sheet ends painting for the remaining enemies in this frame, not just this
			// one.
			if (image == null) {
				return;
			}
			g.setClip(drawX, drawY, size, sourceHeight);
			g.drawImage(image, drawX + clipX, drawY + clipY, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Marks the slot with -1 in position, frame, flip and kind. The arrays and enemyCount keep
	 * their size, so every loop still visits the slot, and enemyMode is left as it was.
	 */
	private void clearEnemy(byte index) {
		enemyX[index] = -1;
		enemyY[index] = -1;
		enemyFrame[index] = -1;
		enemyFlip[index] = -1;
		enemyKind[index] = -1;
	}

	/**
	 * Sets each level's start position, facing, sprite, sway period and base cone size for the
	 * actor.
	 */
	private void setupActor(byte layout) {
		switch (layout) {
		case 0:
			actorX = 30;
			actorY = 14;
			actorDir = 1;
			actorType = 0;
			swayPeriod = 20;
			coneWidth = 10;
			coneHeight = 20;
			break;
		case 1:
			actorX = 104;
			actorY = 90;
			actorDir = 1;
			actorType = 1;
			swayPeriod = 15;
			coneWidth = 5;
			coneHeight = 10;
			break;
		case 2:
			actorX = 55;
			actorY = 180;
			actorDir = 0;
			actorType = 0;
			swayPeriod = 10;
			coneWidth = 30;
			coneHeight = 60;
			break;
		case 3:
			actorX = 104;
			actorY = 90;
			actorDir = 1;
			actorType = 1;
			swayPeriod = 5;
			coneWidth = 40;
			coneHeight = 80;
			break;
		case 4:
			actorX = 55;
			actorY = 40;
			actorDir = 1;
			actorType = 1;
			swayPeriod = 10;
			coneWidth = 30;
			coneHeight = 60;
			break;
		case 5:
			actorX = 60;
			actorY = 30;
			actorDir = 1;
			actorType = 0;
			swayPeriod = 15;
			coneWidth = 30;
			coneHeight = 60;
			break;
		case 6:
			actorX = 58;
			actorY = 20;
			actorDir = 1;
			actorType = 0;
			swayPeriod = 15;
			coneWidth = 30;
			coneHeight = 60;
			break;
		case 7:
			actorX = 30;
			actorY = 14;
			actorDir = 1;
			actorType = 1;
			swayPeriod = 20;
			coneWidth = 50;
			coneHeight = 100;
			break;
		}
		actorFrame = 0;
		showCone = true;
		swaying = true;
		swayTick = 0;
		// Shift binds looser than minus, so this is actorX - ((coneWidth - 18) >> 1); for width 10
		// it gives actorX - (-8 >> 1) = actorX + 4. The cone starts below the actor whatever
		// actorDir is, and the first updateSway tick re-places it for actorDir.
		coneX = actorX - (coneWidth - 18 >> 1);
		coneY = actorY + 7;
	}

	/**
	 * Each level runs its own script each tick, selected by level. Level 0 only sways the cone.
	 */
	private void updateStage() {
		switch (level) {
		case 0:
			updateTickIdle();
			break;
		case 1:
			updateTickWander();
			break;
		case 2:
			tickLevel2();
			break;
		case 3:
			tickLevel3();
			break;
		case 4:
			tickLevel4();
			break;
		case 5:
			tickLevel5();
			break;
		case 6:
			tickLevel6();
			break;
		case 7:
			tickLevel7();
			break;
		}
	}

	private void updateTickIdle() {
		updateSway();
	}

	/**
	 * The actor walks a loop over x 55..104 and y 90..135: down, left, up, then right. It turns at
	 * each corner and gets a 5×10 cone.
	 */
	private void updateTickWander() {
		updateSway();
		// actorFrame flips only on even frameTick values, so each walking cell shows for two
		// ticks.
		if ((GameCanvas.frameTick & 1) == 0) {
			actorFrame ^= 1;
		}
		// At a corner the actor is clamped and turned in the same tick without moving;
		// setActorPose also resets the cone to 5×10 and restarts the sway.
		switch (actorDir) {
		case 0:
			if (actorY - 1 > 90) {
				actorY--;
				break;
			}
			actorY = 90;
			setActorPose((byte) 3, 5, 10);
			break;
		case 1:
			if (actorY + 1 < 135) {
				actorY++;
				break;
			}
			actorY = 135;
			setActorPose((byte) 2, 5, 10);
			break;
		case 2:
			if (actorX - 1 > 55) {
				actorX--;
				break;
			}
			actorX = 55;
			setActorPose((byte) 0, 5, 10);
			break;
		case 3:
			if (actorX + 1 < 104) {
				actorX++;
				break;
			}
			actorX = 104;
			setActorPose((byte) 1, 5, 10);
			break;
		}
	}

	/**
	 * A scene around enemy 5, which starts at (41, 120). Each phase waits either for frameTick,
	 * reset to 0 when the phase began, or for a position, and then sets up the next phase.
	 */
	private void tickLevel2() {
		switch (phase) {
		case 0:
			updateSway();
			// After 100 ticks, enemy 5 switches to the wide images[6] sprite and the cone resets
			// to 30×60 pointing up. The bubble's y is 44 px above the enemy, so its 44 px cell
			// ends at the enemy's top.
			if (GameCanvas.frameTick > 100) {
				enemyFlip[5] = 0;
				enemyKind[5] = 2;
				coneWidth = 30;
				coneHeight = 60;
				swayTick = 0;
				coneX = actorX - (coneWidth - 18 >> 1);
				coneY = actorY + 7 - coneHeight;
				setBubble((byte) 3, enemyX[5], enemyY[5] - 44);
				GameCanvas.frameTick = 0;
				phase = 1;
			}
			break;
		case 1:
			// enemyFlip cycles 0, 1, 2 as the images[6] column, animating the enemy for 31 ticks
			// here and 21 ticks in phase 2.
			if (enemyFlip[5] < 2) {
				enemyFlip[5]++;
			} else {
				enemyFlip[5] = 0;
			}
			if (GameCanvas.frameTick > 30) {
				setBubble((byte) 2, actorX, actorY - 44);
				GameCanvas.frameTick = 0;
				phase = 2;
			}
			break;
		case 2:
			if (enemyFlip[5] < 2) {
				enemyFlip[5]++;
			} else {
				enemyFlip[5] = 0;
			}
			if (GameCanvas.frameTick > 20) {
				enemyX[5] = 56;
				enemyFlip[5] = 0;
				enemyKind[5] = 1;
				clearBubble();
				GameCanvas.frameTick = 0;
				phase = 3;
			}
			break;
		case 3:
			updateSway();
			enemyFlip[5] ^= 1;
			// Enemy 5 walks up 4 px a tick using row 0. From 120 it stops at 28, since 32 still
			// passes the > 30 test. It then moves right 10 px a tick on row 3 until it reaches
			// screenWidth, and is cleared.
			if (enemyY[5] > 30) {
				enemyY[5] -= 4;
				enemyFrame[5] = 0;
			} else if (enemyX[5] < GameCanvas.screenWidth) {
				enemyX[5] += 10;
				enemyFrame[5] = 3;
			} else {
				clearEnemy((byte) 5);
				GameCanvas.frameTick = 0;
				actorType = 1;
				phase = 4;
			}
			break;
		case 4:
			updateSway();
			if ((GameCanvas.frameTick & 1) == 0) {
				actorFrame ^= 1;
			}
			// The actor climbs 4 px a tick from 180 and, like the enemy, stops at 28 without a
			// clamp. It then looks right, and 51 ticks later looks down.
			if (actorY > 30) {
				actorY -= 4;
				actorDir = 0;
			} else {
				actorFrame = 0;
				actorType = 0;
				setActorPose((byte) 3, 30, 60);
				GameCanvas.frameTick = 0;
				phase = 5;
			}
			break;
		case 5:
			updateSway();
			if (GameCanvas.frameTick > 50) {
				setActorPose((byte) 1, 30, 60);
				phase = 6;
			}
			break;
		case 6:
			updateSway();
			break;
		}
	}

	private void tickLevel3() {
		updateSway();
		switch (phase) {
		case 0:
			if (GameCanvas.frameTick > 80) {
				// Effect 0 flashes a full-screen fill on even ticks. effectColor is still
				// 0xFF000000 from clearEffect, and Graphics.setColor ignores the top byte, so the
				// flash is black.
				effectType = 0;
				GameCanvas.frameTick = 0;
				phase = 1;
			}
			break;
		case 1:
			if (GameCanvas.frameTick > 10) {
				// After 11 more ticks the screen stays black (effect 1) while the actor turns up
				// with a 40×80 cone and a bubble.
				setActorPose((byte) 0, 40, 80);
				effectType = 1;
				setBubble((byte) 4, actorX, actorY - 44);
				GameCanvas.frameTick = 0;
				phase = 2;
			}
			break;
		case 2:
			if (GameCanvas.frameTick > 10) {
				setBubble((byte) 5, actorX, actorY - 44);
				actorType = 1;
				GameCanvas.frameTick = 0;
				phase = 3;
			}
			break;
		case 3:
			// Moving 2 px a tick, the actor goes from y 90 to exactly 30. Then it moves left from
			// x 104, where 56 still passes the > 55 test, so it reaches 54 and is clamped back to
			// 55.
			if (actorY > 30) {
				actorFrame ^= 1;
				actorY -= 2;
				setBubble((byte) 5, actorX, actorY - 44);
			} else {
				actorY = 30;
				clearBubble();
				setActorPose((byte) 2, 40, 80);
				GameCanvas.frameTick = 0;
				phase = 4;
			}
			break;
		case 4:
			if (actorX > 55) {
				actorFrame ^= 1;
				actorX -= 2;
			} else {
				actorX = 55;
				actorType = 0;
				// Effect 2 draws the blinking HUD cell and then a full-screen ARGB layer, whose
				// alpha phase 5 recomputes each tick.
				effectType = 2;
				GameCanvas.frameTick = 0;
				phase = 5;
			}
			break;
		case 5:
			if (GameCanvas.frameTick > 30) {
				// Effect 3 draws the same way, but effectColor is no longer recomputed, so the
				// layer stays at the last alpha phase 5 set.
				effectType = 3;
				GameCanvas.frameTick = 0;
				phase = 6;
			} else {
				// Shifted left 24 bits, this value sits in the alpha byte. At tick 0 the colour is
				// 0xFF000000, opaque black. At tick 30 the alpha is 255 - 120 = 135, so the layer
				// thins as the tick rises.
				effectColor = (255 - (GameCanvas.frameTick << 2)) << 24;
			}
			break;
		case 6:
			// After 91 ticks the actor turns down; phase 7 has no case, so only the sway
			// continues.
			if (GameCanvas.frameTick > 90) {
				setActorPose((byte) 1, 40, 80);
				GameCanvas.frameTick = 0;
				phase = 7;
			}
			break;
		}
	}

	private void tickLevel4() {
		switch (phase) {
		case 0:
			updateSway();
			if ((GameCanvas.frameTick & 1) == 0) {
				actorFrame ^= 1;
			}
			// The actor, starting at (55, 40), walks down 1 px a tick to y 130, then faces right
			// with a 40×80 cone and a bubble.
			if (actorY < 130) {
				actorY++;
			} else {
				actorY = 130;
				actorType = 0;
				setActorPose((byte) 3, 40, 80);
				setBubble((byte) 4, actorX, actorY - 44);
				GameCanvas.frameTick = 0;
				phase = 1;
			}
			break;
		case 1:
			updateSway();
			if (GameCanvas.frameTick > 10) {
				actorType = 1;
				clearBubble();
				GameCanvas.frameTick = 0;
				phase = 2;
			}
			break;
		case 2:
			updateSway();
			if ((GameCanvas.frameTick & 1) == 0) {
				actorFrame ^= 1;
			}
			// Stepping 4 px from 55, it passes 103 and lands on 107 before being clamped to 104.
			// The climb from 130 in phase 3 likewise overshoots to 98 and is clamped to 100.
			if (actorX < 104) {
				actorX += 4;
			} else {
				actorX = 104;
				setActorPose((byte) 0, 40, 80);
				GameCanvas.frameTick = 0;
				phase = 3;
			}
			break;
		case 3:
			updateSway();
			if ((GameCanvas.frameTick & 1) == 0) {
				actorFrame ^= 1;
			}
			if (actorY > 100) {
				actorY -= 4;
			} else {
				actorY = 100;
				// With the cone hidden, actorType 3 switches to images[11], and phase 5 switches
				// to images[10] with actorType 2. Both are single-row sheets that use actorFrame
				// 0..2 as the column, advanced on even ticks.
				showCone = false;
				actorType = 3;
				setBubble((byte) 6, actorX, actorY - 44);
				setActorPose((byte) 1, 40, 80);
				GameCanvas.frameTick = 0;
				phase = 4;
			}
			break;
		case 4:
			if ((GameCanvas.frameTick & 1) == 0) {
				if (actorFrame < 2) {
					actorFrame++;
				} else {
					actorFrame = 0;
				}
			}
			if (GameCanvas.frameTick > 15) {
				actorType = 2;
				setBubble((byte) 7, actorX, actorY - 44);
				GameCanvas.frameTick = 0;
				phase = 5;
			}
			break;
		case 5:
			if ((GameCanvas.frameTick & 1) == 0) {
				if (actorFrame < 2) {
					actorFrame++;
				} else {
					actorFrame = 0;
				}
			}
			if (GameCanvas.frameTick > 15) {
				showCone = true;
				actorType = 0;
				clearBubble();
				setActorPose((byte) 0, 40, 80);
				// Enemy 5, at (89, 120) in this layout, jumps to x 105 as a walker. It climbs to y
				// 28, walks right until x reaches screenWidth, and is cleared.
				enemyX[5] = 105;
				enemyKind[5] = 1;
				GameCanvas.frameTick = 0;
				phase = 6;
			}
			break;
		case 6:
			updateSway();
			enemyFlip[5] ^= 1;
			if (enemyY[5] > 28) {
				enemyY[5] -= 4;
			} else {
				enemyY[5] = 28;
				enemyFrame[5] = 3;
				GameCanvas.frameTick = 0;
				phase = 7;
			}
			break;
		case 7:
			updateSway();
			enemyFlip[5] ^= 1;
			if (enemyX[5] < GameCanvas.screenWidth) {
				enemyX[5] += 4;
			} else {
				clearEnemy((byte) 5);
				GameCanvas.frameTick = 0;
				phase = 8;
			}
			break;
		case 8:
			updateSway();
			if (GameCanvas.frameTick > 20) {
				setActorPose((byte) 1, 40, 80);
				GameCanvas.frameTick = 0;
				phase = 9;
			}
			break;
		// Phases 9 and 10 hand over to each other, so the actor turns down and up every 11 ticks
		// for the rest of the level.
		case 9:
			updateSway();
			if (GameCanvas.frameTick > 10) {
				setActorPose((byte) 0, 40, 80);
				GameCanvas.frameTick = 0;
				phase = 10;
			}
			break;
		case 10:
			updateSway();
			if (GameCanvas.frameTick > 10) {
				setActorPose((byte) 1, 40, 80);
				GameCanvas.frameTick = 0;
				phase = 9;
			}
			break;
		}
	}

	/**
	 * A repeating patrol. The actor waits 51 ticks, then walks right from 60 to 125 while enemies
	 * 6, 7, 9 and 10 leave their spots. It waits 11 ticks, walks back while they return, and
	 * starts over at phase 0.
	 */
	private void tickLevel5() {
		updateSway();
		switch (phase) {
		case 0:
			if (GameCanvas.frameTick > 50) {
				actorType = 1;
				setActorPose((byte) 3, 30, 60);
				GameCanvas.frameTick = 0;
				phase = 1;
			}
			break;
		case 1:
			// Each enemy starts after its own delay of 6, 9, 11 or 2 ticks into the phase. Enemy 6
			// goes from (22, 120) right 4 px and up 1 px a tick, ending at (62, 116); x overshoots
			// 60 because 58 still passes the test.
			if (GameCanvas.frameTick > 5) {
				if (enemyX[6] < 60) {
					enemyX[6] += 4;
				}
				if (enemyY[6] > 116) {
					enemyY[6]--;
				}
				// While either coordinate is short of its target, the enemy shows the walking
				// sprite and toggles its column. Once both are reached it keeps the last walking
				// cell without toggling.
				if (enemyX[6] < 60 || enemyY[6] > 116) {
					enemyFrame[6] = 3;
					enemyFlip[6] ^= 1;
					enemyKind[6] = 1;
				}
			}
			if (GameCanvas.frameTick > 8) {
				if (enemyX[7] > 85) {
					enemyX[7] -= 4;
				}
				if (enemyY[7] > 118) {
					enemyY[7]--;
				}
				if (enemyX[7] > 85 || enemyY[7] > 118) {
					enemyFrame[7] = 2;
					enemyFlip[7] ^= 1;
					enemyKind[7] = 1;
				}
			}
			if (GameCanvas.frameTick > 10) {
				// enemyMode chains the legs of a route. Enemy 9 goes from (41, 167) to (57, 165),
				// then right 1 px and up 4 px a tick to (66, 129). Mode 2 has no case here, so it
				// stops there.
				switch (enemyMode[9]) {
				case 0:
					if (enemyX[9] < 56) {
						enemyX[9] += 4;
					}
					if (enemyY[9] > 165) {
						enemyY[9]--;
					}
					enemyFrame[9] = 3;
					enemyFlip[9] ^= 1;
					enemyKind[9] = 1;
					if (enemyX[9] >= 56 && enemyY[9] <= 165) {
						enemyMode[9] = 1;
					}
					break;
				case 1:
					if (enemyX[9] < 66) {
						enemyX[9]++;
					}
					if (enemyY[9] > 130) {
						enemyY[9] -= 4;
					}
					enemyFrame[9] = 0;
					enemyFlip[9] ^= 1;
					enemyKind[9] = 1;
					if (enemyX[9] >= 66 && enemyY[9] <= 130) {
						enemyMode[9] = 2;
					}
					break;
				}
			}
			if (GameCanvas.frameTick > 1) {
				// Enemy 10 runs three legs from (89, 167): to (105, 162), then to (100, 92), then
				// to (80, 90). In mode 3 it stops, showing row 1.
				switch (enemyMode[10]) {
				case 0:
					if (enemyX[10] < 105) {
						enemyX[10] += 4;
					}
					if (enemyY[10] > 162) {
						enemyY[10]--;
					}
					enemyFrame[10] = 3;
					enemyFlip[10] ^= 1;
					enemyKind[10] = 1;
					if (enemyX[10] >= 105 && enemyY[10] <= 162) {
						enemyMode[10] = 1;
					}
					break;
				case 1:
					if (enemyX[10] > 100) {
						enemyX[10]--;
					}
					if (enemyY[10] > 94) {
						enemyY[10] -= 10;
					}
					enemyFrame[10] = 0;
					enemyFlip[10] ^= 1;
					enemyKind[10] = 1;
					if (enemyX[10] <= 100 && enemyY[10] <= 94) {
						enemyMode[10] = 2;
					}
					break;
				case 2:
					if (enemyX[10] > 80) {
						enemyX[10] -= 4;
					}
					if (enemyY[10] > 90) {
						enemyY[10]--;
					}
					enemyFrame[10] = 2;
					enemyFlip[10] ^= 1;
					enemyKind[10] = 1;
					if (enemyX[10] <= 80 && enemyY[10] <= 90) {
						enemyMode[10] = 3;
					}
					break;
				case 3:
					enemyFrame[10] = 1;
					break;
				}
			}
			if ((GameCanvas.frameTick & 1) == 0) {
				actorFrame ^= 1;
			}
			// The actor's walk ends the phase whether or not the enemies finished their legs;
			// phase 3 continues each enemy from whatever mode it reached.
			if (actorX < 125) {
				actorX++;
			} else {
				actorX = 125;
				actorType = 0;
				GameCanvas.frameTick = 0;
				phase = 2;
			}
			break;
		case 2:
			if (GameCanvas.frameTick > 10) {
				actorType = 1;
				setActorPose((byte) 2, 30, 60);
				GameCanvas.frameTick = 0;
				phase = 3;
			}
			break;
		case 3:
			// Phase 3 retraces the routes with the mode numbers counting back down. An enemy that
			// gets home returns to kind 0, frame 0, for example enemy 7 stepping from 84 back to
			// exactly 120.
			if (GameCanvas.frameTick > 5) {
				if (enemyX[6] > 22) {
					enemyX[6] -= 4;
				}
				if (enemyY[6] < 120) {
					enemyY[6]++;
				}
				if (enemyX[6] <= 22 && enemyY[6] >= 120) {
					enemyFrame[6] = 0;
					enemyKind[6] = 0;
				} else {
					enemyFrame[6] = 2;
					enemyFlip[6] ^= 1;
					enemyKind[6] = 1;
				}
			}
			if (GameCanvas.frameTick > 8) {
				if (enemyX[7] < 120) {
					enemyX[7] += 4;
				}
				if (enemyY[7] < 120) {
					enemyY[7]++;
				}
				if (enemyX[7] >= 120 && enemyY[7] >= 120) {
					enemyFrame[7] = 0;
					enemyKind[7] = 0;
				} else {
					enemyFrame[7] = 3;
					enemyFlip[7] ^= 1;
					enemyKind[7] = 1;
				}
			}
			if (GameCanvas.frameTick > 10) {
				switch (enemyMode[9]) {
				case 0:
					enemyFrame[9] = 0;
					enemyKind[9] = 0;
					break;
				case 1:
					if (enemyX[9] > 41) {
						enemyX[9] -= 4;
					}
					if (enemyY[9] < 167) {
						enemyY[9]++;
					}
					enemyFrame[9] = 2;
					enemyFlip[9] ^= 1;
					enemyKind[9] = 1;
					if (enemyX[9] <= 41 && enemyY[9] >= 167) {
						enemyMode[9] = 0;
					}
					break;
				case 2:
					if (enemyX[9] > 56) {
						enemyX[9]--;
					}
					if (enemyY[9] < 165) {
						enemyY[9] += 4;
					}
					enemyFrame[9] = 1;
					enemyFlip[9] ^= 1;
					enemyKind[9] = 1;
					if (enemyX[9] <= 56 && enemyY[9] >= 165) {
						enemyMode[9] = 1;
					}
					break;
				}
			}
			if (GameCanvas.frameTick > 1) {
				switch (enemyMode[10]) {
				case 0:
					enemyFrame[10] = 0;
					enemyKind[10] = 0;
					break;
				case 1:
					if (enemyX[10] > 89) {
						enemyX[10] -= 4;
					}
					if (enemyY[10] < 167) {
						enemyY[10]++;
					}
					enemyFrame[10] = 2;
					enemyFlip[10] ^= 1;
					enemyKind[10] = 1;
					if (enemyX[10] <= 89 && enemyY[10] >= 167) {
						enemyMode[10] = 0;
					}
					break;
				case 2:
					if (enemyX[10] < 105) {
						enemyX[10]++;
					}
					if (enemyY[10] < 162) {
						enemyY[10] += 10;
					}
					enemyFrame[10] = 1;
					enemyFlip[10] ^= 1;
					enemyKind[10] = 1;
					if (enemyX[10] >= 105 && enemyY[10] >= 162) {
						enemyMode[10] = 1;
					}
					break;
				case 3:
					if (enemyX[10] < 100) {
						enemyX[10] += 4;
					}
					if (enemyY[10] < 94) {
						enemyY[10]++;
					}
					enemyFrame[10] = 3;
					enemyFlip[10] ^= 1;
					enemyKind[10] = 1;
					if (enemyX[10] >= 100 && enemyY[10] >= 94) {
						enemyMode[10] = 2;
					}
					break;
				}
			}
			if ((GameCanvas.frameTick & 1) == 0) {
				actorFrame ^= 1;
			}
			// Walking back 1 px a tick to x 60 and facing down returns to phase 0 with frameTick
			// reset, so the whole cycle repeats.
			if (actorX > 60) {
				actorX--;
			} else {
				actorX = 60;
				actorType = 0;
				setActorPose((byte) 1, 30, 60);
				GameCanvas.frameTick = 0;
				phase = 0;
			}
			break;
		}
	}

	private void tickLevel6() {
		updateSway();
		switch (phase) {
		case 0:
			if (GameCanvas.frameTick > 50) {
				GameCanvas.frameTick = 0;
				phase = 1;
			}
			break;
		case 1:
			// Enemy 4 steps left 1 px a tick from 41 to 35. Then effect 4 shows column 4 of
			// images[12] just above enemy 3 for 11 ticks.
			if (enemyX[4] > 35) {
				enemyX[4]--;
				enemyFrame[4] = 0;
				enemyFlip[4] ^= 1;
				enemyKind[4] = 1;
			} else {
				effectType = 4;
				GameCanvas.frameTick = 0;
				phase = 2;
			}
			break;
		case 2:
			if (GameCanvas.frameTick > 10) {
				resetEffect();
				GameCanvas.frameTick = 0;
				phase = 3;
			}
			break;
		case 3:
			enemyFrame[3] = 3;
			enemyKind[3] = 1;
			// Enemy 4 jumps right 10 px a tick, 35 to 65, without toggling its column, and effect
			// 5 shows the same cell above it. In phase 5 it moves back until within enemyX[3] + 16
			// = 38, stopping at 35.
			if (enemyX[4] < 65) {
				enemyX[4] += 10;
				enemyFrame[4] = 0;
				enemyKind[4] = 1;
			} else {
				effectType = 5;
				GameCanvas.frameTick = 0;
				phase = 4;
			}
			break;
		case 4:
			enemyFrame[3] = 0;
			enemyKind[3] = 0;
			if (GameCanvas.frameTick > 5) {
				resetEffect();
				GameCanvas.frameTick = 0;
				phase = 5;
			}
			break;
		case 5:
			if (enemyX[4] > enemyX[3] + 16) {
				enemyX[4] -= 10;
				enemyFrame[4] = 2;
				enemyFlip[4] ^= 1;
				enemyKind[4] = 1;
			} else {
				// Effect 6 cycles the four 44×35 columns of images[15] at (14, 105) by frameTick %
				// 4.
				effectType = 6;
				GameCanvas.frameTick = 0;
				phase = 6;
			}
			break;
		case 6:
			// The actor walks down 4 px a tick from 20 to exactly 120, with the bubble following,
			// then looks left.
			if (actorY < 120) {
				actorY += 4;
				actorFrame ^= 1;
				actorType = 1;
				setBubble((byte) 8, actorX, actorY - 44);
			} else {
				setActorPose((byte) 2, 30, 60);
				GameCanvas.frameTick = 0;
				phase = 7;
			}
			break;
		case 7:
			if (GameCanvas.frameTick > 10) {
				// Enemy 3 is moved to x 41 and then walks left 2 px a tick, stopping at 21 because
				// 23 still passes the > 22 test.
				enemyX[3] = 41;
				resetEffect();
				setBubble((byte) 9, actorX, actorY - 44);
				GameCanvas.frameTick = 0;
				phase = 8;
			}
			break;
		case 8:
			if (enemyX[3] > 22) {
				enemyX[3] -= 2;
				enemyFrame[3] = 2;
				enemyFlip[3] ^= 1;
				enemyKind[3] = 1;
			} else {
				enemyFrame[3] = 0;
				enemyKind[3] = 0;
				setActorPose((byte) 3, 30, 60);
				setBubble((byte) 10, actorX, actorY - 44);
				GameCanvas.frameTick = 0;
				phase = 9;
			}
			break;
		case 9:
			// Enemy 4 walks right 2 px a tick from 35 to exactly 89. Then effect 7 shows column 6
			// of images[12] over enemy 4's own box rather than above it.
			if (enemyX[4] < 89) {
				enemyX[4] += 2;
				enemyFrame[4] = 3;
				enemyFlip[4] ^= 1;
				enemyKind[4] = 1;
			} else {
				enemyFrame[4] = 0;
				enemyKind[4] = 0;
				effectType = 7;
				clearBubble();
				GameCanvas.frameTick = 0;
				phase = 10;
			}
			break;
		case 10:
			if (GameCanvas.frameTick > 10) {
				setActorPose((byte) 0, 30, 60);
				GameCanvas.frameTick = 0;
				phase = 11;
			}
			break;
		}
	}

	private void tickLevel7() {
		switch (phase) {
		case 0:
			// The pose is reapplied every tick, keeping a 2×4 cone and the sway at tick 0, until
			// the player stands on the goal.
			setActorPose((byte) 1, 2, 4);
			effectType = 8;
			// touchingGoal is whatever tryMove last set, so a player who stops on the goal stays
			// counted as touching it.
			if (touchingGoal) {
				effectType = 9;
				GameCanvas.frameTick = 0;
				phase = 1;
			}
			break;
		case 1:
			if (GameCanvas.frameTick > 10) {
				resetEffect();
				// If the player left the goal during the 11-tick wait, the script falls back to
				// phase 0; otherwise enemy 3 switches to the images[7] sprite.
				if (touchingGoal) {
					enemyKind[3] = 3;
					GameCanvas.frameTick = 0;
					phase = 2;
				} else {
					GameCanvas.frameTick = 0;
					phase = 0;
				}
			}
			break;
		case 2:
			if (GameCanvas.frameTick > 10) {
				enemyFrame[3] = 0;
				enemyFlip[3] = 0;
				enemyKind[3] = 0;
				setActorPose((byte) 1, 50, 100);
				GameCanvas.frameTick = 0;
				phase = 3;
			} else if (enemyFlip[3] < 1) {
				enemyFlip[3]++;
			} else {
				enemyFlip[3] = 0;
			}
			break;
		case 3:
			updateSway();
			break;
		}
	}

	private void updateSway() {
		swayTick++;
		// For swayPeriod - 1 ticks the cone grows or shrinks, then one tick only flips the
		// direction. With period 20 and a 10×20 cone facing down, it grows to 48×96 over 19
		// ticks and shrinks back over the next 19. This keeps the 1:2 ratio that paintCone's strip
		// count relies on.
		if (swayTick < swayPeriod) {
			switch (actorDir) {
			case 0:
				if (swaying) {
					coneWidth += 2;
					coneHeight += 4;
				} else {
					coneWidth -= 2;
					coneHeight -= 4;
				}
				// (coneWidth - 18) >> 1 groups this way because shift binds looser than minus.
				// It centres the cone on the 18px actor sprite: width 30 puts it at actorX - 6.
				coneX = actorX - (coneWidth - 18 >> 1);
				// Facing up, the cone's bottom edge stays at actorY + 7 and it grows upward.
				// Facing down (case 1), its top edge stays there.
				coneY = actorY + 7 - coneHeight;
				break;
			case 1:
				if (swaying) {
					coneWidth += 2;
					coneHeight += 4;
				} else {
					coneWidth -= 2;
					coneHeight -= 4;
				}
				coneX = actorX - (coneWidth - 18 >> 1);
				coneY = actorY + 7;
				break;
			case 2:
				if (swaying) {
					// Facing sideways the growth is swapped, 4 px in width and 2 in height, so the
					// cone stays twice as long as it is wide along its axis.
					coneHeight += 2;
					coneWidth += 4;
				} else {
					coneHeight -= 2;
					coneWidth -= 4;
				}
				// Facing left, the cone's right edge is pinned at the actor's centre column
				// actorX + 9; facing right, its left edge is. The vertical offset uses 15, which
				// puts the middle at about actorY + 7.
				coneX = actorX + 9 - coneWidth;
				coneY = actorY - (coneHeight - 15 >> 1);
				break;
			case 3:
				if (swaying) {
					coneHeight += 2;
					coneWidth += 4;
				} else {
					coneHeight -= 2;
					coneWidth -= 4;
				}
				coneX = actorX + 9;
				coneY = actorY - (coneHeight - 15 >> 1);
				break;
			}
		} else {
			// The turning tick resizes nothing, so a full swing takes 2 × swayPeriod ticks: 40
			// ticks for period 20.
			swayTick = 0;
			swaying = !swaying;
		}
	}

	/**
	 * Turns the actor and resets its cone. cross is the cone's length in the facing direction
	 * and axis its spread across it. So up and down poses get axis × cross, and left and right
	 * poses get cross × axis. Restarting the sway at tick 0 in its growing half makes the new size
	 * the low end of the next swing.
	 */
	private void setActorPose(byte pose, int axis, int cross) {
		switch (pose) {
		case 0:
			actorDir = 0;
			coneWidth = axis;
			coneHeight = cross;
			coneX = actorX - (coneWidth - 18 >> 1);
			coneY = actorY + 7 - coneHeight;
			break;
		case 1:
			actorDir = 1;
			coneWidth = axis;
			coneHeight = cross;
			coneX = actorX - (coneWidth - 18 >> 1);
			coneY = actorY + 7;
			break;
		case 2:
			actorDir = 2;
			coneWidth = cross;
			coneHeight = axis;
			coneX = actorX + 9 - coneWidth;
			coneY = actorY - (coneHeight - 15 >> 1);
			break;
		case 3:
			actorDir = 3;
			coneWidth = cross;
			coneHeight = axis;
			coneX = actorX + 9;
			coneY = actorY - (coneHeight - 15 >> 1);
			break;
		}
		swaying = true;
		swayTick = 0;
	}

	/**
	 * Types 0 and 1 draw the same 18×18 grid of images[9], with the frame as column and the facing
	 * as row. Types 2 and 3 are wider single-row cells, drawn up and left so they stay roughly
	 * centred on the actor's 18 px spot.
	 */
	private void paintActor(Graphics g) {
		Image image = null;
		int size = 0;
		int sourceHeight = 0;
		int x = 0;
		int y = 0;
		int clipX = 0;
		int clipY = 0;
		switch (actorType) {
		case 0:
			image = GameCanvas.images[9];
			size = 18;
			sourceHeight = 18;
			x = actorX;
			y = actorY;
			clipX = -actorFrame * 18;
			clipY = -actorDir * 18;
			break;
		case 1:
			image = GameCanvas.images[9];
			size = 18;
			sourceHeight = 18;
			x = actorX;
			y = actorY;
			clipX = -actorFrame * 18;
			clipY = -actorDir * 18;
			break;
		case 2:
			image = GameCanvas.images[10];
			size = 38;
			sourceHeight = 20;
			x = actorX - 10;
			y = actorY - 5;
			clipX = -actorFrame * 38;
			break;
		case 3:
			image = GameCanvas.images[11];
			size = 23;
			sourceHeight = 26;
			x = actorX - 2;
			y = actorY - 11;
			clipX = -actorFrame * 23;
			break;
		}
		if (image == null) {
			return;
		}
		// The cone is painted before the sprite, so the actor stays on top. The colour constant
		// reaches paintCone as an ARGB value.
		if (showCone) {
			paintCone(g, actorDir, 0x66008906, coneX, coneY, coneWidth, coneHeight);
		}
		g.setClip(x, y, size, sourceHeight);
		g.drawImage(image, x + clipX, y + clipY, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * x and y are the bubble's top-left; callers pass the speaker's y minus 44, so the 44 px cell
	 * ends at the speaker's top edge.
	 */
	private void setBubble(byte index, int x, int y) {
		bubbleVisible = true;
		bubbleIndex = index;
		bubbleX = x;
		bubbleY = y;
	}

	private void clearBubble() {
		bubbleVisible = false;
		bubbleIndex = -1;
		bubbleX = -1;
		bubbleY = -1;
	}

	/**
	 * images[14] is a two-column sheet of 70×44 bubbles: index & 1 picks the column and index >> 1
	 * the row. Bubble 5 is column 1, row 2, with the sheet drawn at (bubbleX - 70, bubbleY - 88).
	 */
	private void paintBubble(Graphics g) {
		if (GameCanvas.images[14] == null || !bubbleVisible) {
			return;
		}
		g.setClip(bubbleX, bubbleY, 70, 44);
		g.drawImage(GameCanvas.images[14], bubbleX - (bubbleIndex & 1) * 70,
				bubbleY - (bubbleIndex >> 1) * 44, Graphics.TOP | Graphics.LEFT);
	}

	private void loadDesks() {
		// Builds the desks only while firstRun is true (see startLevelFromSave).
		if (!firstRun) {
			return;
		}
		// Desk 0 is the top box that tryMove tests as 30×12. Desks 1 to 9 form a 3×3 grid with
		// columns 27, 75, 124 and rows 58, 105, 152.
		deskCount = 19;
		deskX = new int[deskCount];
		deskY = new int[deskCount];
		deskX[0] = 25;
		deskY[0] = 28;
		deskX[1] = 27;
		deskY[1] = 58;
		deskX[2] = 75;
		deskY[2] = 58;
		deskX[3] = 124;
		deskY[3] = 58;
		deskX[4] = 27;
		deskY[4] = 105;
		deskX[5] = 75;
		deskY[5] = 105;
		deskX[6] = 124;
		deskY[6] = 105;
		deskX[7] = 27;
		deskY[7] = 152;
		deskX[8] = 75;
		deskY[8] = 152;
		deskX[9] = 124;
		deskY[9] = 152;
	}

	/**
	 * effectType -1 matches no case in paintEffect, so nothing is drawn, and the colour returns to
	 * opaque black for the next fade.
	 */
	private void clearEffect() {
		effectType = -1;
		effectColor = 0xFF000000;
	}

	private void resetEffect() {
		clearEffect();
	}

	private void paintEffect(Graphics g) {
		switch (effectType) {
		case 0:
			// Drawn only on even ticks, so this fill blinks.
			if ((GameCanvas.frameTick & 1) == 0) {
				g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				g.setColor(effectColor);
				g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			}
			break;
		case 1:
			g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			g.setColor(effectColor);
			g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			break;
		case 2:
			paintHud(g);
			// paintFillPolygon goes through DirectGraphics, so effectColor's alpha byte takes
			// effect here, unlike the setColor fills above.
			paintFillPolygon(g, effectColor, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			break;
		case 3:
			paintHud(g);
			paintFillPolygon(g, effectColor, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			break;
		case 4:
			// Offset 72 is column 4 of the 18 px images[12] sheet, drawn in the 18×18 box just
			// above enemy 3.
			int x = enemyX[3] - 1;
			int y = enemyY[3] - 18;
			g.setClip(x, y, 18, 18);
			g.drawImage(GameCanvas.images[12], x - 72, y, Graphics.TOP | Graphics.LEFT);
			break;
		case 5:
			if (GameCanvas.images[12] == null) {
				return;
			}
			x = enemyX[4] - 1;
			y = enemyY[4] - 18;
			g.setClip(x, y, 18, 18);
			g.drawImage(GameCanvas.images[12], x - 72, y, Graphics.TOP | Graphics.LEFT);
			break;
		case 6:
			if (GameCanvas.images[15] == null) {
				return;
			}
			g.setClip(14, 105, 44, 35);
			g.drawImage(GameCanvas.images[15],
					14 - 44 * (GameCanvas.frameTick % 4), 105, Graphics.TOP | Graphics.LEFT);
			break;
		case 7:
			if (GameCanvas.images[12] == null) {
				return;
			}
			x = enemyX[4];
			y = enemyY[4];
			g.setClip(x, y, 18, 18);
			g.drawImage(GameCanvas.images[12], x - 108, y, Graphics.TOP | Graphics.LEFT);
			break;
		case 8:
			g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			g.setColor(0xFFFFFF);
			g.setFont(GameCanvas.font);
			// The letter alternates every 5 ticks between a small one beside the actor and a
			// larger one 4 px further right and 2 px higher.
			if (GameCanvas.frameTick % 10 < 5) {
				g.drawString("z", actorX + 18, actorY - 6, Graphics.TOP | Graphics.LEFT);
				break;
			}
			g.drawString("Z", actorX + 18 + 4, actorY - 8, Graphics.TOP | Graphics.LEFT);
			break;
		case 9:
			g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			g.setColor(0xFFFFFF);
			g.setFont(GameCanvas.font);
			if (GameCanvas.frameTick % 10 < 5) {
				g.drawString("z", actorX + 18, actorY - 6, Graphics.TOP | Graphics.LEFT);
			} else {
				g.drawString("Z", actorX + 18 + 4, actorY - 8, Graphics.TOP | Graphics.LEFT);
			}
			// Effect 9 adds the images[12] cell above enemy 3 to the letters of effect 8.
			if (GameCanvas.images[12] == null) {
				return;
			}
			x = enemyX[3] - 1;
			y = enemyY[3] - 18;
			g.setClip(x, y, 18, 18);
			g.drawImage(GameCanvas.images[12], x - 72, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Alternates columns 7 and 8 of images[12] (offsets 126 and 144) every tick in an 18×18 box at
	 * (42, 15).
	 */
	private static void paintHud(Graphics g) {
		if (GameCanvas.images[12] == null) {
			return;
		}
		g.setClip(42, 15, 18, 18);
		g.drawImage(
				GameCanvas.images[12],
				42 + ((GameCanvas.frameTick & 1) == 0 ? -126
						: -144), 15, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * All three screen indices start at -1, so enterScreen does nothing until some code sets
	 * nextScreen. firstRun lets the first level load build the desks.
	 */
	public GameScreen(GameCanvas canvas, Display display) {
		currentScreen = -1;
		nextScreen = -1;
		returnScreen = -1;
		screenLoaded = true;
		firstRun = true;
		resetProgress();
	}

	/**
	 * With screenLoaded false, as the menus set it when resuming, the switch is made without
	 * touching counters or running setup, so play continues with its state intact. Otherwise it
	 * clears frameTick, stage, loadTotal and both key actions, runs the collector, pauses 20 ms
	 * and runs the new screen's setup. Screens 1, 2 and 4 have no setup here.
	 */
	public final void enterScreen() {
		if (currentScreen == nextScreen) {
			return;
		}
		if (!screenLoaded) {
			screenLoaded = true;
			currentScreen = nextScreen;
			return;
		}
		GameCanvas.frameTick = 0;
		GameCanvas.stage = 0;
		GameCanvas.loadTotal = 0;
		GameCanvas.keyAction = -1;
		GameCanvas.releasedAction = -1;

		System.gc();
		Main.sleep(20L);
		switch (nextScreen) {
		case 0:
			startLevelFromSave();
			break;
		case 3:
			loadClosingText();
			break;
		case 5:
			advanceLevel();
			break;
		case 6:
			setupMenu();
			break;
		case 7:
			setupExitMenu();
			break;
		}
		// currentScreen is set last, after setup, and update and paint stay idle until then.
		currentScreen = nextScreen;
	}

	/**
	 * Only screens 0, 1 and 3 have per-tick logic. Exceptions are printed and swallowed, so they
	 * do not propagate out of this method.
	 */
	public final void update() {
		if (currentScreen != nextScreen) {
			return;
		}
		try {
			switch (currentScreen) {
			case 0:
				checkStartTimer();
				break;
			case 1:
				updateGameScreen();
				break;
			case 3:
				fadeOut();
				break;
			}

		} catch (Exception e) {
			System.out.print("Exception - update: ");
			e.printStackTrace();
		}
	}

	/**
	 * Screens 6 and 7 repaint the play scene under their dialog. Screen 0 paints only black.
	 */
	public final void paint(Graphics g) {
		if (currentScreen != nextScreen) {
			return;
		}
		try {
			switch (currentScreen) {
			case 0:
				paintBlank(g);
				break;
			case 1:
				paintPlay(g);
				break;
			case 2:
				paintRestartMenu(g);
				break;
			case 3:
				paintThanks(g);
				break;
			case 4:
				paintFailed(g);
				break;
			case 5:
				paintIntro(g);
				break;
			case 6:
				paintMenu(g);
				break;
			case 7:
				paintExit(g);
				break;
			}

		} catch (Exception e) {
			System.out.print("Exception - paint: ");
			e.printStackTrace();
		}
	}

	/**
	 * Menu screens react when a key is pressed, while the play screen reads keyAction each tick in
	 * update instead. Screens 0, 1 and 4 ignore presses here.
	 */
	public final void handleKeyPressed() {
		switch (currentScreen) {
		case 0:
			break;
		case 1:
			break;
		case 2:
			updateRestartMenu();
			break;
		case 3:
			updateThanks();
			break;
		case 4:
			break;
		case 5:
			checkBack();
			break;
		case 6:
			updateMenu();
			break;
		case 7:
			updateExitMenu();
			break;
		}
	}

	/**
	 * On the play screen, releasing a key clears keyAction and stops the walk animation; the other
	 * screens ignore releases.
	 */
	public final void handleKeyReleased() {
		switch (currentScreen) {
		case 0:
			return;
		case 1:
			stopMoving();
			break;
		}
	}

	/**
	 * Clears the level, maxLevel and score counters in memory only; the stored record is left as
	 * it is.
	 */
	public static void resetProgress() {
		GameCanvas.maxLevel = 0;
		GameCanvas.score = 0;
		level = 0;
	}

	private void startLevelFromSave() {
		// The level played is the saved maxLevel. firstRun is cleared after loadLevel, so the
		// desks are built only on the first load and kept for later levels.
		loadLevel((byte) GameCanvas.maxLevel);
		firstRun = false;
	}

	/**
	 * Waits until frameTick passes 1, so screen 0's black frame is painted first. Later levels go
	 * straight to play. For level 0 it sets the canvas's own nextScreen to 5 and records play (1)
	 * as the return screen, and screenLoaded false makes that return skip setup.
	 */
	private static void checkStartTimer() {
		if (GameCanvas.frameTick > 1) {
			if (level > 0) {
				nextScreen = 1;
				return;
			}
			screenLoaded = false;
			GameCanvas.keyAction = -1;
			GameCanvas.nextScreen = 5;
			returnScreen = 1;
		}
	}

	private static void paintBlank(Graphics g) {
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		g.setColor(0);
		g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	}

	/**
	 * A menu request only sets nextScreen. The game tick still runs this frame, and ticking stops
	 * from the next frame while the change is pending.
	 */
	private void updateGameScreen() {
		handleKey();
		updateGame();
	}

	private void paintPlay(Graphics g) {
		paintScene(g);
		// 绘制“菜单”、“退出”软键
		Main.drawLabels(g, GameCanvas.font, 0xFFFFFF, -1, (byte) 2,
				"\u83dc\u5355", "\u9000\u51fa");

	}

	/**
	 * keyAction is always cleared, but the pose resets to row 0, frame 0 only if the player was
	 * walking.
	 */
	private void stopMoving() {
		GameCanvas.keyAction = -1;
		if (moving == 1) {
			facing = 0;
			animFrame = 0;
			moving = 0;
		}
	}

	private static void handleKey() {
		// Key 105 opens the menu (screen 6) and 106 the exit prompt (screen 7), matching the two
		// labels paintPlay draws. returnScreen lets both come back.
		switch (GameCanvas.keyAction) {
		case 105:
			returnScreen = currentScreen;
			nextScreen = 6;
			break;
		case 106:
			returnScreen = currentScreen;
			nextScreen = 7;
			break;
		}
	}

	private static void paintBackground(Graphics g) {
		if (GameCanvas.images[3] == null) {
			return;
		}
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		g.drawImage(GameCanvas.images[3], 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	private void paintMeter(Graphics g) {
		if (GameCanvas.images[12] == null) {
			return;
		}
		if (onSeat) {
			// Both draws use images[12] in 18px cells through the same clip: offset 130 shows cell
			// 0 (on the seat) and 112 shows cell 1.
			g.setClip(130, 8, 18, 18);
			g.drawImage(GameCanvas.images[12], 130, 8, Graphics.TOP | Graphics.LEFT);
		} else {
			g.setClip(130, 8, 18, 18);
			g.drawImage(GameCanvas.images[12], 112, 8, Graphics.TOP | Graphics.LEFT);
		}
		if (touchingGoal) {
			// While the player touches the goal, an indicator at x 150 alternates every two ticks
			// between cells 2 and 3 (offsets 114 and 96 from 150).
			if ((GameCanvas.frameTick & 3) < 2) {
				g.setClip(150, 8, 18, 18);
				g.drawImage(GameCanvas.images[12], 114, 8, Graphics.TOP | Graphics.LEFT);
			} else {
				g.setClip(150, 8, 18, 18);
				g.drawImage(GameCanvas.images[12], 96, 8, Graphics.TOP | Graphics.LEFT);
			}
		}
		// The clip covers x 168..173 and y 50..189, so the bottom border fill starting at y 188
		// shows only 2 rows.
		g.setClip(168, 50, 6, 140);
		g.setColor(0x063E00);
		g.fillRect(168, 50, 6, 2);
		g.fillRect(168, 188, 6, 140);
		g.fillRect(168, 50, 2, 140);
		g.fillRect(172, 50, 2, 140);
		g.setColor(0xFF0000);
		// The red bar rises from y 188: meterValue 4 fills y 184..187, and 136 fills y 52..187.
		g.fillRect(170, 52 + (136 - meterValue), 2,
				meterValue);

	}

	private static void paintRestartMenu(Graphics g) {
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		if (GameCanvas.images[13] != null) {
			g.drawImage(GameCanvas.images[13], 0, 0,
					Graphics.TOP | Graphics.LEFT);
		}
		// 绘制“重新开始”和“返回”软键
		Main.drawLabels(g, GameCanvas.font, 0xFFFFFF, -1, (byte) 2,
				"\u91cd\u65b0\u5f00\u59cb", "\u8fd4\u56de");

	}

	/**
	 * Keys 104 and 105 go to screen 0, which reloads the level from GameCanvas.maxLevel, while 106
	 * sets the canvas's nextScreen to 9.
	 */
	private static void updateRestartMenu() {
		switch (GameCanvas.keyAction) {
		case 104:
		case 105:
			nextScreen = 0;
			break;
		case 106:
			GameCanvas.keyAction = -1;
			GameCanvas.nextScreen = 9;
			break;
		}
	}

	/**
	 * stage is reused as a scroll position that starts at screenHeight. pageSize equals the line
	 * count, so the whole text forms one page.
	 */
	private static void loadClosingText() {
		GameCanvas.texts[1] = Main
				.readTextResource(1);
		GameCanvas.scrollOffset = 0;
		GameCanvas.itemCount = Main
				.countLines(GameCanvas.texts[1]);
		GameCanvas.pageSize = GameCanvas.itemCount;
		GameCanvas.stage = GameCanvas.screenHeight;
	}

	/**
	 * Lowers stage by 2 on even ticks until it is 0 or below, so an odd screenHeight ends at -1.
	 * paintThanks switches to the final message once stage is no longer positive.
	 */
	private static void fadeOut() {
		if (GameCanvas.stage > 0 && (GameCanvas.frameTick & 1) == 0) {
			GameCanvas.stage -= 2;
		}
	}

	private static void paintThanks(Graphics g) {
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		g.setColor(0);
		g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		if (GameCanvas.stage > 0) {
			if (GameCanvas.texts[1] != null) {
				GameCanvas.paintTextPage(g,
						GameCanvas.texts[1], 0xFFFFFF, GameCanvas.stage);
			}
		} else {
			String string = "\u611f\u8c22\u60a8\u7684\u652f\u6301 :)";
			// Shift binds looser than minus, so this halves the free width, and below the free
			// height, to centre the string.
			int x = GameCanvas.screenWidth
					- GameCanvas.font.stringWidth(string) >> 1;
			int y = GameCanvas.screenHeight
					- GameCanvas.font.getHeight() >> 1;

			g.setColor(0xFFFFFF);
			g.setFont(GameCanvas.font);
			g.drawString(string, x, y, Graphics.TOP | Graphics.LEFT);
			// 绘制“返回”软键
			Main.drawLabels(g, GameCanvas.font, 0xFFFFFF, -1, (byte) 2,
					" ", "\u8fd4\u56de");
		}
	}

	/**
	 * Key 106 leaves only after the scroll has finished, and it releases the text first; 104 and
	 * 105 do nothing.
	 */
	private static void updateThanks() {
		switch (GameCanvas.keyAction) {
		case 104:
		case 105:
			break;
		case 106:
			if (GameCanvas.stage <= 0) {
				GameCanvas.texts[1] = null;
				GameCanvas.nextScreen = 9;
			}
			break;
		}
	}

	private static void paintFailed(Graphics g) {
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		g.setColor(0);
		g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		g.setColor(0xFFFFFF);
		g.drawString("STATE_STAGEFAILED", 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Runs when screen 5 is entered after a win: the next level is counted and saved before the
	 * intro shows.
	 */
	private static void advanceLevel() {
		GameCanvas.maxLevel = GameCanvas.maxLevel + 1;
		saveProgress();
	}

	/**
	 * The picture is chosen by level, which still holds the level just won, because loading the
	 * next level waits until checkBack moves to screen 0. Each case's x and y serve as the clip
	 * width and height at (20, 40). Level 7 never reaches this screen, since tryMove sends it to
	 * screen 3 instead.
	 */
	private static void paintIntro(Graphics g) {
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		g.setColor(0x8D4506);
		g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		Image image = null;
		int x = 0;
		int y = 0;
		switch (level) {
		case 0:
			image = GameCanvas.images[18];
			x = 131;
			y = 86;
			break;
		case 1:
			image = GameCanvas.images[19];
			x = 156;
			y = 110;
			break;
		case 2:
			image = GameCanvas.images[20];
			x = 141;
			y = 91;
			break;
		case 3:
			image = GameCanvas.images[21];
			x = 144;
			y = 110;
			break;
		case 4:
			image = GameCanvas.images[22];
			x = 147;
			y = 83;
			break;
		case 5:
			image = GameCanvas.images[23];
			x = 151;
			y = 66;
			break;
		case 6:
			image = GameCanvas.images[24];
			x = 150;
			y = 62;
			break;
		}
		if (image != null) {
			g.setClip(20, 40, x, y);
			g.drawImage(image, 20, 40, Graphics.TOP | Graphics.LEFT);
		}
		if (GameCanvas.images[25] != null) {
			g.setClip(10, 70, 29, 113);
			g.drawImage(GameCanvas.images[25], 10, 70, Graphics.TOP | Graphics.LEFT);
		}
		// 绘制“跳过”选项
		Main.drawLabels(g, GameCanvas.font, 0xFFFFFF, -1, (byte) 2,
				" ", "\u8df3\u8fc7");
	}

	/**
	 * Key 106 goes to screen 0, which loads GameCanvas.maxLevel, already raised by advanceLevel.
	 */
	private static void checkBack() {
		switch (GameCanvas.keyAction) {
		case 106:
			nextScreen = 0;
			break;
		default:
			break;
		}
	}

	private static void setupMenu() {
		GameCanvas.keyAction = -1;
		GameCanvas.releasedAction = -1;
		GameCanvas.menuIndex = 0;
		GameCanvas.menuSize = 2;
		GameCanvas.menuItems = new String[GameCanvas.menuSize];
		GameCanvas.menuItems[0] = "\u7ee7\u7eed\u6e38\u620f";
		GameCanvas.menuItems[1] = "\u5e2e\u52a9";
	}

	/**
	 * The frozen play scene is redrawn under the dialog. The level script does not advance,
	 * because update ticks only screens 0, 1 and 3.
	 */
	private void paintMenu(Graphics g) {
		paintScene(g);
		GameCanvas.paintMenuDialog(g);
		// 绘制“确认”、“返回”软键
		Main.drawLabels(g, GameCanvas.font, 0xFFFFFF, -1, (byte) 2,
				"\u786e\u8ba4", "\u8fd4\u56de");
	}

	/**
	 * Up/left and down/right move the selection with wrap-around: from 0, up goes to menuSize - 1.
	 * Resume and back both clear screenLoaded, so enterScreen returns to returnScreen without
	 * reloading the level.
	 */
	private static void updateMenu() {
		switch (GameCanvas.keyAction) {
		case 100:
		case 102:
			GameCanvas.menuIndex = (GameCanvas.menuIndex > 0) ? (byte) (GameCanvas.menuIndex - 1) : (byte) (GameCanvas.menuSize - 1);
			break;
		case 101:
		case 103:
			GameCanvas.menuIndex = (GameCanvas.menuIndex < GameCanvas.menuSize - 1) ? (byte) (GameCanvas.menuIndex + 1) : 0;
			break;
		case 104:
		case 105:
			switch (GameCanvas.menuIndex) {
			case 0:
				screenLoaded = false;
				GameCanvas.keyAction = -1;
				nextScreen = returnScreen;
				break;
			case 1:
				screenLoaded = false;
				GameCanvas.keyAction = -1;
				GameCanvas.nextScreen = 5;
				break;
			}
			break;
		case 106:
			screenLoaded = false;
			GameCanvas.keyAction = -1;
			nextScreen = returnScreen;
			break;
		}
	}

	/**
	 * With a single entry, the navigation keys in updateExitMenu always leave menuIndex at 0.
	 */
	private static void setupExitMenu() {
		GameCanvas.keyAction = -1;
		GameCanvas.releasedAction = -1;
		GameCanvas.menuSize = 1;
		GameCanvas.menuIndex = 0;
		GameCanvas.menuItems = new String[GameCanvas.menuSize];
		GameCanvas.menuItems[0] = "\u9000\u51fa";
	}

	private void paintExit(Graphics g) {
		paintScene(g);
		GameCanvas.paintMenuDialog(g);
		// 绘制“确认”、“返回”软键
		Main.drawLabels(g, GameCanvas.font, 0xFFFFFF, -1, (byte) 2,
				"\u786e\u8ba4", "\u8fd4\u56de");
	}

	/**
	 * Confirm sets the canvas's nextScreen to 9; 106 resumes the same way as the main menu's back
	 * key.
	 */
	private static void updateExitMenu() {
		switch (GameCanvas.keyAction) {
		case 100:
			GameCanvas.menuIndex = (GameCanvas.menuIndex > 0) ? (byte) (GameCanvas.menuIndex - 1) : (byte) (GameCanvas.menuSize - 1);
			break;
		case 101:
			GameCanvas.menuIndex = (GameCanvas.menuIndex < GameCanvas.menuSize - 1) ? (byte) (GameCanvas.menuIndex + 1) : 0;
			break;
		case 102:
			GameCanvas.menuIndex = (GameCanvas.menuIndex > 0) ? (byte) (GameCanvas.menuIndex - 1) : (byte) (GameCanvas.menuSize - 1);
			break;
		case 103:
			GameCanvas.menuIndex = (GameCanvas.menuIndex < GameCanvas.menuSize - 1) ? (byte) (GameCanvas.menuIndex + 1) : 0;
			break;
		case 104:
		case 105:
			switch (GameCanvas.menuIndex) {
			case 0:
				GameCanvas.keyAction = -1;
				GameCanvas.nextScreen = 9;
				break;
			}
			break;
		case 106:
			screenLoaded = false;
			GameCanvas.keyAction = -1;
			nextScreen = returnScreen;
			break;
		}
	}

	/**
	 * Keeps the highest level reached in record 1 as one byte. A missing record is written fresh.
	 * Otherwise it is rewritten only when maxLevel is above the stored unsigned value, and false
	 * means nothing was written or saveRecord returned -1.
	 */
	private static boolean saveProgress() {
		byte[] bytes = Main.loadRecord("TheExam_NQD_game",
				1);
		if (bytes == null) {
			bytes = new byte[1];
			bytes[0] = (byte) GameCanvas.maxLevel;
			return Main.saveRecord("TheExam_NQD_game",
					1, bytes) != -1;
		}
		if (GameCanvas.maxLevel <= (bytes[0] & 255)) {
			return false;
		}
		bytes[0] = (byte) GameCanvas.maxLevel;
		return Main.saveRecord("TheExam_NQD_game",
				1, bytes) != -1;
	}

	/**
	 * Reads the byte as unsigned with & 255, and returns false without touching maxLevel when no
	 * record exists.
	 */
	public static boolean loadProgress() {
		byte[] bytes = Main.loadRecord("TheExam_NQD_game",
				1);
		if (bytes == null) {
			return false;
		}
		GameCanvas.maxLevel = (bytes[0] & 255);
		return true;
	}

	// Axis-aligned rectangle overlap test
	private static boolean overlaps(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
		// Comparisons are strict, so boxes that only touch do not overlap: a 16-wide box at x 0
		// and one at x 16 give 0 + 16 > 16, false. Whichever box starts further left, or further
		// up, must reach past the other's start.
		if (ax < bx) {
			if (ax + aw > bx) {
				return ay < by ? ay + ah > by : ay < by + bh;
			}
		} else if (bx + bw > ax) {
			return ay < by ? ay + ah > by : ay < by + bh;
		}
		return false;
	}

	// Fills a widening translucent cone pointing in the given direction
	private static void paintCone(Graphics g, byte direction, int color, int x, int y, int width, int height) {
		// direction is 0 up, 1 down, 2 left or 3 right, the same as actorDir. color is the ARGB
		// fill colour, and x, y, width and height give the box. The clip is set to that box, so
		// no strip is drawn outside it.
		int spread = 1;
		if (GameCanvas.active) {
			int[] xs = new int[4];
			int[] ys = new int[4];
			g.setClip(x, y, width, height);
			// DirectGraphics is used because Graphics.setColor drops the alpha byte, while
			// fillPolygon takes the ARGB colour directly.
			DirectUtils.getDirectGraphics(g).setARGBColor(color);
			switch (direction) {
			case 0:
				// Facing up, strips are laid from the bottom edge upward, each delta rows above
				// the last and 2 px wider.
				int start = x + (width >> 1);
				int offset = y + height;
				int delta = height / (width >> 1);
				for (int i = 0; i < height; i += delta) {
					spread += 2;
					start -= 1;
					offset -= delta;
					xs[0] = start;
					ys[0] = offset;
					xs[1] = start + spread;
					ys[1] = offset;
					xs[2] = start + spread;
					ys[2] = offset + delta - 1;
					xs[3] = start;
					ys[3] = offset + delta - 1;
					DirectUtils
							.getDirectGraphics(g)
							.fillPolygon(xs, 0,
									ys, 0, 4, color);
				}
				break;
			case 1:
				start = x + (width >> 1);
				offset = y;
				// Strips are delta px tall, with delta = height / (width / 2); width must be at
				// least 2 and height at least width / 2 for delta to be positive. For a 10×20
				// cone, delta is 4. offset moves before drawing, so the strips start at y + 4 with
				// widths 3, 5, 7 and 9, and the fifth, at y + 20, lies outside the clip.
				delta = height / (width >> 1);
				for (int i = 0; i < height; i += delta) {
					spread += 2;
					start -= 1;
					offset += delta;
					xs[0] = start;
					ys[0] = offset;
					xs[1] = start + spread;
					ys[1] = offset;
					xs[2] = start + spread;
					ys[2] = offset + delta - 1;
					xs[3] = start;
					ys[3] = offset + delta - 1;
					DirectUtils
							.getDirectGraphics(g)
							.fillPolygon(xs, 0,
									ys, 0, 4, color);
				}
				break;
			case 2:
				// Sideways cones swap the roles. Strips are delta px wide columns, stepping left
				// from the right edge in case 2 or right from the left edge in case 3. spread
				// grows downward while offset moves 1 px up, keeping them centred on y + height /
				// 2.
				start = x + width;
				offset = y + (height >> 1);
				delta = width / (height >> 1);
				for (int i = 0; i < width; i += delta) {
					spread += 2;
					offset -= 1;
					start -= delta;
					xs[0] = start;
					ys[0] = offset;
					xs[1] = start + delta - 1;
					ys[1] = offset;
					xs[2] = start + delta - 1;
					ys[2] = offset + spread;
					xs[3] = start;
					ys[3] = offset + spread;
					DirectUtils
							.getDirectGraphics(g)
							.fillPolygon(xs, 0,
									ys, 0, 4, color);
				}
				break;
			case 3:
				start = x;
				offset = y + (height >> 1);
				delta = width / (height >> 1);
				for (int i = 0; i < width; i += delta) {
					spread += 2;
					offset -= 1;
					start += delta;
					xs[0] = start;
					ys[0] = offset;
					xs[1] = start + delta - 1;
					ys[1] = offset;
					xs[2] = start + delta - 1;
					ys[2] = offset + spread;
					xs[3] = start;
					ys[3] = offset + spread;
					DirectUtils
							.getDirectGraphics(g)
							.fillPolygon(xs, 0,
									ys, 0, 4, color);
				}
				break;
			}
		}

	}

	/**
	 * Fills the box as one quad in an ARGB colour, so translucent colours let the scene show
	 * through. The clip is set even when GameCanvas.active is false and nothing is drawn.
	 */
	private static void paintFillPolygon(Graphics g, int color, int x, int y, int width, int height) {
		g.setClip(x, y, width, height);
		if (GameCanvas.active) {
			int[] xs = new int[4];
			int[] ys = new int[4];
			xs[0] = x;
			ys[0] = y;
			xs[1] = x + width;
			ys[1] = y;
			xs[2] = x + width;
			ys[2] = y + height;
			xs[3] = x;
			ys[3] = y + height;
			DirectUtils
					.getDirectGraphics(g)
					.fillPolygon(xs, 0, ys, 0, 4, color);
		}
	}
}
