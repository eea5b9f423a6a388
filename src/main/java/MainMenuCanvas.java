/*
 * Drives the main menu, the options screen and the scrolling text screens on a full-screen canvas,
 * drawing everything into the off-screen backImage that paint copies out. showCanvas must run
 * first: it unblocks input and starts the thread, which shows two splash images and then sends a
 * synthetic key to draw the menu. Each key goes through keyPressed to handleInput, which maps
 * arrow and soft keys onto number keys, then moves the selection, toggles settings saved through
 * SaveData, or opens a text screen that handleKey lays out with wrapText and drawMenu. Picking a
 * game runs loadGame, after which keyPressed hands control to a new MainCanvas.
 */
import com.hellomoto.fullscreen.FullCn;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MainMenuCanvas
  extends FullCn
  implements Runnable
{
  int screenHeight;
  int screenWidth;
  int offsetX;
  int offsetY;
  int bgBlue;
  int bgGreen;
  int bgRed;
  int selectedItem;
  /**
   * When set, handleInput draws the "Press FIRE to" screen and ignores every key but fire.
   */
  static boolean showHint = false;
  /**
   * When set, the next handled key opens the win text screen (gameState 3) in the yellow colour
   * scheme.
   */
  static boolean gameWon = false;
  Font font;
  int cellWidth;
  int lineHeight;
  boolean loaded = false;
  /**
   * Stays true until showCanvas, so keys arriving before that are dropped; loadGame sets it again.
   */
  boolean inputBlocked = true;
  /**
   * Intro-screen key sequence state: hashPressed after '#', hashSevenPressed after a following
   * '7'.
   */
  boolean hashSevenPressed;
  int itemCount;
  boolean hashPressed;
  int keyCode;
  boolean needText;
  int levelNumber;
  int maxLevel;
  int lastSelection;
  boolean lightEnabled;
  /**
   * True while a text screen is shown, so handleInput sends keys to handleKey instead of the menu.
   */
  boolean actionPending;
  static boolean showSplash = true;
  boolean clearScreen;
  int bufferSize;
  private String[] screenTitles;
  Graphics backGraphics;
  Image backImage;
  /**
   * Level picked by the intro key sequence; loadGame applies it only when it is 1 to 3, so 0 means
   * none.
   */
  byte chosenLevel;
  byte[] byteBuffer;
  private String[] menuItems;
  byte[][] mapData;
  /**
   * 0 is the main menu and 2 the options menu; handleInput and fillMenu know only these two.
   */
  int screenId;
  int focusIndex;
  byte menuMode;
  /**
   * Index into screenTitles: 0 help, 1 credits, 2 introduction, 3 win.
   */
  byte gameState;
  Image spriteSheet = null;
  int maxIndex;
  static boolean launching = false;
  /**
   * Scroll position as a percentage from 0 to 100; 100 means the last page is showing, which stops
   * further scrolling down.
   */
  int scrollPos;
  boolean soundEnabled;
  boolean needsInit;
  int maxItems;
  private String screenText;
  Thread thread;
  private String currentTitle;
  /**
   * Index of the first text line drawn on a text screen.
   */
  byte scrollOffset;
  byte startCol;
  byte startRow;
  int visibleItems;
  Runtime runtime;
  boolean vibroEnabled;
  String currentLabel;
  int columnCount;
  Graphics screenGraphics;
  Image mapImage;
  
  public MainMenuCanvas()
  {
    this.screenWidth = getWidth();
    this.screenHeight = getHeight();
    this.offsetX = 0;
    this.offsetY = 0;
    this.loaded = false;
    this.soundEnabled = true;
    this.vibroEnabled = true;
    this.lightEnabled = true;
    this.menuMode = 1;
    this.needsInit = true;
    // Both start at 7, but initMenu replaces them with saved values before the menu is first
    // drawn.
    this.levelNumber = (this.maxLevel = 7);
    this.lastSelection = -1;
    this.bufferSize = 512;
    this.byteBuffer = new byte[this.bufferSize + 2];
    this.mapData = new byte[4][16];
    this.clearScreen = true;
    this.maxItems = 100;
    // Holds the menu labels and, on text screens, the wrapped text lines; wrapText stops at
    // maxItems lines.
    this.menuItems = new String[this.maxItems + 2];
    this.selectedItem = 1;
    this.screenId = 0;
    this.focusIndex = -1;
    this.maxIndex = 6;
    this.backImage = Image.createImage(this.screenWidth, this.screenHeight);
    this.backGraphics = this.backImage.getGraphics();
    this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    this.cellWidth = 6;
    this.lineHeight = 10;
    // Characters per row, e.g. a 128-pixel screen gives 128 / 6 - 1 = 21.
    this.columnCount = (this.screenWidth / this.cellWidth - 1);
    this.startCol = 0;
    this.startRow = 1;
    this.visibleItems = 10;
    this.scrollOffset = 0;
    this.itemCount = 1;
    this.scrollPos = 100;
    this.currentLabel = null;
    this.currentTitle = "";
    this.screenTitles = new String[] { "HELP", "CREDITS", "INTRODUCTION", "YOU WIN!" };
    this.gameState = 0;
    this.needText = true;
    this.actionPending = false;
    this.runtime = Runtime.getRuntime();
    this.hashSevenPressed = false;
    this.hashPressed = false;
    this.chosenLevel = 0;
    this.keyCode = 0;
    this.bgBlue = 199;
    this.bgGreen = 72;
    this.bgRed = 81;
    this.backImage = Image.createImage(this.screenWidth, this.screenHeight);
    this.backGraphics = this.backImage.getGraphics();
    // Created here but started only by showCanvas.
    this.thread = new Thread(this);
  }
  
  private final void loadGame()
  {
    // chosenLevel 0 (no key sequence) leaves the saved levels unchanged.
    if ((this.chosenLevel > 0) & (this.chosenLevel < 4))
    {
      this.maxLevel = this.chosenLevel;
      this.levelNumber = this.chosenLevel;
    }
    // Also shows a progress bar that takes about 3 seconds before loading continues.
    showLoadingScreen("LOADING...", false);
    this.inputBlocked = true;
    // Settings and levels are saved before the menu's references are cleared.
    storeState();
    this.backImage = null;
    this.backGraphics = null;
    this.mapImage = null;
    this.screenGraphics = null;
    this.spriteSheet = null;
    this.screenText = null;
    this.currentTitle = null;
    this.currentLabel = null;
    this.screenTitles = null;
    this.menuItems = null;
    this.byteBuffer = null;
    this.mapData = null;
    this.font = null;
    this.runtime = null;
    this.thread = null;
    System.gc();
    // keyPressed checks this after handleInput returns and then opens the game canvas.
    this.loaded = true;
  }
  
  private final void loadState()
  {
    SaveData saveData = new SaveData();
    saveData.load();
    this.maxLevel = saveData.maxLevel;
    this.soundEnabled = saveData.soundEnabled;
    this.vibroEnabled = saveData.vibroEnabled;
    this.lightEnabled = saveData.lightEnabled;
    this.levelNumber = saveData.levelNumber;
  }
  
  private final void storeState()
  {
    SaveData saveData = new SaveData();
    saveData.maxLevel = this.maxLevel;
    saveData.soundEnabled = this.soundEnabled;
    saveData.vibroEnabled = this.vibroEnabled;
    saveData.lightEnabled = this.lightEnabled;
    saveData.levelNumber = this.levelNumber;
    saveData.save();
  }
  
  protected final void keyPressed(int code)
  {
    if ((showSplash) || (this.inputBlocked)) {
      return;
    }
    this.keyCode = code;
    handleInput();
    repaint();
    serviceRepaints();
    // Set by loadGame during handleInput, so the game starts on the same key press that chose it.
    if (this.loaded)
    {
      launching = false;
      MainCanvas canvas = new MainCanvas();
      canvas.showGame();
      canvas = null;
    }
  }
  
  private final void handleKey(Graphics graphics, int key)
  {
    // On text screens 2 and 8 scroll the text and 5 becomes the right soft key, which leaves the
    // screen.
    switch (key)
    {
    case KEY_NUM2: 
      if (this.scrollOffset > 0) {
        this.scrollOffset = ((byte)(this.scrollOffset - 1));
      }
      break;
    case KEY_NUM5: 
      key = SaveData.keyRightSoft;
      break;
    case KEY_NUM8: 
      // Scrolls down only until the last page is showing.
      if (this.scrollPos < 100) {
        this.scrollOffset = ((byte)(this.scrollOffset + 1));
      }
      break;
    }
    if (key == SaveData.keyRightSoft)
    {
      returnToMenu();
      return;
    }
    // on the intro screen the key sequence '#', '7', then '2' or '3' picks the starting level
    if (this.gameState == 2) {
      // Key 2 and key 3 also scroll in the switch above, and any key outside the sequence clears
      // it, including a chosen level.
      switch (key)
      {
      case KEY_NUM2: 
        if (this.hashSevenPressed) {
          this.chosenLevel = 2;
        } else {
          this.hashPressed = false;
        }
        this.hashSevenPressed = false;
        break;
      case KEY_NUM3: 
        if (this.hashSevenPressed) {
          this.chosenLevel = 3;
        } else {
          this.hashPressed = false;
        }
        this.hashSevenPressed = false;
        break;
      case KEY_NUM7: 
        if (this.hashPressed) {
          this.hashSevenPressed = true;
        }
        break;
      case KEY_POUND: 
        this.hashPressed = true;
        break;
      default: 
        this.hashPressed = false;
        this.hashSevenPressed = false;
        this.chosenLevel = 0;
      }
    }
    // The white fill runs once per visit; returnToMenu sets the flag again.
    if (this.clearScreen)
    {
      graphics.setColor(255, 255, 255);
      graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
      graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
      this.clearScreen = false;
    }
    this.currentTitle = this.screenTitles[this.gameState];
    if (this.needText)
    {
      // The text is read from a resource named after the screen title, then wrapped once per visit
      // until needText is set again.
      SaveData saveData = new SaveData();
      this.screenText = saveData.readText(new StringBuffer().append(this.currentTitle).append(".png").toString());
      // Nothing is drawn when the text is missing; needText stays true, so the next key tries
      // again.
      if (this.screenText == null)
      {
        this.screenWidth = getWidth();
        return;
      }
      wrapText(this.screenText, this.columnCount, this.startCol, this.startRow);
      this.needText = false;
    }
    drawMenu(graphics, this.menuMode, this.currentTitle, this.cellWidth, this.lineHeight, this.startCol, this.startRow);
  }
  
  /**
   * Copies the labels of the given screen into menuItems and returns how many are selectable. The
   * main menu copies six labels but returns 5, so items 0 to 4 are drawn and chosen. The options
   * screen copies labels 6 to 9, Sound, Vibro, Light and Back, and returns 4. Each setting that is
   * on swaps its "Off" label for the matching "On" label, so the label shows the current state.
   */
  private final byte fillMenu(int screen)
  {
    int count = 5;
    int first = 0;
    int last = 6;
    String[] labels = { "New Game", "Continue", "Options", "Help", "Credits", "Exit", "Sound Off", "Vibro Off", "Light Off", "Back", "Sound On", "Vibro On", "Light On" };
    switch (screen)
    {
    case 2: 
      count = 4;
      first = 6;
      last = 10;
    }
    if (this.soundEnabled) {
      labels[6] = labels[10];
    }
    if (this.vibroEnabled) {
      labels[7] = labels[11];
    }
    if (this.lightEnabled) {
      labels[8] = labels[12];
    }
    int item = 0;
    for (int label = first; label < last; label++)
    {
      this.menuItems[item] = labels[label];
      item++;
    }
    return (byte)count;
  }
  
  private final void showLoadingScreen(String text, boolean prompt)
  {
    // Draws a black screen with a frame, a clipped picture and two text lines into backImage.
    this.backGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
    this.backGraphics.setColor(0, 0, 0);
    this.backGraphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
    this.backGraphics.setColor(153, 255, 255);
    this.backGraphics.drawRect(1, 1, this.screenWidth - 3, this.screenHeight - 3);
    this.backGraphics.setClip(8, 7, 111, 76);
    try
    {
      this.backGraphics.drawImage(Image.createImage("/s0.png"), 5, 5, 20);
    }
    catch (Exception e) {}
    this.backGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
    int x = 0;
    int y = this.screenHeight - 27;
    // Without prompt the level name from "ln.png" sits 12 pixels above the given text. With
    // prompt, y starts 12 higher and the shift turns positive, so the level name appears below it.
    int lineShift = -12;
    if (prompt)
    {
      y += lineShift;
      lineShift = -lineShift;
    }
    for (int line = 0; line < 2; line++)
    {
      if (line == 1)
      {
        y += lineShift;
        text = new SaveData().readField("ln.png", this.levelNumber - 1);
      }
      drawCenteredText(text, x, y, true);
    }
    if (!prompt)
    {
      this.backGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
      // Eleven frames (step 0 to 10) with a 300 ms sleep after each but the last give a bar that
      // fills over about 3 seconds.
      int steps = 10;
      for (int step = 0; step <= steps; step++)
      {
        this.backGraphics.drawRect(8, this.screenHeight - 15, this.screenWidth - 20, 6);
        this.backGraphics.fillRect(10, this.screenHeight - 13, (this.screenWidth - 24) * step / steps, 3);
        repaint();
        serviceRepaints();
        if (step < steps) {
          try
          {
            Thread.sleep(300L);
          }
          catch (Exception e) {}
        }
      }
    }
    repaint();
    serviceRepaints();
  }
  
  /**
   * Builds the fixed 128 by 128 menu frame from horizontal strips of one sprite sheet, picked by
   * clip rectangles. Each of the five rows is 16 pixels apart and gets a black 60 by 12 box where
   * drawn labels sit.
   */
  void drawTiles(Graphics graphics)
  {
    try
    {
      if (this.spriteSheet == null) {
        this.spriteSheet = Image.createImage("/or.png");
      }
    }
    catch (Exception e) {}
    graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
    graphics.setColor(0, 0, 0);
    graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
    graphics.setClip(this.offsetX, this.offsetY, 128, 9);
    graphics.drawImage(this.spriteSheet, this.offsetX, this.offsetY, 20);
    for (int row = 0; row < 5; row++)
    {
      graphics.setClip(this.offsetX, this.offsetY + 9 + row * 16, 128, 12);
      graphics.drawImage(this.spriteSheet, this.offsetX, this.offsetY + 1 + row * 16, 20);
      graphics.setClip(this.offsetX, this.offsetY + 21 + row * 16, 128, 2);
      graphics.drawImage(this.spriteSheet, this.offsetX, this.offsetY + 3 + row * 16, 20);
      graphics.setClip(this.offsetX, this.offsetY + 23 + row * 16, 128, 2);
      graphics.drawImage(this.spriteSheet, this.offsetX, this.offsetY + 5 + row * 16, 20);
      graphics.setClip(0, 0, 128, 128);
      graphics.fillRect(this.offsetX + 19, this.offsetY + 8 + row * 16, 60, 12);
    }
    graphics.setClip(this.offsetX, this.offsetY + 87, 128, 28);
    graphics.drawImage(this.spriteSheet, this.offsetX, this.offsetY + 43, 20);
    graphics.setClip(this.offsetX, this.offsetY + 115, 128, 4);
    graphics.drawImage(this.spriteSheet, this.offsetX, this.offsetY + 42, 20);
    graphics.setClip(this.offsetX, this.offsetY + 120, 128, 9);
    graphics.drawImage(this.spriteSheet, this.offsetX, this.offsetY + 43, 20);
  }
  
  /**
   * Reloads saved settings, then handles a null key so the menu is drawn.
   */
  final void initMenu()
  {
    this.needsInit = false;
    loadState();
    this.keyCode = 0;
    handleInput();
  }
  
  /**
   * Sets the menu origin: centred when the screen exceeds 128 pixels, and on smaller screens
   * shifted so the selected row stays visible. The item used for the shift is kept between 1 and
   * 4. For example, a height of 120 with item 3 selected gives offsetY = 60 - (20 + 48) = -8.
   */
  private final void drawScreen(Graphics graphics)
  {
    graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
    this.backGraphics.setColor(153, 153, 102);
    this.backGraphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
    this.offsetX = 0;
    this.offsetY = 0;
    int shownItem = this.selectedItem;
    switch (this.selectedItem)
    {
    case 0: 
      shownItem = 1;
      break;
    case 5: 
      shownItem = 4;
      break;
    }
    if (this.screenWidth > 128) {
      this.offsetX = ((this.screenWidth - 128) / 2);
    }
    if (this.screenHeight > 128) {
      this.offsetY = ((this.screenHeight - 128) / 2);
    }
    if (this.screenWidth < 126) {
      this.offsetX = (this.screenWidth / 2 - 50);
    }
    if (this.screenHeight < 126) {
      this.offsetY = (this.screenHeight / 2 - (20 + 16 * shownItem));
    }
    try
    {
      drawTiles(this.backGraphics);
      this.backGraphics.setClip(0, 0, this.backImage.getWidth(), this.backImage.getHeight());
    }
    catch (Exception e) {}
  }
  
  /**
   * Handles one key for the menu screens and then redraws the menu into backImage, unless a text
   * screen took the key or loadGame ran.
   */
  final void handleInput()
  {
    if (showSplash) {
      return;
    }
    if (this.keyCode == SaveData.keyUp) {
      this.keyCode = KEY_NUM2;
    }
    if (this.keyCode == SaveData.keyDown) {
      this.keyCode = KEY_NUM8;
    }
    if (this.keyCode == SaveData.keyLeft) {
      this.keyCode = KEY_NUM4;
    }
    if (this.keyCode == SaveData.keyRight) {
      this.keyCode = KEY_NUM6;
    }
    // Left soft key and fire both act as select.
    if ((this.keyCode == SaveData.keyLeftSoft) || (this.keyCode == SaveData.keyFire)) {
      this.keyCode = KEY_NUM5;
    }
    if (this.actionPending)
    {
      handleKey(this.backGraphics, this.keyCode);
      // Stays on the text screen unless the intro screen has just closed. Closing it leaves
      // keyCode at 5 and the selection at -1, so the code below starts a new game.
      if ((this.gameState != 2) || (this.actionPending)) {
        return;
      }
    }
    if (showHint)
    {
      showLoadingScreen("Press FIRE to", true);
      if (this.keyCode != KEY_NUM5) {
        return;
      }
    }
    if (gameWon)
    {
      this.gameState = 3;
      resetMenuState();
      handleKey(this.backGraphics, 0);
      return;
    }
    this.maxIndex = (fillMenu(this.screenId) - 1);
    // The right soft key acts as Back on the options screen and quits from the main menu.
    if (this.keyCode == SaveData.keyRightSoft) {
      switch (this.screenId)
      {
      case 2: 
        this.selectedItem = 3;
        this.keyCode = KEY_NUM5;
        break;
      case 0: 
        MainMidlet.quit();
      }
    }
    switch (this.keyCode)
    {
    case KEY_NUM8: 
      this.selectedItem += 1;
      // Moving past either end wraps around, e.g. down from item 4 on the main menu gives item 0.
      if (this.selectedItem > this.maxIndex) {
        this.selectedItem = 0;
      }
      break;
    case KEY_NUM2: 
      this.selectedItem -= 1;
      if (this.selectedItem < 0) {
        this.selectedItem = this.maxIndex;
      }
      break;
    case KEY_NUM5: 
      switch (this.screenId)
      {
      case 0: 
        switch (this.selectedItem)
        {
        case 4: 
          this.gameState = 1;
          resetMenuState();
          handleKey(this.backGraphics, 0);
          return;
        case 3: 
          this.gameState = 0;
          resetMenuState();
          handleKey(this.backGraphics, 0);
          return;
        case 2: 
          this.screenId = 2;
          this.selectedItem = 3;
          break;
        case 1: 
          // Continue works only with progress past level 1 or a saved game; otherwise the key does
          // nothing.
          if ((this.levelNumber > 1) || (SaveData.savedGame != 0))
          {
            SaveData.savedGame = 1;
            loadGame();
          }
          break;
        case 0: 
          this.gameState = 2;
          resetMenuState();
          handleKey(this.backGraphics, 0);
          return;
        case -1: 
          // Reached only from the intro screen, which sets the selection to -1.
          resetGame();
        }
        break;
      case 2: 
        switch (this.selectedItem)
        {
        case 3: 
          this.screenId = 0;
          this.selectedItem = 1;
          break;
        case 2: 
          this.lightEnabled = (!this.lightEnabled);
          this.focusIndex = -1;
          storeState();
          break;
        case 1: 
          this.vibroEnabled = (!this.vibroEnabled);
          this.focusIndex = -1;
          storeState();
          break;
        case 0: 
          this.soundEnabled = (!this.soundEnabled);
          this.focusIndex = -1;
          storeState();
          if (!this.soundEnabled) {
            SquadronGame.stopMusic();
          } else {
            playMusic();
          }
          break;
        }
        break;
      }
    }
    // After loadGame the menu's images are gone, so nothing more is drawn.
    if (this.loaded) {
      return;
    }
    drawScreen(this.backGraphics);
    // Refilled because the key may have switched between main and options menus.
    this.maxIndex = (fillMenu(this.screenId) - 1);
    if (this.selectedItem < 0) {
      this.selectedItem = this.maxIndex;
    }
    if (this.selectedItem > this.maxIndex) {
      this.selectedItem = 0;
    }
    Font menuFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    this.backGraphics.setFont(menuFont);
    int fontHeight = menuFont.getHeight();
    int x = this.offsetX + 22;
    int y = this.offsetY + 14 - fontHeight / 2;
    int spacing = 16;
    for (int item = 0; item <= this.maxIndex; item++)
    {
      this.backGraphics.setColor(255, 255, 255);
      if (item == this.selectedItem) {
        this.backGraphics.setColor(255, 0, 0);
      }
      // Continue is shown grey while selected if it cannot be used.
      if (item == this.selectedItem & item == 1 & this.screenId == 0) {
        if (this.levelNumber == 1 & SaveData.savedGame == 0) {
          this.backGraphics.setColor(100, 100, 100);
        }
      }
      this.backGraphics.drawString(this.menuItems[item], x, y + spacing * item, 20);
    }
  }
  
  /**
   * Starts over from level 1 with no saved game, sets the survivors table to 1, 2, 3, 4, then
   * loads.
   */
  private final void resetGame()
  {
    this.levelNumber = 1;
    this.maxLevel = 1;
    SaveData.savedGame = 0;
    SaveData.savedLevel = 0;
    SaveData.survivors[0] = 1;
    SaveData.survivors[1] = 2;
    SaveData.survivors[2] = 3;
    SaveData.survivors[3] = 4;
    loadGame();
  }
  
  public void paint(Graphics graphics)
  {
    // The first paint, and the first after returnToMenu, reloads settings and redraws the menu.
    if (this.needsInit) {
      initMenu();
    }
    try
    {
      graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
      graphics.drawImage(this.backImage, 0, 0, 20);
    }
    catch (Exception e) {}
  }
  
  /**
   * Draws a text screen: when mode is not 0, a full background with a black title bar and an
   * "exit" box, then the visible lines and a scrollbar at the right edge. Example: 25 lines with
   * 10 visible gives a 40% bar. On a 128-pixel screen the track is 98 pixels, so the bar is 97 *
   * 40 / 100 = 38 pixels, leaving 59. An offset of 5 gives scrollPos 5 * 100 / 15 = 33 and a bar
   * top of 33 * 59 / 100 = 19.
   */
  private final void drawMenu(Graphics graphics, byte mode, String title, int charWidth, int rowHeight, byte col, byte row)
  {
    int red = 81;
    int green = 72;
    int blue = 199;
    int textRed = 255;
    int textGreen = 255;
    int textBlue = 255;
    // The intro screen uses a cyan background with black text; the win screen overrides this with
    // yellow.
    if (this.gameState == 2)
    {
      red = 1;
      green = 205;
      blue = 205;
      textRed = 0;
      textGreen = 0;
      textBlue = 0;
    }
    if (gameWon)
    {
      red = 255;
      green = 228;
      blue = 0;
      textRed = 0;
      textGreen = 0;
      textBlue = 0;
    }
    Font textFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    graphics.setFont(textFont);
    int fontHeight = textFont.getHeight();
    int y = row * rowHeight;
    if (mode != 0)
    {
      try
      {
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        graphics.setColor(red, green, blue);
        graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, this.screenWidth, 12);
        graphics.fillRect(this.screenWidth - 27, this.screenHeight - 9, 27, 9);
        graphics.setColor(255, 255, 255);
        graphics.drawString(title, 4, 6 - fontHeight / 2, 0);
        graphics.drawString("exit", this.screenWidth - 25, this.screenHeight - 4 - fontHeight / 2, 0);
      }
      catch (Exception e) {}
    }
    graphics.setColor(textRed, textGreen, textBlue);
    for (int line = this.scrollOffset; (line < this.scrollOffset + this.visibleItems) & (line < this.itemCount); line++)
    {
      this.currentLabel = this.menuItems[line];
      try
      {
        graphics.drawString(this.currentLabel, charWidth * col + 1, y + 9 - fontHeight / 2, 20);
      }
      catch (Exception e) {}
      y += rowHeight;
    }
    int lines = this.itemCount;
    int barPercent = this.visibleItems * 100 / lines;
    if (barPercent > 100) {
      barPercent = 100;
    }
    int trackHeight = this.screenHeight - 30;
    int trackTop = 1;
    int barHeight = (trackHeight - trackTop) * barPercent / 100;
    int room = trackHeight - trackTop - barHeight;
    if (lines > this.visibleItems) {
      this.scrollPos = (this.scrollOffset * 100 / (lines - this.visibleItems));
    } else {
      this.scrollPos = 100;
    }
    if (this.scrollPos < 0) {
      this.scrollPos = 0;
    }
    if (this.scrollPos > 100) {
      this.scrollPos = 100;
    }
    int barY = this.scrollPos * room / 100;
    graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
    graphics.setColor(0, 0, 0);
    graphics.drawRect(this.screenWidth - 5, 15, 3, this.screenHeight - 30);
    graphics.fillRect(this.screenWidth - 5, 16 + barY, 3, barHeight);
  }
  
  /**
   * Width is summed from each character's font width; when centered, the given x is replaced by
   * the centred position.
   */
  private final void drawCenteredText(String text, int x, int y, boolean centered)
  {
    Font textFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    this.backGraphics.setFont(textFont);
    int width = 0;
    int length = text.length();
    for (int index = 0; index < length; index++)
    {
      char c = text.substring(index, index + 1).charAt(0);
      width += textFont.charWidth(c);
    }
    if (centered) {
      x = (this.screenWidth - width) / 2;
    }
    this.backGraphics.drawString(text, x, y, 20);
  }
  
  /**
   * Restores the text-screen layout defaults and sets actionPending, so the next keys go to
   * handleKey.
   */
  private final void resetMenuState()
  {
    this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    this.cellWidth = 6;
    this.lineHeight = 10;
    this.columnCount = (this.screenWidth / this.cellWidth - 1);
    this.startCol = 0;
    this.startRow = 1;
    this.visibleItems = 10;
    this.scrollOffset = 0;
    this.itemCount = 1;
    this.scrollPos = 100;
    this.currentLabel = null;
    this.menuMode = 1;
    this.needText = true;
    this.actionPending = true;
  }
  
  /**
   * Closing help, credits or the win screen sets needsInit, so the next paint reloads settings and
   * redraws the main menu. Closing the intro sends a synthetic fire on item -1, which handleInput
   * turns into a new game.
   */
  private final void returnToMenu()
  {
    this.screenId = 0;
    this.focusIndex = 0;
    this.actionPending = false;
    gameWon = false;
    if (this.gameState != 2)
    {
      this.selectedItem = 1;
      this.screenId = 0;
      this.focusIndex = -1;
      this.needsInit = true;
      this.actionPending = false;
      this.clearScreen = true;
    }
    else
    {
      this.selectedItem = -1;
      this.keyCode = KEY_NUM5;
    }
  }
  
  public final void run()
  {
    try
    {
      // Shows the logo and the title picture for 3 seconds each; a failing image load skips the
      // rest of the splash.
      if (showSplash)
      {
        this.backGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        Image logo = Image.createImage("/lz.png");
        this.backGraphics.drawImage(logo, (this.screenWidth - logo.getWidth()) / 2 + 6, (this.screenHeight - logo.getHeight()) / 2, 20);
        logo = null;
        drawCenteredText("www.gamestudio.example", 7, this.screenHeight - 10, true);
        repaint();
        serviceRepaints();
        Thread.sleep(3000L);
        this.backGraphics.drawImage(Image.createImage("/s.png"), 0, 0, 20);
        repaint();
        serviceRepaints();
        Thread.sleep(3000L);
      }
    }
    catch (Exception e) {}
    showSplash = false;
    // A null key press draws the menu once the splash flag is cleared.
    keyPressed(0);
    playMusic();
  }
  
  /**
   * Splits text into lines in menuItems, sets itemCount and scrollPos, and shows "Please wait..."
   * meanwhile. Line height and cell width come from the font, e.g. a 13-pixel font gives 14-pixel
   * lines and 128 / 14 - 1 - 1 = 7 visible lines. Column counting emits a line whenever it reaches
   * lineLength. At the start of each line, a scan ahead sums pixel widths and moves lineLength to
   * the last space or punctuation mark that still fits in maxWidth.
   */
  private final void wrapText(String text, int columns, byte col, byte row)
  {
    this.backGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
    this.backGraphics.setColor(this.bgRed, this.bgGreen, this.bgBlue);
    this.backGraphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
    this.backGraphics.setColor(255, 255, 255);
    this.backGraphics.drawString("Please wait...", 2, 2, 20);
    repaint();
    serviceRepaints();
    int lastLineY = -1;
    int lineLength = columns;
    int length = text.length();
    this.lineHeight = (1 + this.font.getHeight());
    this.cellWidth = this.font.charWidth('W');
    this.visibleItems = (this.screenHeight / this.lineHeight - row - 1);
    int maxColumns = this.screenWidth / this.cellWidth - col - 1;
    int skip = 0;
    int maxWidth = this.cellWidth * maxColumns;
    int column = col;
    int lineY = row * this.lineHeight;
    int firstLineY = lineY;
    int lineStart = 0;
    this.itemCount = 0;
    byte line = 0;
    for (int index = 0; index < length; index++)
    {
      column++;
      String lineText;
      if (column >= lineLength)
      {
        column = 0;
        lineY += this.lineHeight;
        lineLength = maxColumns;
        // skip is -1 when the line ended at '{', so that character is left out.
        lineText = text.substring(lineStart, index + 1 + skip);
        this.currentLabel = lineText;
        this.menuItems[line] = this.currentLabel;
        skip = 0;
        line = (byte)(line + 1);
        this.itemCount += 1;
        lineStart = index + 1;
        // Text past maxItems lines is dropped.
        if (this.itemCount >= this.maxItems) {
          break;
        }
      }
      if (lastLineY != lineY)
      {
        lastLineY = lineY;
        lineLength = maxColumns;
        int width = 0;
        for (int next = index + 1; next < length; next++)
        {
          String nextText = text.substring(next, next + 1);
          int charWidth = this.font.charWidth(nextText.charAt(0));
          char c = nextText.charAt(0);
          if (c != '{') {
            width += charWidth;
          }
          if (((c == ' ' | c == '\r') | c == '!' | c == ')' | c == '?' | c == '.' | c == ',' | c == ':' | c == ';') && (width < maxWidth))
          {
            lineLength = next - index;
            if (lineY == firstLineY) {
              // The first line gets one extra column, matching its different starting count.
              lineLength++;
            }
          }
          // A carriage return ends the scan, so the line breaks there at the latest.
          if (c == '\r') {
            break;
          }
          // '{' adds no width and forces a break right there.
          if (c == '{')
          {
            lineLength = next - index;
            skip = -1;
            if (lineY == firstLineY) {
              lineLength++;
            }
            break;
          }
          if (width > maxWidth) {
            break;
          }
        }
      }
    }
    // Repeats drawMenu's scroll percentage math using the number of lines produced.
    int barPercent = this.visibleItems * 100 / line;
    if (barPercent > 100) {
      barPercent = 100;
    }
    if (line > this.visibleItems) {
      this.scrollPos = (this.scrollOffset * 100 / (line - this.visibleItems));
    } else {
      this.scrollPos = 100;
    }
    if (this.scrollPos < 0) {
      this.scrollPos = 0;
    }
    if (this.scrollPos > 100) {
      this.scrollPos = 100;
    }
  }
  
  /**
   * Does nothing when sound is off; otherwise reads "m.mid" through SaveData and hands the bytes
   * to SquadronGame.playMidi.
   */
  private final void playMusic()
  {
    if (!this.soundEnabled) {
      return;
    }
    SaveData saveData = new SaveData();
    byte[] music = saveData.readResource("m.mid", 4229);
    saveData = null;
    SquadronGame.playMidi(music);
  }
  
  /**
   * Must run before any key is accepted: it shows the canvas, draws the menu, unblocks input and
   * starts the splash thread.
   */
  final void showCanvas()
  {
    Display.getDisplay(MainMidlet.instance).setCurrent(this);
    if (this.needsInit) {
      initMenu();
    }
    repaint();
    serviceRepaints();
    this.inputBlocked = false;
    this.thread.start();
  }
}
