/*
 * Models one enemy on the tile map: it loads its sprite and a per-kind frame table, then
 * updateState walks it in a random direction for a random number of ticks, pauses and picks again.
 * checkChase and canAttack compare the hero's tile with fixed offsets from the enemy, and
 * canAttack writes its result to the static LevelScreen.playerHit shared by all enemies. Map cells
 * are read as grid[row][column*4]: a value of 6 or more blocks sight, and a step needs a value of
 * 3 or less with the cell two further along not equal to 5.
 */
import java.util.Random;

import javax.microedition.lcdui.Image;

/**
 * 游戏怪物类
 */
public class Monster {

	byte kind;// 怪物种类
	byte state;// 怪物状态
	byte direction = 0;// 移动方向
	byte substate;
	int tileX, tileY;
	int tickCount = 0;	
	/**
	 * In every table from setKind each pair's first value is the previous pair's sum, so pairs
	 * read as x and width along one strip, such as {0,24} then {24,25}.
	 */
	int[][][] frames;
	
	byte frameHeight = 26;// 每帧图片高度
	byte wanderPeriod = 7;// 移动周期
	
	Image sprite;// 怪物图片,包含每个种类的所有动作
	Image fireSprite;// 火焰图片
	LevelScreen game;
	
	boolean defeated = false;
	byte hitCount = 0;
	boolean active = true; // 是否激活
	
	// 偏移坐标: 距离3、2、1各四个方向
	byte[][] directionOffsets = new byte[][] { 
			{ 0, -3 }, { 0, 3 }, { 3, 0 }, { -3, 0 } ,			
			{ 0, -2 }, { 0, 2 }, { 2, 0 }, { -2, 0 }, 
			{ 0, -1 }, { 0, 1 }, { 1, 0 }, { -1, 0 } 
	};
	byte attackCooldown = 0;
	byte chaseTimer = 0; // 敌人追击标志
	byte facing = 0;
	byte frameCounter = 0;
	int moveCount = 0; // 敌人移动计数,用以控制移速

	/**
	 * The sprite comes from spriteNames[kind0]; the fire sprite is loaded only from difficulty 12
	 * up.
	 */
	public Monster(LevelScreen levelScreen, byte kind0, int col, int row) {
		game = levelScreen;		
		// 加载怪物图片
		sprite = game.game.loadImage(game.spriteNames[kind0]);
		if (game.game.difficulty >= 12)
			fireSprite = game.game.loadImage("fire");
		else {
			fireSprite = null;
			System.gc();
		}
		tileX = col;
		tileY = row;
		kind = kind0;
		// Kinds outside 0 to 3 match no case and leave frames null.
		setKind(kind);
		resetState();
	}

	void resetState() {
		state = 0;
		substate = 0;
		chaseTimer = 0;
		tickCount = 0;
		active = true;
	}

	/**
	 * 设置怪物种类
	 * @param kind0 怪物种类
	 */
	void setKind(byte kind0) {
		switch (kind0) {
		case 0:
			frames = new int[][][] { 
					{ {0, 24}, {24, 25}, {49, 24}, {73, 29}},
					{ {0, 24}, {24, 25}, {49, 24}, {73, 29}},
					{ {0, 25}, {25, 24}, {49, 25}, {74, 28}},
					{ {0, 25}, {25, 24}, {49, 25}, {74, 28}} };
			break;
		case 1:
			frames = new int[][][] { 
					{ {0, 20}, {20, 17}, {37, 20}, {57, 17}, {74, 24} },
					{ {0, 16}, {16, 17}, {33, 16}, {49, 17}, {66, 29} },
					{ {0, 17}, {17, 17}, {34, 19}, {53, 18}, {71, 25} },
					{ {0, 17}, {17, 17}, {34, 19}, {53, 18}, {71, 25} }};
			break;
		case 2:
			frames = new int[][][] { 
					{ {0, 20}, {20, 20}, {40, 20}, {60, 25}, {85, 20} },
					{ {0, 17}, {17, 17}, {34, 17}, {51, 22}, {75, 22} },
					{ {0, 17}, {17, 17}, {34, 17}, {51, 28}, {80, 20} },
					{ {0, 17}, {17, 17}, {34, 17}, {51, 33}, {84, 20} }};
			break;
		case 3:
			frames = new int[][][] {
					{ {0, 17}, {17, 17}, {34, 17}, {51, 21} },
					{ {0, 17}, {17, 17}, {34, 17}, {51, 23} },
					{ {0, 18}, {18, 18}, {36, 18}, {54, 25} },
					{ {0, 18}, {18, 18}, {36, 18}, {54, 25} }};
			break;
		}
	}

