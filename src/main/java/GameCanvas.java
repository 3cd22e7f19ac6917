/*
 * Runs the game's screens as a state machine held in the byte field state. paint draws whatever
 * screen state names, and keyPressed moves between states and edits shared fields such as the menu
 * indices, difficulty and rescuedCount. Several draw helpers also advance state when their frame
 * counter runs out. The play, minimap and dialogue screens compose a level buffer from LevelMap,
 * DialogueView and LevelScreen before drawing the HUD or dialogue over it. Images load by name
 * from /img when needed and are nulled with a garbage collection on leaving a screen, sounds wait
 * in pendingSound until playPendingSound is called, and the sound flag and reached difficulty
 * persist in a record store.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends FullCanvas implements UiConstants {
  int screenWidth;
  int screenHeight;

  /**
   * Current screen, read by paint and keyPressed: -1 logo splash, 0 opening, 1 main menu, 2 pause
   * menu, 3 play, 4 help list, 5 instructions, 6 settings, 10 about, 12 intro, 13 loading, 14 and
   * 18 dialogue, 15 play with minimap, 20 ending text, 21 game over, 22 result.
   */
  byte state;
  boolean needRepaint;
  boolean exitRequested;
  /**
   * Also serves as the reached level: startGame passes it to the script and level loaders,
   * saveSettings stores it as record 2, and drawResult scores (difficulty - 1) * 30 from it.
   */
  byte difficulty;

  LevelMap map;
  LevelScreen world;
  DialogueView dialog;

  String[] storyLines = {"杰克是一位喜爱惊险刺",
                         "激的专业探险家，他带",
                         "着最先进的设备前往罗",
                         "马尼亚一个巨大的丛林",
                         "进行探险，但令他万万", 
                         "没有想到的是：丛林内",
                         "隐藏的不仅仅是一个全",
                         "新的生态体系还发现了",
                         "一个破旧的古堡。这场",
                         "看似刺激的冒险变成了",
                         "一场无休止的噩梦。"};

  /**
   * showNotify sets this in states 3 and 15 and clears it in every other state; while set, paint
   * adds the pause banner, and in state 15 key -7 clears it.
   */
  boolean paused = false;
  byte idleTicks = 0;
  Image logoImage;
  Image openingImage;
  Image keyIconImage;

  /**
   * Frame count shared by the splash, intro, loading and ending screens; each of them resets it to
   * 0 when leaving, so the next screen starts its timing from zero.
   */
  int frameCounter = 0;

  byte menuIndex = 0;
  Image mainMenuBg;
  Image menuItemImage;
  Image menuCursor;

  byte soundOn = 1;
  Image subBgTop;
  Image subBgLeft;
  Image subBgEdge;
  Image soundIcon;
  Image soundOnIcon;
  Image soundOffIcon;
  Image arrowLeftImage;
  Image arrowRightImage;

  Image endingImage;
  byte endingLineCount = 0;
  Image gameOverImage;
  int rescuedCount = 0;
  Image numberImage;

  byte helpPage = 0;
  Image[] helpImages;
  Image[] helpFocusImages;
  Image aboutImage;
  Image aboutImage2;
  byte helpSubPage = 0;

  byte pauseIndex = 0;
  boolean fromPause = false;
  Image pauseBg;
  Image introImage;
  Image loadingBg;
  Image loadingBar;

  boolean newGame = true;
  boolean keyFound = false;

  /**
   * Name of a MIDI clip queued during painting or key handling; it stays queued until
   * playPendingSound plays and clears it.
   */
  String pendingSound = "";
  Player midiPlayer;
  String saveStoreName = "fearGame";
  RecordStore saveStore = null;


  /**
   * Starts on the logo splash (state -1) at a fixed 240x320 and builds the three helpers around
   * this canvas; loadSettings may then overwrite soundOn and difficulty with saved values.
   */
  public GameCanvas()
  {
    screenWidth = 240;
    screenHeight = 320;
    difficulty = 1;
    needRepaint = true;
    exitRequested = false;
    state = -1;
    dialog = new DialogueView(this);
    map = new LevelMap(this);
    world = new LevelScreen(this);
    logoImage = loadImage("logo1");
    loadSettings();
    System.gc();
  }

  /**
   * Called from drawLoading for a new game. It loads the script and level for the current
   * difficulty, then resets the world and sets up guards and targets in this order, and finally
   * clears the key flag and the rescue count.
   */
  void startGame() {
    dialog.loadScript(1, difficulty);
    map.loadLevel(difficulty);
    world.reset();
    world.createGuards();
    world.resetGuards();
    world.placeTargets();
    keyFound = false;
    rescuedCount = 0;
  }

  /**
   * Coming back to the canvas during play (states 3 or 15) sets paused and clears needRepaint, so
   * the game waits for a key; any other state clears paused.
   */
  protected void showNotify() {
    switch(state) {
      default:
        if (state != -1 || state != 0) {
          paused = false;
          break;
        }
      case 15:
      case 3:
        paused = true;
        needRepaint = false;
        break;
    }
  }

  /**
   * Stops MIDI playback while hidden; showNotify does not restart it.
   */
  protected void hideNotify() {
    stopSound();
  }

  /**
   * Dispatches a key by the current screen. Most branches only change state, indices and flags,
   * and leave the drawing and most image loading to the next paint.
   */
  public void keyPressed(int keyCode)
  {
    switch (state) {
      // Any key leaves the opening screen and drops its images. The menu then preselects item 1
      // (load) when difficulty is above 1, and item 0 otherwise.
      case 0:
        frameCounter = 0;
        openingImage = null;
        keyIconImage = null;
        System.gc();
        state = 1;
        menuIndex = (byte)(difficulty == 1 ? 0 : 1);
        break;
      case 1:
        switch (keyCode) {
          case -6:
          case -5:
            // Items above 1 (help, option, exit) load the sub-screen frame images, while items 0
            // and 1 drop them; the main-menu images are dropped in both cases.
            if (menuIndex > 1) {
              loadSubScreen(menuIndex);
            } else {
              unloadImages((byte)0);
            }
            unloadImages((byte)-1);
            switch (menuIndex) {
              case 0:
                difficulty = 1;
                state = 12;
                break;
              case 2:
                state = 4;
                break;
              case 3:
                state = 6;
                break;
              // Load rereads the saved difficulty and falls back to 1 when it is above 12.
              // Difficulty 1 goes through the intro (12); any other difficulty goes straight to
              // loading (13).
              case 1:
                loadSettings();
                if (difficulty > 12) {
                  difficulty = 1;
                }
                state = (byte)(difficulty == 1 ? 12 : 13);
                break;
              case 4:
                exitRequested = true;
             }
             break;
          case -2:
            // -2 steps forward and -1 back through the five items, wrapping from 4 to 0 and from 0
            // to 4.
            menuIndex++;
            if (menuIndex > 4) {
              menuIndex = 0;
            }
            break;
          case -1:
            menuIndex--;
            if (menuIndex < 0) {
              menuIndex = 4;
            }
        }
        break;
      case 2:
        switch (keyCode) {
          case -6:
          case -5:
            // Choice 0 resumes play. Choices 1 (settings) and 2 (help) set fromPause so that their
            // back keys return here. Choice 3 goes to the main menu, marks the next load as a new
            // game and resets lives to 2.
            switch (pauseIndex) {
              case 0:
                pauseBg = null;
                unloadImages((byte)0);
                fromPause = false;
                state = 3;
                break;
              case 1:
                loadSubScreen((byte)3);
                fromPause = true;
                state = 6;
                break;
              case 2:
                loadSubScreen((byte)2);
                fromPause = true;
                state = 4;
                break;
              case 3:
                pauseBg = null;
                unloadImages((byte)0);
                fromPause = false;
                newGame = true;
                state = 1;
                world.lives = 2;
                menuIndex = (byte)(difficulty == 1 ? 0 : 1);      
             }
             break;
          case -2:
            pauseIndex++;
            if (pauseIndex > 3) {
              pauseIndex = 0;
            }
            break;
          case -1:
            pauseIndex--;
            if (pauseIndex < 0) {
              pauseIndex = 3;
            }
        }
        break;
      case 3:
        world.keyPressed(keyCode);
        break;
      case 14:
      case 18:
        // Keys -6 and KEY_NUM1 advance only after the current line has finished. Reaching
        // scriptCount closes the dialogue; otherwise the next entry's portrait loads by the name
        // held in column 0.
        if (dialog.textFinished && (keyCode == -6 || keyCode == KEY_NUM1)) {
          dialog.scriptIndex += 1;
          dialog.textFinished = false;
          if (dialog.scriptCount > 0 && dialog.scriptIndex >= dialog.scriptCount) {
            dialog.scriptIndex = 0;
            // In state 18, closing the dialogue clears entry 2 of column patientCol's four-entry group
            // in the grid row. It also moves the marker to (-10, -10) and counts one more rescue.
            if (state == 18) {
              map.grid[dialog.patientRow][dialog.patientCol*4+2] = 0;
              map.markers[dialog.selectedIndex][0] = -10;
              map.markers[dialog.selectedIndex][1] = -10;
              rescuedCount += 1;
            }
            // Closing returns to play (state 3), releases the dialogue resources and portrait, and
            // stops any music.
            world.nearPatient = false;
            dialog.releaseResources();
            dialog.portrait = null;
            state = 3;
            stopSound();
          } else {
            dialog.portrait = null;
            dialog.portrait = loadImage(dialog.script[dialog.scriptIndex][0]);
          }
        }
        // -7 or KEY_NUM3 skips the rest of the script with the same effects as finishing it,
        // including the rescue bookkeeping in state 18.
        if (keyCode == -7 || keyCode == KEY_NUM3) {
          dialog.scriptIndex = 0;
          if (state == 18) {
            map.grid[dialog.patientRow][dialog.patientCol*4+2] = 0;
            map.markers[dialog.selectedIndex][0] = -10;
            map.markers[dialog.selectedIndex][1] = -10;
            rescuedCount += 1;
          }
          world.nearPatient = false;
          dialog.releaseResources();
          dialog.portrait = null;
          state = 3;
          stopSound();
        }
        break;
      case 6:
        switch (keyCode) {
          case -6:
          case -5:
          case -8:
          case -7:
            // Any of -6, -5, -8 or -7 leaves settings for the pause menu or the main menu,
            // depending on fromPause, and drops the settings icons.
            state = (byte)(fromPause ? 2 : 1);
            soundIcon = null;
            soundOnIcon = null;
            soundOffIcon = null;
            arrowLeftImage = null;
            arrowRightImage = null;
            System.gc();
            break;
          case -4:
          case -3:
            // -3 and -4 toggle sound. saveSettings runs while state is still 6, so it rewrites
            // only record 1. Switching sound on queues the "counter" clip.
            soundOn = soundOn == 0 ? (byte)1 : (byte)0;
            saveSettings();
            if (soundOn == 1) {
               pendingSound = "counter";
            } else {
               stopSound();
            }      
        }
        break;
      case 4:
        switch (keyCode) {
          case -5:
          case -6:
            // Pages 0 to 2 open their instruction text (state 5); page 3 opens the about screen
            // (state 10).
            state = (byte)(helpPage < 3 ? 5 : 10);
            break;
          case -1:
            helpPage--;
            if (helpPage < 0) {
              helpPage = 3;
            }
            break;
          case -2:
            helpPage++;
            if (helpPage > 3) {
              helpPage = 0;
            }
            break;
          case -7:
          case -8:
            state = (byte)(fromPause ? 2 : 1);
        }
        break;
      case 5:
        if (keyCode == -5 || keyCode == -6)
          switch (helpPage) {
            case 1:
            case 2:
              helpSubPage++;
              if (helpSubPage == 2) {
                helpSubPage = 0;
                state = 4;
              }
              break;
            case 0:
            case 3:
              state = 4;
              break;
          } else if (keyCode == -7 || keyCode == -8) {
            helpSubPage = 0;
            state = 4;
          }
        break;
      case 10:
        if (keyCode == -5) {
          state = 4;
        }
        break;
      case 12:
        // The '#' key skips the intro.
        if (keyCode == KEY_HASH) {
          frameCounter = 0;
          introImage = null;
          System.gc();
          state = 13;
        }
        break;
      case 15:
        // While the pause banner shows, -7 resumes and repaints. Any other key, or any key once
        // unpaused, returns from the minimap to play.
        if (paused && keyCode == -7) {
           paused = false;
           needRepaint = true;
           repaint();
        } else {
           state = 3;
        }
        break;
      case 20:
        // stageActive, which also chose the ending text, picks the second ending picture here. The
        // game-over overlay loads once, and both pictures then show in state 21.
        endingImage = null;
        endingLineCount = 0;
        System.gc();
        if (endingImage == null) {
          if (world.stageActive) {
            endingImage = loadImage("b-ending2");
          } else {
            endingImage = loadImage("h-ending2");
          }
        }
        if (gameOverImage == null) {
          gameOverImage = loadImage("game-over");
        }
        state = 21;
        break;
      case 21:
        // Game over gives way to the result screen, which needs the digit-strip image for
        // drawNumber.
        endingImage = null;
        gameOverImage = null;
        System.gc();
        endingLineCount = 0;
        state = 22;
        numberImage = loadImage("number");
        break;
      case 22:
        // The result screen returns to the main menu with the same preselection rule used after
        // the opening.
        menuIndex = (byte)(difficulty == 1 ? 0 : 1);
        endingImage = null;
        numberImage = null;
        System.gc();
        frameCounter = 0;
        state = 1;
        break;
    }
  }

  /**
   * Only play (state 3) reacts to key releases; they are passed to the world.
   */
  public void keyReleased(int keyCode)
  {
    switch (state) {
      case 3:
        world.keyReleased(keyCode);
    }
  }

  /**
   * Draws the screen for the current state. The helpers it calls also change counters and
   * sometimes state, so each paint advances time as well as drawing.
   */
  public void paint(Graphics graphics)
  {
    switch (state) {
      case -1:
        drawSplash(graphics,(byte)-1);
        break;
      case 0:
        drawSplash(graphics,(byte)0);
        break;
      case 1:
        drawMainMenu(graphics);
        break;
      case 3:
      case 15:
        // In the minimap state each paint counts world.stateTimer down, stopping at 1.
        if (state == 15 && world.stateTimer > 1) {
          world.stateTimer -= 1;
        }
        graphics.setColor(COLOR_BLACK);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        // The level is drawn under a translation of 16 pixels per scroll unit; later the
        // translation is undone so the HUD and minimap draw in screen coordinates.
        graphics.translate(-world.scrollX * 16, -world.scrollY * 16);
        if (map.mapImage != null) {
          // Layers go into the map image in this order: tiles, patients (false), world sprites,
          // patients (true), then items, so each later layer covers the earlier ones.
          Graphics gBuffer = map.mapImage.getGraphics();
          map.drawTiles(gBuffer);
          dialog.drawPatients(gBuffer, false);
          world.paintPlaying(gBuffer);
          dialog.drawPatients(gBuffer, true);
          map.drawItems(gBuffer);
          graphics.drawImage(map.mapImage, map.offsetX, map.offsetY, 0);
        }
        // Captures the translation and cancels it for screen-space drawing, then restores it at
        // the end of this case.
        int scrollOffX = graphics.getTranslateX();
        int scrollOffY = graphics.getTranslateY();
        graphics.translate(-scrollOffX, -scrollOffY);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        world.paint(graphics);
        if (state == 15) {
          map.drawMinimap(graphics);
        }
        graphics.translate(scrollOffX, scrollOffY);
        break;
      case 18:
        graphics.setColor(COLOR_BLACK);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.translate(-world.scrollX * 16, -world.scrollY * 16);
        if (map.mapImage != null) {
          Graphics gBuffer = map.mapImage.getGraphics();
          map.drawTiles(gBuffer);
          dialog.drawPatients(gBuffer, false);
          world.paintPlaying(gBuffer);
          dialog.drawPatients(gBuffer, true);
          map.drawItems(gBuffer);
          graphics.drawImage(map.mapImage, map.offsetX, map.offsetY, 0);
        }
        // Cancels the scroll translation so the dialogue box draws in screen coordinates over the
        // level.
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
        dialog.drawDialog(graphics);
        break;
      case 2:
        drawPauseMenu(graphics);
        break;
      case 4:
        drawHelp(graphics);
        break;
      case 5:
        drawInstructions(graphics);
        break;
      case 6:
        drawSettings(graphics);
        break;
      case 10:
        drawAbout(graphics);
        break;
      case 12:
        drawIntro(graphics);
        break;
      case 13:
        drawLoading(graphics);
        break;
      case 14:
        // Story dialogue shows only tiles and items, with no scroll translation, behind the
        // dialogue box.
        graphics.setColor(COLOR_BLACK);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        if (map.mapImage != null) {
          Graphics gBuffer = map.mapImage.getGraphics();
          map.drawTiles(gBuffer);
          map.drawItems(gBuffer);
          graphics.drawImage(map.mapImage, map.offsetX, map.offsetY, 0);
        }
        dialog.drawDialog(graphics);
        break;
      case 20:
        drawEnding(graphics);
        break;
      case 21:
        drawGameOver(graphics);
        break;
      case 22:
        drawResult(graphics);
        break;
    }
    // The pause banner is drawn last in screen coordinates. Each string is drawn twice, one pixel
    // apart, in two colours to give a shadow.
    if (paused) {
      int scrollOffX = graphics.getTranslateX();
      int scrollOffY = graphics.getTranslateY();
      graphics.translate(-scrollOffX, -scrollOffY);
      graphics.setClip(0, 0, screenWidth, screenHeight);
      graphics.setColor(13430527);
      graphics.fillRect(screenWidth / 2 - 30, screenHeight - 68, 65, 22);
      graphics.setColor(COLOR_WHITE);
      graphics.drawString("-暂 停-", screenWidth / 2 - 19, screenHeight - 65, 0);
      graphics.drawString("继续", screenWidth - 3, screenHeight - 3, Graphics.RIGHT | Graphics.BOTTOM);
      graphics.setColor(COLOR_BLACK);
      graphics.drawString("-暂 停-", screenWidth / 2 - 18, screenHeight - 64, 0);
      graphics.drawString("继续", screenWidth - 2, screenHeight - 2, Graphics.RIGHT | Graphics.BOTTOM);  
      graphics.translate(scrollOffX, scrollOffY);
    }
  }

