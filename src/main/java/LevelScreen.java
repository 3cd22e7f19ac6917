/*
 * Runs one maze level: reset puts the hero on a start tile chosen by game.difficulty, builds one
 * Monster per map item and loads images, and paint then draws the bomb counter, HUD and either the
 * "go" image or the ending check on each call. paintPlaying does the play frame: gas clouds, then
 * the hero (moved through animateHero and moveHero while moveMode is set), then each guard, whose
 * attacks or thrown fire set heroState 3 and the static playerHit. Key handlers only set facing,
 * moveMode and keyHeld, or trigger talking, wall breaking, gas or the ring. The hero's column maps
 * to four grid columns (4*heroCol), each read for a different value. Clearing needs game.keyFound
 * and every marker rescued while standing on a type-2 tile.
 */
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class LevelScreen implements UiConstants 
{
	/**
	 * heroCol indexes groups of four grid columns (4*heroCol) and heroRow indexes grid rows
	 * directly.
	 */
	int heroCol,heroRow;  //主角位置坐标
	byte spriteHeight = 26;     //主角图片位置相关
	byte moveStep = 1;

	/**
	 * drawHero takes one life per hit and ends the game once lives drops below 0, so a start of 2
	 * allows two hits and ends on the third.
	 */
	byte lives = 2; //主角生命数

	/**
	 * Values the code uses: 0 normal, 1 ring period timed by updateStateTimer, 3 hit and frozen, 4
	 * an alternating overlay, 5 standing on tile type 3 or 4.
	 */
	byte heroState = 1;   //主角状态
	byte facing;//0,1,2,3:下,上,左,右

	byte animFrame; //移动动画的帧数

	/**
	 * Incremented once per paint call; paintPlaying waits until it passes 5, and its parity drives
	 * the blinking and two-frame animations.
	 */
	int tick; //循环计数
	byte introOffset; /*介绍性画面弹出的纵坐标*/

	boolean stopped;


	String[] spriteNames={"boss","event","doctor","guard"};   //怪物图片名
	GameCanvas game;
	Monster[] guards;



	public LevelScreen(GameCanvas game) {
		this.game=game;
	}

	/**
	 * Has to run before play, because paintPlaying and paintEnding read tileType, guards and the
	 * hero images it sets up.
	 */
	public void reset(){
		playerHit = false;
		stateTimer=0;
		shieldReady=false;
		heroState=1;        //复原状态

		facing=0;   /*脸朝下*/

		animFrame=1;    //方向相应的图

		tick=0;
		introOffset = 0;//介绍性画面弹出位置
		stopped=false;
		//主角初始化
		if(heroImage==null)
			heroImage=game.loadImage("hero");
		// Indexed by difficulty-1, so difficulty must be 1 to 12; for example difficulty 8 starts
		// the hero at column 4, row 4.
		byte[][] startCoords = {  /* 每个关卡的起始位置坐标 */
				{3, 3}, {4, 3}, {1, 4}, {2, 3},
				{3, 3}, {3, 3}, {3, 3}, {4, 4},
				{5, 2}, {3, 4}, {3, 4}, {4, 4}
		};

		heroCol=startCoords[game.difficulty-1][0];
		heroRow=startCoords[game.difficulty-1][1];
		scrollX=0;//右移图拉动
		scrollY=0;//上移图拉动

		tileType=0;
		// guards must be rebuilt here because its length must match the current map's itemCount,
		// which every guard loop uses.
		createGuards();

		stageActive=true;
		// Start bombs are 3 + difficulty/4: 3 for levels 1–3, 4 for 4–7, 5 for 8–11, 6 for level
		// 12.
		initBombs((byte)(3+game.difficulty/4));
		ringImage=game.loadImage("ring");
	}

	/**
	 * Both scroll values count whole 16-pixel tiles, and moveHero is the only method that changes
	 * them after reset.
	 */
	int scrollX; /** 向左拉动坐标 */
	int scrollY; /** 向下拉动坐标 */


	//2.人物类************************************************/
	void createGuards(){
		// Each Monster gets this screen and the first three entries of its item row; resetGuards
		// and every guard loop expect one element per item.
		guards=new Monster[game.map.itemCount];
		for(int i=0;i<game.map.itemCount;i++){
			guards[i] = new Monster(this,(byte)game.map.items[i][0], game.map.items[i][1],game.map.items[i][2]);
		}
	}

	void resetGuards(){
		for(int i=0;i<game.map.itemCount;i++){
			guards[i].resetState();
		}
	}

	//迷宫游戏的界面
	void paintPlaying(Graphics g) {
		// Ticks 1–4 show "go", so nothing moves or is drawn here until the intro is over.
		if(tick>5){
			if (moveMode > 0) animateHero();//这里用到tick变量
			drawGasClouds(g);
			updateHero(g); /*绘制主角*/
			for(int i=0;i<game.map.itemCount;i++){
				drawGuard(g, guards[i]); //利用guards[]做图
				// A guard one row above the hero is drawn over it, so the hero is drawn again on
				// top; that extra updateHero call also advances holdCount and moveCount a second
				// time.
				if (guards[i].tileY+1 == heroRow && guards[i].tileX == heroCol)
					updateHero(g); //再绘主角
			}

			separateGuards();
		}
	}

	byte flashTimer=0;
	/** 主界面*/
	void paint(Graphics g){
		// Counts down to 0; while it is odd paintIntro hides the bomb number, so setting it to 8
		// in checkTraps makes the count blink four times.
		flashTimer=(flashTimer>0)?--flashTimer:0;
		paintIntro(g);
		paintHud(g);
		// Because tick is pre-incremented, ticks 1–4 draw "go"; from tick 5 the image is released
		// and the ending check runs every frame.
		if (++tick < 5) paintGo(g); //绘制"开始"
		else {
			if(goImage!=null) goImage=null;
			paintEnding(g);
		}

	}

	Image hudIcon;  /** 终极武器,"生命剩余数"，"ring期" 的图标*/



	/**
	 * The first call only loads the icon sheet, so the HUD appears from the second frame. The
	 * lives digit is cut at x = lives*5, for example x 10 for two lives.
	 */
	void paintHud(Graphics g) {
		if(hudIcon==null)
			hudIcon=game.loadImage("item5");
		else {
			game.drawClippedImage(g, game.screenWidth-65, 1,hudIcon, 0,0, 29, 19, 0);
			//绘制生命数
			game.drawClippedImage(g,game.screenWidth-65+30, 8,  hudIcon,lives*5, 19, 5, 8, 0);

			// Once keyFound is set, the ring icon blinks on alternate ticks.
			if(!game.keyFound||(game.keyFound&&tick%2==0))
			//ring期
				game.drawClippedImage(g, game.screenWidth-65+39, 8,hudIcon, 15, 18, 17, 13, 0);
			//剩余目标数
			game.drawNumber(g, numberImage, game.map.markerCount-game.rescuedCount, (byte) 3, (byte) 5, 42, 8);
			//怪物数量
			game.drawNumber(g, numberImage, guardsAlive, (byte) 3, (byte) 5, 62, 8);
			//绘制阶段字符
			g.setColor(COLOR_RED);
			// (difficulty-1)/4 picks the title: levels 1–4 give index 0, 5–8 give 1 and 9–12 give
			// 2.
			game.drawOutlinedText(g,stageTitles[(game.difficulty-1)/4]+" "+game.difficulty,74 ,4,COLOR_BLACK, COLOR_WHITE, 0);
		}
	}
	String[] stageTitles={"遭遇","逃避","逃脱"};

	/** 绘制"开始"*/
	Image goImage;
	void paintGo(Graphics g) {
		if(goImage==null)
			goImage=game.loadImage("go");
		g.drawImage(goImage, game.screenWidth/2, game.screenHeight/2,Graphics.VCENTER|Graphics.HCENTER);

	}

	//绘制进度表--------------------------------------------------------------
	Image introImage;   /*介绍性宣传板*/
	Image numberImage;    /*数字图*/
	void paintIntro(Graphics g) {
		if(introImage==null){
			introImage=game.loadImage("item1");
			numberImage=game.loadImage("item3");
		}
		// introOffset is forced to 25 on every call, so the panel is always drawn at y = -25+25 =
		// 0.
		introOffset = 25;
		if (introImage != null)
			g.drawImage(introImage, 3, -25+ ((introOffset<25)? introOffset:25), Graphics.LEFT|Graphics.TOP);
		if(numberImage!=null&&flashTimer%2==0)
			game.drawNumber(g, numberImage,bombs, (byte) 3, (byte) 5, 19, 5);


	}
	//主界面结束

	//游戏结束画面////////////////////////////////////////////////////////////////
	Image failImage,clearImage;
	/**
	 * tileType comes from the hero's current tile in updateHero; type 1 shows a dead-end message,
	 * type 2 either clears the level or shows what is still needed, and any other type drops
	 * failImage.
	 */
	void paintEnding(Graphics g) {
		//判断win
		if(tileType==1||tileType==2){
			if(failImage==null){
				failImage=game.loadImage("item4");
			} else{
				g.setColor(COLOR_BLACK);
				if(tileType==1) {
					g.drawImage(failImage, game.screenWidth /2, game.screenHeight/2, Graphics.VCENTER | Graphics.HCENTER);
					g.drawString("此路不通,据说只", game.screenWidth / 2+2, game.screenHeight / 2-17, Graphics.TOP | Graphics.HCENTER);
					g.drawString("有1%人能过关!",game.screenWidth / 2 + 2, game.screenHeight / 2+2, Graphics.TOP | Graphics.HCENTER);
				}
				else if(tileType==2)
				{
					// Clearing needs keyFound and every marker counted. The image loads on the
					// first such frame and is drawn from the next one.
					if(game.keyFound&&game.rescuedCount>=game.map.markerCount) {
						// The frame that loads clearImage returns at once, so the clear image is
						// first drawn, and the level advanced, on the next frame.
						if(clearImage==null) {
							clearImage = game.loadImage("clear");
							return;
						} else
							g.drawImage(clearImage,game.screenWidth /2, game.screenHeight/2, Graphics.VCENTER | Graphics.HCENTER);
						Hospital.delay(400);
						game.pendingSound = "clear";
						Hospital.delay(400);
						clearImage = null;
						// The next level is set up before the branch: past level 12 with lives
						// left the game goes to state 20 with the "happy" sound, otherwise
						// settings are saved and state 13 starts the next level.
						game.difficulty++;
						game.newGame = true;
						if(lives>=0&&game.difficulty>12) {
							stageActive = false;
							game.pendingSound="happy";
							game.state = 20;
							clearImage = null;

							System.gc();

						}
						else {
							game.saveSettings();//减少弹板
							stageActive = true;
							clearImage = null;

							System.gc();
							game.state=13;
						}

					}
					else {
						g.drawImage(failImage, game.screenWidth / 2, game.screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
						// Levels below 12 need hostages and a key; on level 12 the hint says
						// guards must be killed, since damageGuard sets keyFound there.
						if(game.difficulty<12) {
							g.drawString("解救人质，", game.screenWidth / 2 + 2, game.screenHeight / 2 - 17, Graphics.TOP | Graphics.HCENTER);
							g.drawString("寻找钥匙。", game.screenWidth / 2 + 1, game.screenHeight / 2 + 2, Graphics.TOP | Graphics.HCENTER);
						}
						else {
							g.drawString("拯救自己需", game.screenWidth / 2 + 2, game.screenHeight / 2 - 17, Graphics.TOP | Graphics.HCENTER);
							g.drawString("大开杀界!", game.screenWidth / 2 + 1, game.screenHeight / 2 + 2, Graphics.TOP | Graphics.HCENTER);
						}
					}

				}
			}
		}
		if(tileType!=1&&tileType!=2) {
			failImage = null;
			System.gc();
		}
	}

	/**
	 * Continuous walking is refused during the intro ticks, when tick is 5 or less.
	 */
	void startContinuousMove() {
		if (tick > 5) moveMode = 2;
	}

	boolean keyHeld=false;/** Whether a movement key is currently pressed */

	/**
	 * Any key release clears keyHeld, and a continuous walk stops at once with the standing frame
	 * restored.
	 */
	public void keyReleased(int keyCode) {
		keyHeld=false;
		if(moveMode==2){              //连续移动时松键,停止移动
			moveMode=0;
			animFrame=1;
			moveCount=0;
		}
	}
	byte moveCount = 0;     //moveHero()的移动一步多次计数。
	byte moveMode = 0;          /**移动状态控制循环走步,移动计数器.*/

	public void keyPressed(int keyCode) {
		// Once the level is cleared, every key is ignored, so the clear sequence in paintEnding
		// cannot be interrupted.
		if(game.keyFound&&game.rescuedCount==game.map.markerCount&&tileType==2) return;
		// -7 toggles pause and is handled before the paused check, so it still works while paused.
		if(keyCode==-7){
			game.paused=!game.paused;
			game.needRepaint=!game.paused;
			game.repaint();
		}
		if(!game.paused) {
			switch (keyCode) {
				case -6:
					game.pauseBg=game.loadImage("opening2");/*暂停帮助面板*/
					game.state=2;
					game.menuIndex=0;
					break;
				case -2:
				case Canvas.KEY_NUM8:
					facing=0;
					moveMode=1;
					keyHeld=true;
					break;
				case -4:
				case Canvas.KEY_NUM6:
					facing=3;
					moveMode=1;
					keyHeld=true;
					break;
				// The fire key talks to an adjacent hostage first; only when none is next to the
				// hero does it try to break a wall, which falls back to dropping gas.
				case -5:
				case Canvas.KEY_NUM5:
					if(playerHit)  return;
					checkPatientNearby();
					if(nearPatient){
					}else
						tryBreakWall();

					break;
				case -1:
				case Canvas.KEY_NUM2:
					facing=1;
					moveMode=1;
					keyHeld=true;
					break;
				case -3:
				case Canvas.KEY_NUM4:
					facing=2;
					moveMode=1;
					keyHeld=true;
					break;
				// Spends shieldReady to start a new ring period: state 1 with stateTimer back at
				// 0.
				case Canvas.KEY_NUM1:
					if(!playerHit&&shieldReady){
						if(ringImage==null){
							ringImage=game.loadImage("ring");
						}
						heroState=1;//正常图,绘制ring图
						stateTimer=0;
						shieldReady=false;
					}
					break;

				case Canvas.KEY_STAR:
					game.state=15;
					break;
			}
		}
	}

	byte stateTimer; // 计循环次数
	boolean shieldReady;

	/**
	 * State 1 lasts 40 calls, then becomes state 0. stateTimer keeps counting from 41 and sets
	 * shieldReady once it passes 100, about 60 calls later. It is a byte, so it wraps negative
	 * after 127, but shieldReady stays set until KEY_NUM1 clears it.
	 */
	void updateStateTimer() {
		if (heroState == 1) {
			if (++stateTimer > 40) heroState = 0;
		} else if (heroState == 0) {
			if (++stateTimer > 100) {
				shieldReady = true;
			}
		}
	}

	/*主角选图。*/
	Image ringImage,heroImage;

	byte holdCount = 0;  //按住方向键的帧数
	byte tileType = 0;   //主角所在格子的类型

	/**
	 * Holding a direction for more than two frames switches to continuous walking. With moveCount
	 * 1 the sprite is drawn half a tile (8 px) toward the facing: facing 0 adds 8 to y, 1
	 * subtracts 8 from y, 2 subtracts 8 from x, 3 adds 8 to x.
	 */
	void updateHero(Graphics g) {
		if(keyHeld)
			holdCount++;
		else
			holdCount=0;
		if(holdCount>2)
			startContinuousMove();

		byte[] dirOffsetX={1,-1,-1,1};
		byte[] dirOffsetY={1,-1,-1,1};

		int heroXPos = heroCol * game.map.tileHeight;

		int nextY=heroRow * game.map.tileWidth - spriteHeight/2;
		if(moveCount==1){               //半格位移,偏移8

			if(facing<2)             //脸朝下或是上。
				nextY+=dirOffsetY[facing]*8;   //纵坐标
			else        //脸朝左右,变更横坐标绘图。
				heroXPos+=dirOffsetX[facing]*8;
		}

		// The fourth column of the hero's tile holds its type; moveHero treats column +0 as a wall
		// value and column +2 compared with 5 as a block.
		int tile=game.map.grid[heroRow][4*heroCol+3];
		tileType=(byte)tile;

		if(tileType==3||tileType==4){
			heroState=5;
		} else {


			// States 1, 3 and 4 survive this reset so that the ring, hit and overlay drawing are
			// not cut short.
			if(heroState!=4&&heroState!=3&&heroState!=1){
				heroState=0;
			}
		}

		drawHero(g, heroXPos, nextY);

		// A tap (moveMode 1) takes three updateHero calls: moveCount 1 draws the half step, 2 lets
		// moveHero move a whole tile, and 3 stops.
		if (moveMode == 1) {
			if(++moveCount>2) {     //若无此则按住会全力移动.
				animFrame=1;
				moveMode=0;
				moveCount=0;
			}
		}else if(moveMode == 2){    //松键时在keyReleased()中重置。
			moveCount=0;
		}
	}


	/**
	 * The ring timer advances on every hero draw. For states below 3, frames are 20 px wide facing
	 * up or down and 16 px facing sideways, and rows are 2*26*heroState, plus 26 for sideways; for
	 * example facing right with animFrame 2 in state 0 reads x 80, y 26.
	 */
	void drawHero(Graphics g,int x,int y){
		int frameWidth;
		updateStateTimer();

		if(heroState<3) {

			frameWidth = (facing<2) ? 20 : 16;

			int spriteX,spriteY;

			// During the ring period the ring is drawn only on odd stateTimer values, so it
			// flickers.
			if(heroState==1&&(stateTimer&0x01)==1){
				byte[] R_OFFSET={3,4,7,6};
				// ring期闪烁绘制ring图
				g.drawImage(ringImage,x-R_OFFSET[facing],y,0);
			}

			switch(facing){
				case 0://朝下走
					spriteX=animFrame*frameWidth;

					spriteY=2*spriteHeight*heroState;

					game.drawClippedImage(g,x,y,heroImage,spriteX,spriteY, frameWidth, spriteHeight, 0);
					break;
				case 1://朝上走
					spriteX=(animFrame+3)*frameWidth;

					spriteY=2*spriteHeight*heroState;
					game.drawClippedImage(g,x,y,heroImage,spriteX,spriteY, frameWidth, spriteHeight, 0);
					break;
				case 2://朝左走
					spriteX=(animFrame)*frameWidth;

					spriteY=2*spriteHeight*heroState+spriteHeight;
					game.drawClippedImage(g,x-3,y,heroImage,spriteX,spriteY, frameWidth, spriteHeight, 0);
					break;
				case 3://朝右走
					spriteX=(animFrame+3)*frameWidth;

					spriteY=2*spriteHeight*heroState+spriteHeight;
					game.drawClippedImage(g,x,y,heroImage,spriteX,spriteY, frameWidth, spriteHeight, 0);
					break;
			}
		}

		if(!game.paused) {
			// A hit costs one life. Below zero, state 20 plays "bad" and frees the panel images;
			// otherwise state 13 restarts the level without a new game. The early return skips the
			// state 4 and 5 overlays.
			if (playerHit || heroState == 3) {
				game.drawClippedImage(g, x, y, heroImage, 95, 79, 16, spriteHeight, 0);
				Hospital.delay(200);
				if (playerHit) {
					lives--;
					if (lives < 0) {
						game.pendingSound="bad";
						game.state = 20;
						introImage = null;
						numberImage = null;
						System.gc();
						game.newGame = true;
					} else {
						game.state = 13;
						game.newGame = false;
					}
					playerHit = false;
					return;
				}

			}



		}

		if(heroState == 4){
			// Alternates between sheet x 24 and 48 on tick parity.
			game.drawClippedImage(g,x-3,y+2,heroImage,24+24*(tick%2),6*spriteHeight, 24, spriteHeight, 0);
		}
		if(heroState == 5){
			if(tick%2==0)
				game.drawClippedImage(g,x+3,y+19,heroImage, 96,36, 10, 4, 0);
			else
				game.drawClippedImage(g,x+3,y+19,heroImage, 107,36, 10, 4, 0);
		}

	}

	boolean stageActive=true;

	/**
	 * The step frame alternates between 0 and 2, and frame 1 is the standing pose set when a move
	 * ends.
	 */
	void animateHero() {
		animFrame=(new byte[]{0,2})[tick%2];
		moveHero();
	}

	void moveHero() {
		if(game.state==15) return;

		//在进口处只能向下走
		if(tileType==3){
			switch (facing) {
				case 0:
					heroRow+=moveStep;
					break;
			}
			return;
		}

		if(heroState==4){
		}
		if(heroState==3){/*被击中*/
			return;
		}


		switch (facing) {
			case 0: //朝下走
				//若前方无墙(<=13)才走
				if(game.map.grid[heroRow + 1][4 * heroCol] <= 13) {     //状态相关。
					//若前方不是进口
					if(game.map.grid[heroRow + 1][4 * heroCol+3] != 3&&
							game.map.grid[heroRow + 1][4 * heroCol+2] != 5){     //状态相关。
						if((moveMode==1&&moveCount==2)||moveMode==2) heroRow+=moveStep;
						//当画面可向上拉时(避免向上跳出画面)
						if(heroRow*16>=game.screenHeight/2&&(heroRow*16<game.map.mapHeight*16-game.screenHeight/2)
								&&((moveMode==1&&moveCount==2)||moveMode==2))
							scrollY+=moveStep;

						//到达底部时
						if(heroRow*16>=game.map.mapHeight*16-game.screenHeight/2){
							// Near the bottom the scroll is pinned to mapHeight minus the visible
							// rows, and floored at 0 for maps shorter than the screen.
							scrollY=( game.map.mapHeight-(game.screenHeight/16));
							if(scrollY<0)
								scrollY=0;
						}

					}

				} else{
					animFrame=1;
					moveMode=0;
					moveCount=0;
				}
				break;
			case 1://朝上走
				if(game.map.grid[heroRow - 1][4 * heroCol] <= 13){
					if(game.map.grid[heroRow - 1][4 * heroCol+2] != 5){
						if((moveMode==1&&moveCount==2)||moveMode==2) heroRow-=moveStep;
						//画面可向下拉时（顶部除外）
						if((heroRow)*16>=game.screenHeight/2&&(heroRow*16<game.map.mapHeight*16-game.screenHeight/2)&&
								((moveMode==1&&moveCount==2)||moveMode==2))
							scrollY-=moveStep;
						if(heroRow*16<game.screenHeight/2)
							scrollY=0;
					}
				}else{
					animFrame=1;
					moveMode=0;
					moveCount=0;
				}
				break;
			case 2://朝左走
				// The heroCol > 0 test stops the grid read from going left of column 0.
				if( heroCol > 0 ? (game.map.grid[heroRow][4 * (heroCol - 1)] <= 13):false) {
					if(game.map.grid[heroRow][4 * (heroCol - 1)+3] != 3&&
							game.map.grid[heroRow][4 * (heroCol - 1)+2] != 5){   //状态相关
						if((moveMode==1&&moveCount==2)||moveMode==2) heroCol-=moveStep;
						//画面可向右拉时（左部除外）
						if((heroCol*16)>=game.screenWidth/2&&(heroCol*16<game.map.gridColumns/4*16-game.screenWidth/2)&&
								((moveMode==1&&moveCount==2)||moveMode==2))
							scrollX -= moveStep;
						if(heroCol*16<game.screenWidth/2)
							scrollX = 0;
					}
				}else{
					animFrame=1;
					moveMode=0;
					moveCount=0;
				}
				//防出界
				heroCol=(heroCol<=0)? 0:heroCol;
				break;
			case 3://朝右走
				// The map is gridColumns/4 tiles wide, so the last tile column is gridColumns/4-1.
				if(heroCol < (game.map.gridColumns/4)-1 ? (game.map.grid[heroRow][4 * (heroCol + 1)] <= 13):false) {
					if(game.map.grid[heroRow][4 * (heroCol + 1)+3] != 3&&
							game.map.grid[heroRow][4 * (heroCol + 1)+2] != 5){   //状态相关
						if((moveMode==1&&moveCount==2)||moveMode==2)
							heroCol+=moveStep;
						//画面可向左拉时(右部除外)
						if((heroCol*16)>game.screenWidth/2&&(heroCol*16)<(game.map.gridColumns)/4*16-game.screenWidth/2
								&&((moveMode==1&&moveCount==2)||moveMode==2))
							scrollX += moveStep;
						//到达右部时
						if(heroCol*16>=(game.map.gridColumns)/4*16-game.screenWidth/2) {
							scrollX = game.map.gridColumns/4-(game.screenWidth/16);
							if(scrollX<0)
								scrollX=0;
						}
					}
				}else{
					animFrame=1;
					moveMode=0;
					moveCount=0;
				}
				//防出界
				heroCol=(heroCol>=game.map.gridColumns-1)? game.map.gridColumns-1:heroCol;
				break;
		}

	}
	//两个怪物重合时让它们朝不同方向分开
	void separateGuards(){
		// index starts at the last guard, so guard 0 is compared with the last one, and each later
		// guard with the one before it; only neighbours in the array are separated, and they get
		// directions one step apart mod 4.
		int index=game.map.itemCount-1;
		for(int i=0;i<game.map.itemCount;i++){
			if(index!=i&&guards[index].tileX==guards[i].tileX&&guards[index].tileY==guards[i].tileY){
				guards[i].direction=(byte)(tick%4);
				guards[index].direction=(byte)((tick+1)%4);
			}
			index=i;
		}
	}


	byte[][] targetTiles;//目标砖位置数组
	byte targetCount=0;
	byte specialIndex=0;
	/**
	 * targetCount must already equal the number of value-14 cells at multiples of four; if it is
	 * 0, the % in the next step throws ArithmeticException.
	 */
	void placeTargets(){
		targetTiles=new byte[targetCount][2];
		int i=0;
		for(int tempy=0;tempy<game.map.mapHeight;tempy++){
			for(int tempx=0;tempx<game.map.gridColumns;tempx++){
				if(tempx%4==0&&game.map.grid[tempy][tempx]==14){
					targetTiles[i][0]=(byte)(tempx/4);
					targetTiles[i][1]=(byte)tempy;
					i++;

				}
			}
		}
		specialIndex=(byte)Math.abs((new Random()).nextInt()%targetCount);
		chooseTraps(specialIndex);
	}

	byte[][] traps;
	void chooseTraps(byte specialIndex){
		Random r=new Random();
		// Trap count is 2 + difficulty/5, capped at targetCount. An index equal to specialIndex is
		// drawn once more, the second draw is not checked, and two traps can get the same tile.
		byte trapCount=(byte)(2+game.difficulty/5);
		trapCount=(trapCount>=targetCount)? targetCount:trapCount;
		traps=new byte[trapCount][2];
		for(int i=0;i<traps.length;i++){
			byte trapIndex=(byte)Math.abs(r.nextInt()%targetCount);
			if(specialIndex==trapIndex)
				trapIndex=(byte)Math.abs((r.nextInt()+specialIndex)%targetCount);
			traps[i][0]=targetTiles[trapIndex][0];
			traps[i][1]=targetTiles[trapIndex][1];
		}
	}

	/**
	 * A trap counts when it is the tile just above the hero, which is the tile tryBreakWall
	 * breaks. Setting its column to -5 means no hero column can match it again.
	 */
	void checkTraps(){
		for(int i=0;i<traps.length;i++){
			//一旦打破,炸弹值加
			if(traps[i][0]==heroCol&&traps[i][1]==heroRow-1){
				addBomb();
				flashTimer=8;
				traps[i][0]=-5;
			}
		}
	}

	/**
	 * Breaking only works facing up at a value-14 cell. It raises that cell and the cell in column
	 * +1 two rows above by one each.
	 */
	void tryBreakWall(){
		if(facing==1&&game.map.grid[heroRow-1][4*heroCol]==14)
		{
			game.pendingSound="sneak";
			game.map.grid[heroRow - 1][4 * heroCol] += 1;
			game.map.grid[heroRow - 2][4 * heroCol + 1] += 1;
			// Before level 12, only the special target sets keyFound; from level 12 on,
			// damageGuard sets it.
			if(game.difficulty<12&&(targetTiles[specialIndex][0]==heroCol&&
					targetTiles[specialIndex][1]==(heroRow-1))){
				game.keyFound=true;
			}
			checkTraps();
		}else{
			placeGas();
		}
	}

	boolean nearPatient=false;
	/**
	 * Looks for a marker next to the hero in one of the four directions. The first match fills in
	 * the dialog, picks a script by tick%12, and switches to state 18.
	 */
	void checkPatientNearby(){
		nearPatient=false;
		for(int i=0;i<game.map.markerCount;i++){
			for(int j=0;j<4;j++){
				byte[][] dir={
						{-1,0},{1,0},{0,1},{0,-1}           // x减x加y加y减
				};
				if(game.map.markers[i][0]+dir[j][0]==heroCol&&game.map.markers[i][1]+dir[j][1]==(heroRow)){
					game.dialog.patientCol=game.map.markers[i][0];
					game.dialog.patientRow=game.map.markers[i][1];
					game.dialog.selectedIndex=i;
					byte talker=(byte)Math.abs((tick)%12);
					game.dialog.loadScript(2,talker);
					nearPatient=true;
					game.pendingSound="tell_r";
					game.state=18;
					return;
				}
			}
		}
	}

	// Draw a single guard.
	void drawGuard(Graphics g,Monster guard) {
		// Skip defeated guards.
		if(guard.defeated)
			return;

		// Defeated guards return before this, so they are neither updated nor drawn.
		guard.updateState();
		guard.chooseDirection();
		if (game.difficulty<12) {

			if (guard.canAttack()) {
				// Play attack sound once when entering the attack animation
				if(guard.attackCooldown++==0)game.pendingSound = "attack";
				drawGuardAttack(g,guard);
			}
			/*攻击型*/
		}else {
			//若已搜集足,则绝不招惹。
			if(game.keyFound&&(game.rescuedCount==game.map.markerCount)) return;
			guard.checkChase();
			/*投小炸弹型*/
			if(guard.chaseTimer>0)
				drawGuardThrow(g,guard);
		}

			// An even moveCount draws the guard on its tile; an odd one draws it half a tile
			// toward its direction unless state is 1, which stays in place.
			if(guard.moveCount%2==0){
				game.drawClippedImage(g,guard.tileX*16,guard.tileY*16-14,guard.sprite,guard.frames[guard.direction][guard.substate][0], guard.frameHeight*guard.direction,guard.frames[guard.direction][guard.substate][1], guard.frameHeight, 0);
			}else{
				byte[][] dirOffsets={
						{0,1},{0,-1},{-1,0},{1,0}
				};
				if(guard.state==1) {
					dirOffsets[guard.direction][0] = 0;
					dirOffsets[guard.direction][1] = 0;

				}
				game.drawClippedImage(g,guard.tileX*16 + dirOffsets[guard.direction][0]*8,
						guard.tileY*16-14 + dirOffsets[guard.direction][1]*8,guard.sprite,guard.frames[guard.direction][guard.substate][0], guard.frameHeight*guard.direction,guard.frames[guard.direction][guard.substate][1], guard.frameHeight, 0);

			}


	}

	// Draw an attack effect projecting from a specific guard.
	void drawGuardAttack(Graphics g,Monster guard) {
		// Freezes the hero (moveHero returns in state 3) and the guard. Kinds 1 and 2 also draw
		// frame 4 on the tile the guard faces.
		heroState=3;/*停*/
		guard.state=3;/*停*/
		guard.substate=3;
		guard.direction=guard.facing;
		if(guard.kind==1||guard.kind==2){
			byte[][] dirOffsets={
					{0,1},{0,-1},{-1,0},{1,0}
			};
			game.drawClippedImage(g,(guard.tileX+dirOffsets[guard.direction][0])*16,(guard.tileY+dirOffsets[guard.direction][1])*16-14,guard.sprite,guard.frames[guard.direction][4][0], guard.frameHeight*guard.direction,guard.frames[guard.direction][4][1], guard.frameHeight, 0);
		}


	}

	// Draw the fire thrown by a guard over three steps; hitting the hero sets playerHit.
	void drawGuardThrow(Graphics g,Monster guard) {
		// chaseTimer 1 draws fire on the guard's tile, 2 one tile ahead and checks a hit there, 3
		// two tiles ahead and checks both tiles. Each path ends with chaseTimer at 0 or a hit.
		if(heroState!=3&&guard.active){
			byte[][] frameCoords={    //bomb1
					{0,22},{22,22},{44,24}
			};
			int bomb2Height=26;
			if(guard.chaseTimer==1){
				game.drawClippedImage(g,guard.tileX*16 ,guard.tileY*16-14,guard.fireSprite,frameCoords[2][0], 0,frameCoords[2][1],bomb2Height, 0);
				guard.chaseTimer++;
			}else if(guard.chaseTimer==2){
				byte[][] dirOffsets={
						{0,1},{0,-1},{-1,0},{1,0}
				};
				game.drawClippedImage(g,(guard.tileX+dirOffsets[guard.direction][0])*16,(guard.tileY+dirOffsets[guard.direction][1])*16-14,guard.fireSprite,frameCoords[1][0], 0,frameCoords[1][1],bomb2Height, 0);

				if(heroCol==(guard.tileX+dirOffsets[guard.direction][0])&&heroRow==(guard.tileY+dirOffsets[guard.direction][1])){
					heroState=3;
					guard.chaseTimer=0;
					playerHit=true;
					return;
				}
				guard.chaseTimer++;
			}else if(guard.chaseTimer==3){
				byte[][] dirOffsets={
						{0,1},{0,-1},{-1,0},{1,0}
				};
				game.drawClippedImage(g,(guard.tileX+dirOffsets[guard.direction][0]*2)*16,(guard.tileY+dirOffsets[guard.direction][1]*2)*16-14,guard.fireSprite,(frameCoords[0][0]*2), 0,frameCoords[0][1]*2,bomb2Height, 0);
				if((heroCol==(guard.tileX+dirOffsets[guard.direction][0])&&heroRow==(guard.tileY+dirOffsets[guard.direction][1]))||
						heroCol==(guard.tileX+dirOffsets[guard.direction][0]*2)&&heroRow==(guard.tileY+dirOffsets[guard.direction][1]*2)){
					heroState=3;
					guard.chaseTimer=0;
					playerHit=true;
					return;
				}
				guard.chaseTimer=0;
			}
		}
	}
	Vector gasClouds=new Vector();
	Image gasImage;
	byte bombs=0;
	void initBombs(byte amount){
		bombs=amount;
		gasImage=game.loadImage("bomb");
	}
	void addBomb(){
		bombs++;
	}
	/**
	 * canPlaceGas and placeGas add column [0] of a row to the hero's row and column [1] to the
	 * hero's column.
	 */
	private byte[][] dir={
			{-1,0},{1,0},{0,1},{0,-1}
	};

	int scratch=0;
	/**
	 * Refuses gas on an entrance tile, with no bombs left, when the target cell value is above 6,
	 * or when a cloud already sits on the target.
	 */
	private boolean canPlaceGas(){
		if(heroState==5) return false;//在入口
		if(bombs<1) return false;
		if(game.map.grid[heroRow+dir[facing][0]][4*(heroCol+dir[facing][1])]>6){
			return false;
		}else {
			if(gasClouds.isEmpty()) return true;
			Enumeration clouds=gasClouds.elements();
			while(clouds.hasMoreElements()){
				Position pos=(Position)(clouds.nextElement());
				if(pos.x==heroCol+dir[facing][1]&&pos.y==heroRow+dir[facing][0])
					return false;
			}
			return true;
		}
	}
	void placeGas(){
		if(canPlaceGas()){
			Position gasCloud=new Position(heroCol+dir[facing][1],
					heroRow+dir[facing][0]);
			gasClouds.addElement(gasCloud);
			bombs--;
			game.pendingSound="gas";
		}
	}

	/**
	 * Each cloud's timer drops by one per frame. From 12 up it blinks on timer parity; from 11 to
	 * 0 it plays four frames picked by 3-timer/3, for example timer 11 gives frame 0 and timer 0
	 * gives frame 3.
	 */
	void drawGasClouds(Graphics g) {
		int size=gasClouds.size();

		for(int i=0;i<size;i++) {
			final byte MAX_DURATION=12;
			Position gasCloud = (Position)(gasClouds.elementAt(i));
			gasCloud.timer--;
			applyGas(gasCloud);

			if(gasCloud.timer>=MAX_DURATION){/*初期闪烁*/

				game.drawClippedImage(g,gasCloud.x*game.map.tileWidth+1,
						(gasCloud.y*game.map.tileHeight-4),gasImage, (gasCloud.timer&0x01)*14,0,14, 24, 0);

			}
			else if(gasCloud.timer>=0){/*终期爆开*/
				byte[][] AniCoords={/*动画帧坐标*/
						{28,21},{49,24},{73,23},{96,23}
				};

				game.drawClippedImage(g,gasCloud.x*game.map.tileWidth-3,(gasCloud.y*game.map.tileHeight-6)
						,gasImage,AniCoords[3-(gasCloud.timer/3)][0], 0,AniCoords[3-(gasCloud.timer/3)][1], 24, 0);
			}
			else if(gasCloud.timer <0) {
				// Removing shrinks the vector, so the return ends this frame's loop and the rest
				// of the clouds wait until the next frame.
				gasClouds.removeElement(gasCloud);
				return;
			}
		}
	}

	/**
	 * A guard inside the cloud stops moving and clamps the timer to 11, which skips the blink
	 * stage. At 0 it takes one hit and the cloud's x becomes -5, so it cannot hit again.
	 */
	void applyGas(Position p){//对有毒气体中的怪产生作用。
		for(int i=0;i<game.map.itemCount;i++){/*卧在气中*/
			if(guards[i].defeated) continue;
			if(guards[i].tileX==p.x&&guards[i].tileY==p.y){
				guards[i].active=false;
				p.timer=(p.timer>11)?  11:p.timer;
				if(p.timer==0){/*药尽。*/
					damageGuard(i, guards[i].kind);
					p.x=-5;
				}
			} else if(p==gasClouds.firstElement()) {
				// Only the first cloud frees the guards outside it, so a guard in any cloud stays held.
				guards[i].active=true;
			}
		}
	}

	/** 伤害:各类怪需要的命中次数不同 */
	void damageGuard (int i, byte type) {
		byte[] DAMAGE_NEEDED={7,2,3,1};
		guards[i].hitCount++;
		// Hits needed by kind are 7, 2, 3 and 1, so kind must be 0 to 3. From level 12 on, a kill
		// sets keyFound.
		if(guards[i].hitCount >= DAMAGE_NEEDED[type]){
			guards[i].defeated=true;
			guardsAlive--;
			if(game.difficulty>=12) game.keyFound=true;
		}
	}
	/**
	 * Static fields, so their values are shared by every LevelScreen; reset clears playerHit but
	 * not guardsAlive.
	 */
	static int guardsAlive=0;
	static boolean playerHit=false;

}