	/**
	 * 玩家是否被敌人追击
	 */
	void checkChase() {
		int row;
		if (game.heroState == 1 || !active || chaseTimer == 1) // 玩家状态为1、未激活或已在追击时不处理
			return;
		
		// 同坐标为接触
		if (game.heroCol == tileX && game.heroRow == tileY) {	
			chaseTimer = 1;
			game.game.pendingSound = "yun";
			return;
		}

		// 搜索周围3格,中间有墙则不追击
		for (row = 0; row < 8; row++) {
			if (game.heroState != 5 && game.heroCol + directionOffsets[row][0] == tileX
					&& game.heroRow + directionOffsets[row][1] == tileY) {
				if ((row < 4 && game.game.map.grid[tileY
						- directionOffsets[row + 8][1]][(tileX - directionOffsets[row + 8][0]) * 4] >= 6)
						|| (row >= 4 && row < 8
								&& game.game.map.grid[tileY
										- directionOffsets[row + 4][1]][(tileX - directionOffsets[row + 4][0]) * 4] >= 6)) {
					chaseTimer = 0;
					continue;
				}
				// The offsets are distinct, so at most one row matches and facing is that row's
				// direction 0 to 3.
				facing = (byte) (row % 4);// save player direction
				chaseTimer = 1;
			}
		}
	}

	/**
	 * 检查怪物攻击范围
	 * 
	 * @return true:是  false:不是
	 */
	boolean canAttack() {
		byte row;
		boolean enemy = false;
		// Once playerHit is true, every enemy's canAttack returns false while it stays true.
		if (LevelScreen.playerHit)
			return false;
		if (game.game.state == 18 || (game.game.keyFound && game.tileType == 2))
			return false;
		// 玩家状态为5时不攻击
		if (game.heroState == 5) {
			substate = 2;
			return false;
		}
		// 未激活时不攻击
		if (!active) {
			substate = 0;
			return false;
		}
		byte[][] attackRegions = new byte[][] { { 0, -1 }, { 0, 1 },
				{ 1, 0 }, { -1, 0 }, { 0, 0 } }; //攻击范围
		byte[][] knifeRegions = new byte[][] { {0, -2}, { 0, 2 },
				{ 2, 0 }, { -2, 0 }, { 0, -1 }, { 0, 1 } , { 1, 0 }, { -1, 0 } }; //攻击范围
		// Kinds 1 and 2 reach two tiles, checking for a wall only at distance 2; kind 3 reaches
		// adjacent tiles and the enemy's own tile; kind 0 matches no case, so it never attacks.
		switch (kind) {
		case 1:
		case 2:
			// 攻击范围为两格,中间有墙则无效
			for (row = 0; row < 8; row++) {
				if (game.heroState != 5 && game.heroCol + knifeRegions[row][0] == tileX
						&& game.heroRow + knifeRegions[row][1] == tileY) {
					if ((row < 4 && game.game.map.grid[tileY
							- knifeRegions[row + 4][1]][(tileX - knifeRegions[row + 4][0]) * 4] >= 6)) {
						enemy = false;
						attackCooldown = 0;
					} else {
						enemy = true;
						facing = (byte) (row % 4);
					}
				}
			}
			break;
		case 3:
			// Row 4 is the enemy's own tile and gives facing 4%4, which is 0.
			for (row = 0; row < 5; row++) { // attack area
				if (game.heroState != 5 && game.heroCol + attackRegions[row][0] == tileX
						&& game.heroRow + attackRegions[row][1] == tileY) {
					enemy = true;
					facing = (byte) (row % 4);
				}
			}
			break;
		}
		if (game.heroState == 1) {
			enemy = false;
			attackCooldown = 0;
		}
		LevelScreen.playerHit = enemy;
		return enemy;
	}
	
	void updateState() {
		if (game.game.state != 3)
			return;
		if (substate == 3)
			return;
		
		// 难度低于12时每4帧处理一次
		if (game.game.difficulty < 12)
			frameCounter = ++frameCounter > 3 ? 0 : frameCounter;
		else
			frameCounter = 0;
		if (frameCounter == 0) {
			tickCount++;
			// A cycle lasts wanderPeriod+2 ticks: with wanderPeriod 7, ticks 1 to 6 walk with
			// state alternating 2 and 1, tick 7 idles, and tick 8 picks a new direction, which
			// resets tickCount to 0.
			if (tickCount % (wanderPeriod+2) < wanderPeriod) {
				substate = 2;
				state = (byte) (tickCount % 2 + 1);
				if (active)
					step();
			} else if (tickCount % (wanderPeriod+2) == wanderPeriod) {
				substate = 0;
				state = 0;
			} else if (tickCount % (wanderPeriod+2) == wanderPeriod + 1)
				pickRandomDirection();
		}
	}