void fillBackground(Graphics graphics, int color)
{
  graphics.setColor(color);
  graphics.fillRect(0, 0, screenWidth, screenHeight);
}

// Draws a sub-rectangle of the image; a non-zero alignBottom shifts it up by its height.
public void drawClippedImage(Graphics graphics, int x, int y, Image image, int srcX, int srcY, int width, int height, int alignBottom)
{
  // The whole image is shifted by the source offset and clipped to the target box, so only that
  // region shows. Example: srcX 18 and width 9 expose pixels 18 to 26. The clip is then reset to
  // the full screen, which replaces any clip the caller had set.
  int offset = alignBottom == 0 ? 0 : height;
  graphics.setClip(x, y - offset, width, height);
  graphics.drawImage(image, x - srcX, y - srcY - offset, Graphics.LEFT | Graphics.TOP);
  graphics.setClip(0, 0, screenWidth, screenHeight);
}

Image loadImage(String name)
{
  try
  {
    // Any exception, such as a missing resource, yields null, so callers that need the image test
    // for null.
    return Image.createImage("/img/" + name + ".png");
  }
  catch (Exception ex)
  {
  }
  return null;
}

  /**
   * Every index loads the three frame images; index 3 adds the settings icons and index 2 the help
   * and about images. helpFocusImages fills only slots 3 to 5, which are the ones drawHelp reads.
   */
  void loadSubScreen(byte index) {
    subBgTop = loadImage("sub-bg4");
    subBgLeft = loadImage("sub-bg6");
    subBgEdge = loadImage("sub-bg8");
    switch (index) {
      case 3:
        loadSoundImages();
        break;
      case 2:
        loadAboutImages();
        helpImages = new Image[8];
        helpFocusImages = new Image[6];
        for (int i = 1; i <= 8; i++) {
          helpImages[i - 1] = loadImage("sub-help" + i);
        }
        helpFocusImages[5] = loadImage("gqme-help-focus");
        helpFocusImages[4] = loadImage("key-focus");
        helpFocusImages[3] = loadImage("story-focus");
    }
  }

  /**
   * Code 0 drops the sub-screen, help and about images, and -1 drops the main-menu images; both
   * then request a garbage collection.
   */
  void unloadImages(byte code) {
    switch (code) {
      case 0:
        subBgTop = null;
        subBgLeft = null;
        subBgEdge = null;
        helpImages = null;
        helpFocusImages = null;
        aboutImage = null;
        aboutImage2 = null;
        break;
      case -1:
        menuItemImage = null;
        mainMenuBg = null;
        menuCursor = null;
    }
    System.gc();
  }

  /**
   * Phase -1 shows the logo for 25 frames, switching to the second logo at frame 10, then moves to
   * state 0 and loads the opening images. Phase 0 queues the opening tune on its first frame and
   * hides the key icon whenever the incremented counter is a multiple of 3.
   */
  void drawSplash(Graphics graphics, byte phase) {
    fillBackground(graphics, COLOR_WHITE);
    switch (phase) {
      case -1:
        if (frameCounter == 10) {
          logoImage = loadImage("logo2");
        }
        if (logoImage != null) {
          graphics.drawImage(logoImage, screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
        }
        frameCounter += 1;
        if (frameCounter >= 25) {
          state = 0;
          logoImage = null;
          frameCounter = 0;
          openingImage = loadImage("opening1");
          keyIconImage = loadImage("keyIcon");
          System.gc();
        }
        break;
      case 0:
        graphics.drawImage(openingImage, screenWidth / 2, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
        if (frameCounter++ == 0) {
          pendingSound = "happy";
        }
        if (frameCounter % 3 != 0) {
          graphics.drawImage(keyIconImage, screenWidth / 2, screenHeight - 50, Graphics.VCENTER | Graphics.HCENTER);
        }
        break;
    }
  }

  /**
   * The background and cursor load once, but the highlighted item image is reloaded from menuNames
   * on every paint. Rows are 41 pixels apart; for example, index 2 draws the item at y 165 and the
   * cursor at y 172.
   */
  void drawMainMenu(Graphics graphics) {
    if (mainMenuBg == null) {
      mainMenuBg = loadImage("main-menu");
    }
    if (menuCursor == null) {
      menuCursor = loadImage("sub-help7");
    }
    String[] menuNames = {"start", "load", "help", "option", "exit"};
    graphics.drawImage(mainMenuBg, 0, 0, 0);
    menuItemImage = loadImage(menuNames[menuIndex]);
    if (mainMenuBg != null) {
      graphics.drawImage(menuItemImage, 85, 83 + 41 * menuIndex, 0);
    }
    if (menuCursor != null) {
      graphics.drawImage(menuCursor, 60, 90 + 41 * menuIndex, 0);
    }
  }

/**
 * Shared frame for the help, settings and about screens. With confirmBack it draws text labels in
 * the two bottom corners; without it, it draws the top image centred 17 pixels above the bottom.
 */
void drawSubFrame(Graphics graphics, boolean confirmBack)
{
  fillBackground(graphics, 6527644);
  graphics.drawImage(subBgEdge, 0, 0, 0);
  graphics.drawImage(subBgLeft, 10, 10, 0);
  graphics.drawImage(subBgEdge, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
  if (confirmBack) {
    graphics.setColor(COLOR_WHITE);
    graphics.drawString("确定", 2, screenHeight - 10, Graphics.LEFT | Graphics.BOTTOM);
    graphics.drawString("返回", screenWidth - 2, screenHeight - 10, Graphics.RIGHT | Graphics.BOTTOM);
  } else {
    graphics.drawImage(subBgTop, screenWidth / 2, screenHeight - 17, Graphics.VCENTER | Graphics.HCENTER);
  }
}

  void loadSoundImages() {
    soundIcon = loadImage("sound");
    soundOnIcon = loadImage("sound1");
    soundOffIcon = loadImage("sound2");
    arrowLeftImage = loadImage("arrowL");
    arrowRightImage = loadImage("arrowR");
  }

/**
 * Shows the on or off icon for soundOn between the two arrows. The icons come from loadSoundImages
 * through loadSubScreen(3).
 */
void drawSettings(Graphics graphics)
{
  drawSubFrame(graphics, false);
  graphics.setColor(COLOR_WHITE);
  graphics.drawString("设置", screenWidth / 2, 6, Graphics.TOP | Graphics.HCENTER);
  graphics.drawImage(soundIcon, 50, 130, 0);
  graphics.drawImage(soundOn == 1 ? soundOnIcon : soundOffIcon, 150, 146, 0);
  graphics.drawImage(arrowLeftImage, 130, 150, 0);
  graphics.drawImage(arrowRightImage, 185, 150, 0);
}

/**
 * stageActive selects the six-line or seven-line text, its colour and the first ending picture;
 * keyPressed in state 20 uses the same flag for the second picture.
 */
void drawEnding(Graphics graphics)
{
  String[] lines;
  if (world.stageActive) {
    lines = new String[6];
    lines[0] = "杰克毕竟是个凡人，他";
    lines[1] = "最终还是没有战胜这群";
    lines[2] = "魔鬼。魔鬼抓住杰克后";
    lines[3] = "，对他进行了初拥。杰";
    lines[4] = "克慢慢的失去了理性，";
    lines[5] = "开始迷失了自我。";
    graphics.setColor(COLOR_WHITE);
    if (endingImage == null) {
      endingImage = loadImage("b-ending1");
    }
  }
  else
  {
    lines = new String[7];
    lines[0] = "最终，杰克消灭了它。";
    lines[1] = "就在这时一群军人进入";
    lines[2] = "了城堡，将其余的实验";
    lines[3] = "品消灭了，杰克本以为";
    lines[4] = "事情已经过去，但这些";
    lines[5] = "不知身份的军人却逮捕";
    lines[6] = "了杰克。";
    graphics.setColor(114, 255, 58);
    if (endingImage == null) {
      endingImage = loadImage("h-ending1");
    }
  }
  if (endingImage != null) {
    graphics.drawImage(endingImage, screenWidth / 2, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
  }
  // Reveal one more line every fourth frame
  frameCounter = ++frameCounter > 3 ? 0 : frameCounter;
  if (frameCounter == 0)
  {
    // The count stops at lines.length, so once every line is revealed they all stay on screen
    // until a key moves on.
    endingLineCount = (byte)(++endingLineCount >= lines.length ? lines.length : endingLineCount);
  }
  for (int i = 0; i < endingLineCount; i++) {
    graphics.drawString(lines[i], screenWidth >> 1, 50 + i * 20, Graphics.TOP | Graphics.HCENTER);
  }
}

  /**
   * Draws the game-over overlay centred on top of the ending picture that keyPressed loaded in
   * state 20.
   */
  void drawGameOver(Graphics graphics) {
    graphics.drawImage(endingImage, screenWidth / 2, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
    graphics.drawImage(gameOverImage, screenWidth / 2, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
  }

/**
 * Each row pairs a count at x 92 with its points at x 185, with rows 50 pixels apart and the
 * fourth row 4 pixels lower. The background reloads on every paint, and lives are reset to 2 for
 * the next game.
 */
void drawResult(Graphics graphics)
{
  endingImage = loadImage("result-c");
  if (endingImage != null) {
    graphics.drawImage(endingImage, screenWidth / 2, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
  }
  int rowGap = 50;
  int topY = 71;
  byte charW = 9;
  byte charH = 10;
  drawNumber(graphics, numberImage, difficulty - 1, charW, charH, 92, topY);
  drawNumber(graphics, numberImage, (difficulty - 1) * 30, charW, charH, 185, topY);
  drawNumber(graphics, numberImage, world.bombs, charW, charH, 92, topY + rowGap);
  drawNumber(graphics, numberImage, world.bombs * 5, charW, charH, 185, topY + rowGap);
  drawNumber(graphics, numberImage, rescuedCount, charW, charH, 92, topY + 2 * rowGap);
  drawNumber(graphics, numberImage, rescuedCount * 10, charW, charH, 185, topY + 2 * rowGap);
  drawNumber(graphics, numberImage, difficulty - 1 >= 12 ? 1 : 0, charW, charH, 92, topY + 3 * rowGap + 4);
  drawNumber(graphics, numberImage, difficulty - 1 >= 12 ? 100 : 0, charW, charH, 185, topY + 3 * rowGap + 4);
  // Example: difficulty 5, 3 bombs and 2 rescues give 4*30 + 3*5 + 2*10 + 0 = 155. The 100 bonus
  // applies only once difficulty - 1 reaches 12.
  int total = (difficulty - 1) * 30 + world.bombs * 5 + rescuedCount * 10 + (difficulty - 1 >= 12 ? 100 : 0);
  drawNumber(graphics, numberImage, total, charW, charH, 185, 293);
  world.lives = 2;
}

  // Draws the value right-aligned at x using the digit strip image.
  public void drawNumber(Graphics graphics, Image image, int value, byte charW, byte charH, int x, int y) {
    String numStr = Integer.toString(value);
    int digits = numStr.length();
    for (int j = 0; j < digits; j++) {
      // Digits are read from the right: j = 0 is the last character and sits at x, and each next
      // digit sits charW + 1 pixels further left. Example: 155 with charW 9 draws 5 at x, 5 at x -
      // 10 and 1 at x - 20, each cut at srcX = digit * 9.
      int srcX = (numStr.charAt(digits - 1 - j) - CHAR_0) * charW;
      drawClippedImage(graphics, x - j * (charW + 1), y, image, srcX, 0, charW, charH, 0);
    }
  }

/**
 * Lists three help entries 50 pixels apart and the about entry, then draws the marker
 * helpImages[6] beside the row for helpPage; for example, page 2 puts it at y 176.
 */
void drawHelp(Graphics graphics)
{
  drawSubFrame(graphics, true);
  graphics.setColor(COLOR_WHITE);
  graphics.drawString("帮助", screenWidth / 2, 6, Graphics.TOP | Graphics.HCENTER);
  for (int i = 0; i < 3; i++) {
    graphics.drawImage(helpImages[3 + i], 50, 68 + i * 50, 0);
    graphics.drawImage(helpFocusImages[i + 3], 100, 70 + i * 50, 0);
  }
  graphics.drawImage(aboutImage, 50, 218, 0);
  graphics.drawImage(aboutImage2, 100, 220, 0);
  graphics.drawImage(helpImages[6], 30, 76 + helpPage * 50, Graphics.TOP | Graphics.HCENTER);
}

  void loadAboutImages() {
    aboutImage = loadImage("aboutI");
    aboutImage2 = loadImage("about-2");
  }

/**
 * Page 2 shows eight tips per sub-page (tips 0 to 7 or 8 to 15) under an image that changes every
 * two seconds through helpImages 0 to 2. Page 1 shows a key picture on sub-page 0 and key text on
 * sub-page 1. Any other page shows the story lines.
 */
void drawInstructions(Graphics graphics)
{
  drawSubFrame(graphics, helpPage != 0);
  graphics.setColor(COLOR_WHITE);
  if (helpPage == 2) {
    graphics.drawString("游戏方法", screenWidth / 2, 6, Graphics.TOP | Graphics.HCENTER);
    graphics.drawImage(helpImages[(int)(System.currentTimeMillis() / 2000L) % 3], screenWidth >> 1, screenHeight / 4 - 20, Graphics.VCENTER | Graphics.HCENTER);
    String[] tips = new String[16];
    tips[0] = "*键：打开地图，可查";
    tips[1] = "看到幸存者、隐藏点、";
    tips[2] = "出口的位置。确定键：";
    tips[3] = "放炸弹或打开柜子、对";
    tips[4] = "话。数字1键：打开磁";
    tips[5] = "力护盾，可以暂时保护";
    tips[6] = "主人公不被怪物攻击（";
    tips[7] = "有时间限制）。贩卖机";
    tips[8] = "和垃圾桶是最好的隐身";
    tips[9] = "之处。在柜子前按确认";
    tips[10] = "键可打开柜子，从柜子";
    tips[11] = "中可以随机获得炸弹和";
    tips[12] = "钥匙。如何通过最后一";
    tips[13] = "关是个迷，需要玩家来";
    tips[14] = "解开这个迷。";
    tips[15] = "";
    for (int i = 0; i < 8; i++) {
      graphics.drawString(tips[i + helpSubPage * 8], screenWidth >> 1, 80 + i * 22, Graphics.TOP | Graphics.HCENTER);
    }
  } else if (helpPage == 1) {
    graphics.drawString("按键操作", screenWidth / 2, 6, Graphics.TOP | Graphics.HCENTER);
    if (helpSubPage == 0) {
      graphics.drawImage(helpImages[7], screenWidth >> 1, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
    } else {
      graphics.setColor(COLOR_WHITE);
      graphics.drawString("数字2 4 6 8键：移动", 35, 70, 0);
      graphics.drawString("数字5键：放置炸弹", 35, 92, 0);
      graphics.drawString("打开箱子", 120, 114, 0);
      graphics.drawString("对话", 120, 136, 0);
      graphics.drawString("左软键：游戏菜单", 35, 158, 0);
      graphics.drawString("右软键：暂停/继续", 35, 180, 0);
    }
  } else {
    graphics.drawString("游戏内容", screenWidth / 2, 6, Graphics.TOP | Graphics.HCENTER);
    for (int i = 0; i < storyLines.length; i++) {
      graphics.drawString(storyLines[i], screenWidth / 2, 40 + i * 22, Graphics.TOP | Graphics.HCENTER);
    }
  }
}

/**
 * The item at pauseIndex is picked out by its text colour; the order of the four labels matches
 * the choices in keyPressed case 2.
 */
void drawPauseMenu(Graphics graphics)
{
  graphics.drawImage(pauseBg, 0, 0, 0);
  String[] items = {"继 续", "设 置", "帮 助", "主菜单"};
  for (int i = 0; i < 4; i++) {
    if (i == pauseIndex) {
      drawOutlinedText(graphics, items[i], screenWidth >> 1, 100 + 22 * i, COLOR_RED, 0xF1FF00, 0);
    } else {
      drawOutlinedText(graphics, items[i], screenWidth >> 1, 100 + 22 * i, COLOR_BLACK, 0xF1FF00, 0);
    }
  }
}

  void drawAbout(Graphics graphics) {
    drawSubFrame(graphics, false);
    graphics.setColor(COLOR_WHITE);
    graphics.drawString("关于", screenWidth / 2, 6, Graphics.TOP | Graphics.HCENTER);
    String[] info = {"游戏名称：魔窟", 
                     "公司名称：示例发行商", 
                     "    示例工作室", 
                     "网址：www.publisher.example", 
                     "电话：000-00000000", 
                     "Email：service@publisher.example", 
                     "开发：示例开发商", 
                     "版本号：1.2.0"};
    graphics.setFont(fontPlain);
    for (int i = 0; i < info.length; i++) {
      graphics.drawString(info[i], 35, 80 + i * 20, 0);
    }
  }

/**
 * The first paint only loads the picture. Later paints draw the story over it, queue the intro
 * tune on the first drawn frame, and move to loading after 150 frames, the same exit the '#' key
 * takes.
 */
void drawIntro(Graphics graphics)
{
  if (introImage != null) {
    graphics.drawImage(introImage, 0, 0, 0);
    graphics.setColor(1048575);
    if (frameCounter == 0) {
      pendingSound = "intro_r";
    }
    frameCounter += 1;
    graphics.setFont(fontPlain);
    for (int i = 0; i < storyLines.length; i++) {
      drawOutlinedText(graphics, storyLines[i], screenWidth / 2, 40 + i * 20, COLOR_BLACK, 0xF1FF00, Graphics.TOP | Graphics.HCENTER);
    }
    if (frameCounter > 150) {
      introImage = null;
      state = 13;
      frameCounter = 0;
      System.gc();
    }
    graphics.setColor(16776517);
    drawOutlinedText(graphics, "# 继续",screenWidth-30, screenHeight-4, COLOR_BLACK, 0xF1FF00, Graphics.BOTTOM | Graphics.RIGHT);
  } else {
    introImage = loadImage("opening2");
  }
}

/**
 * Each paint draws as many 6-pixel segments as the counter holds, then adds 3. The counter reaches
 * 36 on the twelfth paint, which ends loading; by then 33 segments, 198 pixels, fill the 200-pixel
 * bar.
 */
void drawLoading(Graphics graphics)
{
  if (loadingBar == null) {
    loadingBg = loadImage("exit-img");
    loadingBar = loadImage("new-loding");
  }
  graphics.drawImage(loadingBg, 0, 0, 0);
  drawClippedImage(graphics, screenWidth - 200 >> 1, screenHeight - 50, loadingBar, 0, 0, 200, 42, 0);
  for (int i = 0; i < frameCounter; i++) {
    drawClippedImage(graphics, (screenWidth - 200 >> 1) + 1 + i * 6, screenHeight - 50 + 22, loadingBar, 200, 22, 6, 10, 0);
  }
  frameCounter += 3;
  if (frameCounter > 33) {
    frameCounter = 0;
    loadingBg = null;
    loadingBar = null;
    System.gc();
    // A new game builds the level and opens the story dialogue (14); otherwise only the hero and
    // guard state are reset and play resumes (3).
    if (newGame) {
      startGame();
    } else {
      world.heroState = 1;
      world.stateTimer = 0;
      world.resetGuards();
      world.moveMode = 0;
      world.animFrame = 1;
      world.moveCount = 0;
      world.keyHeld = false;
      LevelScreen.playerHit = false;
    }
    state = newGame ? (byte)14 : (byte)3;
  }
}

  /**
   * Clips whose names are shorter than two characters are dropped; the queue is cleared in every
   * case.
   */
  public void playPendingSound() {
    if (pendingSound.length() > 1) {
      playSound(pendingSound);
    }
    pendingSound = "";
  }

/**
 * Returns at once while sound is off. Otherwise it stops the previous player and starts
 * /sound/<name>.mid; any failure is ignored.
 */
void playSound(String name)
{
  if (soundOn == 0)
  {
    return;
  }
  try
  {
    stopSound();
  }
  catch (Exception ex) {}
  try
  {
    InputStream stream = getClass().getResourceAsStream("/sound/" + name + ".mid");
    midiPlayer = Manager.createPlayer(stream, "audio/midi");
    midiPlayer.start();
    stream.close();
  }
  catch (Exception ex) {}
}

  /**
   * Returns at once when no player exists. Errors from stop or close are ignored, and the
   * reference is cleared afterwards.
   */
  void stopSound() {
    if (midiPlayer == null)
    {
      return;
    }
    try
    {
      midiPlayer.stop();
      midiPlayer.close();
    }
    catch (Exception ex) {}
    midiPlayer = null;
  }

// Record 1 holds the sound flag, record 2 the reached level.
void loadSettings()
{
  try
  {
    // Opening creates the store if it does not exist; an empty store is closed and the current
    // values are kept.
    saveStore = RecordStore.openRecordStore(saveStoreName, true);
    if (saveStore.getNumRecords() < 1)
    {
      saveStore.closeRecordStore();
      return;
    }
  } catch (Exception ex) {}
  try
  {
    // Each record is read as a single byte. An exception leaves any value not yet read at its
    // previous setting.
    byte[] arr = saveStore.getRecord(1);
    ByteArrayInputStream mbais = new ByteArrayInputStream(arr, 0, arr.length);
    DataInputStream mdis = new DataInputStream(mbais);
    soundOn = mdis.readByte();
    arr = saveStore.getRecord(2);
    mbais = new ByteArrayInputStream(arr, 0, arr.length);
    mdis = new DataInputStream(mbais);
    difficulty = mdis.readByte();
    saveStore.closeRecordStore();
  }
  catch (Exception ex) {}
}

/**
 * Both bytes go into one buffer; byte 0 becomes record 1 and byte 1 becomes record 2. The first
 * save adds both records. Later saves rewrite only record 1 from settings (state 6) and only
 * record 2 from any other state.
 */
void saveSettings()
{
  ByteArrayOutputStream baos = new ByteArrayOutputStream();
  DataOutputStream dos = new DataOutputStream(baos);
  try
  {
    dos.writeByte(soundOn);
    dos.writeByte(difficulty);
    byte[] bytes = baos.toByteArray();
    dos.close();
    baos.close();
    saveStore = RecordStore.openRecordStore(saveStoreName, true);
    if (saveStore.getNumRecords() == 0)
    {
      saveStore.addRecord(bytes, 0, 1);
      saveStore.addRecord(bytes, 1, bytes.length - 1);
    }
    else if (state == 6)
    {
      saveStore.setRecord(1, bytes, 0, 1);
    }
    else
    {
      saveStore.setRecord(2, bytes, 1, bytes.length - 1);
    }
    saveStore.closeRecordStore();
  }
  catch (Exception ex) {}
}

/**
 * Draws the text in bgColour at six one-pixel offsets around the point, then in fontColor on top,
 * which gives an outline.
 */
public void drawOutlinedText(Graphics graphics, String text, int x, int y, int fontColor, int bgColour, int anchor)
{
  graphics.setColor(bgColour);
  graphics.drawString(text, x, y - 1, anchor);
  graphics.drawString(text, x + 1, y + 1, anchor);
  graphics.drawString(text, x + 1, y - 1, anchor);
  graphics.drawString(text, x - 1, y - 1, anchor);
  graphics.drawString(text, x - 1, y + 1, anchor);
  graphics.drawString(text, x, y + 1, anchor);
  graphics.setColor(fontColor);
  graphics.drawString(text, x, y, anchor);
}
}