	/**
	 * 获取随机方向
	 */
	void pickRandomDirection() {
		Random random = new Random();
		substate = 1;
		state = 0;// 待机
		// nextInt()%4 lies in -3..3, so its absolute value is 0..3.
		direction = (byte) Math.abs(random.nextInt() % 4);// 获取0 - 3
		tickCount = 0;
		byte[] steps = { 5,9,13};
		// The next walk lasts 5, 9 or 13 ticks before the idle and turn ticks.
		wanderPeriod = steps[Math.abs(random.nextInt() % 3)]; // 0 - 2
	}

	/**
	 * 敌人移动
	 */
	void step() {
		// moveCount rises each call but the tile changes only on even counts, halving speed.
		// Direction 0 raises the row, 1 lowers it, 2 lowers the column and 3 raises it; a blocked
		// target picks a new random direction instead.
		int step = 1;
		moveCount++;
		switch (direction) {
		case 0:
			if (game.game.map.grid[tileY + 1][4 * tileX] <= 3
					&& game.game.map.grid[tileY + 1][4 * tileX + 2] != 5) {
				if (moveCount % 2 == 0)
					tileY += step;
			} else {
				pickRandomDirection();
			}
			break;
		case 1:
			if (game.game.map.grid[tileY - 1][4 * tileX] <= 3 && game.game.map.grid[tileY - 1][4 * tileX + 2] != 5) {
				if (moveCount % 2 == 0)
					tileY -= step;
			} else
				pickRandomDirection();
			break;
		case 2:
			// Moving left also needs a column above 2, and moving right a column below
			// gridColumns/4 - 2.
			if (tileX > step * 2 && game.game.map.grid[tileY][4 * (tileX - 1)] <= 3
					&& game.game.map.grid[tileY][4 * (tileX - 1) + 2] != 5) {
				if (moveCount % 2 == 0)
					tileX -= step;
			} else
				pickRandomDirection();
			break;
		case 3:
			if (tileX < game.game.map.gridColumns / 4 - 2 && game.game.map.grid[tileY][4 * (tileX + 1)] <= 3
					&& game.game.map.grid[tileY][4 * (tileX + 1) + 2] != 5) {
				if (moveCount % 2 == 0)
					tileX += step;
			} else
				pickRandomDirection();
			break;
		}
	}

	/**
	 * 通过几个条件判断追击方向
	 */
	void chooseDirection() {
		// Picks the quadrant holding the hero within 3 tiles on both axes; ties on an axis match
		// the first listed quadrant. X compares horizontal with vertical distance, favouring
		// horizontal on a tie: hero 2 right and 1 down gives X = 1, so direction 3. A wall beside
		// the enemy then turns it vertical, and a wall above or below turns it horizontal, the
		// later check winning.
		int X;
		if (game.heroState == 5)
			return;
		int vision = 3; // 可见范围
		// 判断玩家是否进入可见区域
		if (game.heroCol >= tileX && game.heroRow >= tileY && game.heroCol - tileX <= vision
				&& game.heroRow - tileY <= vision) {
			X = game.heroCol - tileX - (game.heroRow - tileY);
			direction = X >= 0 ? (byte) 3 : (byte) 0; // 优先处理水平方向
			if (game.game.map.grid[tileY][(tileX + 1) * 4] > 5)
				direction = 0;
			if (game.game.map.grid[tileY + 1][tileX * 4] > 5) // run away from wall
				direction = 3;
		} else if (game.heroCol >= tileX && game.heroRow <= tileY && game.heroCol - tileX <= vision
				&& tileY - game.heroRow <= vision) {
			X = game.heroCol - tileX - (tileY - game.heroRow);
			direction = X >= 0 ? (byte) 3 : (byte) 1;
			if (game.game.map.grid[tileY][(tileX + 1) * 4] > 5)
				direction = 1;
			if (game.game.map.grid[tileY - 1][tileX * 4] > 5) // run away from wall
				direction = 3;
		} else if (game.heroCol <= tileX && game.heroRow <= tileY && tileX - game.heroCol <= vision
				&& tileY - game.heroRow <= vision) {
			X = tileX - game.heroCol - (tileY - game.heroRow);
			direction = X >= 0 ? (byte) 2 : (byte) 1;
			if (game.game.map.grid[tileY][(tileX - 1) * 4] > 5)
				direction = 1;
			if (game.game.map.grid[tileY - 1][tileX * 4] > 5) // run away from wall
				direction = 2;
		} else if (game.heroCol <= tileX && game.heroRow >= tileY && tileX - game.heroCol <= vision
				&& game.heroRow - tileY <= vision) {
			X = tileX - game.heroCol - (game.heroRow - tileY);
			direction = X >= 0 ? (byte) 2 : (byte) 0;
			if (game.game.map.grid[tileY][(tileX - 1) * 4] > 5)
				direction = 0;
			if (game.game.map.grid[tileY + 1][tileX * 4] > 5) // run away from wall
				direction = 2;
		}
	}

}
