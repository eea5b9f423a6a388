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
  static boolean showHint = false;
  static boolean gameWon = false;
  Font font;
  int cellWidth;
  int lineHeight;
  boolean loaded = false;
  boolean inputBlocked = true;
  boolean fireHeld;
  int itemCount;
  boolean fireArmed;
  int keyCode;
  boolean needImage;
  int levelNumber;
  int maxLevel;
  int lastSelection;
  boolean lightEnabled;
  boolean actionPending;
  static boolean showSplash = true;
  boolean clearScreen;
  int bufferSize;
  private String[] screenTitles;
  Graphics backGraphics;
  Image backImage;
  byte pendingAction;
  byte[] byteBuffer;
  private String[] menuItems;
  byte[][] mapData;
  int screenId;
  int focusIndex;
  byte menuMode;
  byte gameState;
  Image spriteSheet = null;
  int maxIndex;
  static boolean launching = false;
  int scrollPos;
  boolean soundEnabled;
  boolean needsInit;
  int maxItems;
  private String imageName;
  Thread thread;
  private String currentTitle;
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
    this.levelNumber = (this.maxLevel = 7);
    this.lastSelection = -1;
    this.bufferSize = 512;
    this.byteBuffer = new byte[this.bufferSize + 2];
    this.mapData = new byte[4][16];
    this.clearScreen = true;
    this.maxItems = 100;
    this.menuItems = new String[this.maxItems + 2];
    this.selectedItem = 1;
    this.screenId = 0;
    this.focusIndex = -1;
    this.maxIndex = 6;
    this.backImage = Image.createImage(this.screenWidth, this.screenHeight);
    this.backGraphics = this.backImage.getGraphics();
    this.font = Font.getFont(0, 0, 8);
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
    this.currentTitle = "";
    this.screenTitles = new String[] { "HELP", "CREDITS", "INTRODUCTION", "YOU WIN!" };
    this.gameState = 0;
    this.needImage = true;
    this.actionPending = false;
    this.runtime = Runtime.getRuntime();
    this.fireHeld = false;
    this.fireArmed = false;
    this.pendingAction = 0;
    this.keyCode = 0;
    this.bgBlue = 199;
    this.bgGreen = 72;
    this.bgRed = 81;
    this.backImage = Image.createImage(this.screenWidth, this.screenHeight);
    this.backGraphics = this.backImage.getGraphics();
    this.thread = new Thread(this);
  }
  
  private final void loadGame()
  {
    if ((this.pendingAction > 0) & (this.pendingAction < 4))
    {
      this.maxLevel = this.pendingAction;
      this.levelNumber = this.pendingAction;
    }
    showLoadingScreen("LOADING...", false);
    this.inputBlocked = true;
    storeState();
    this.backImage = null;
    this.backGraphics = null;
    this.mapImage = null;
    this.screenGraphics = null;
    this.spriteSheet = null;
    this.imageName = null;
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
    this.loaded = true;
  }
  
  private final void loadState()
  {
    SaveData localSaveData = new SaveData();
    localSaveData.load();
    this.maxLevel = localSaveData.maxLevel;
    this.soundEnabled = localSaveData.soundEnabled;
    this.vibroEnabled = localSaveData.vibroEnabled;
    this.lightEnabled = localSaveData.lightEnabled;
    this.levelNumber = localSaveData.levelNumber;
  }
  
  private final void storeState()
  {
    SaveData localSaveData = new SaveData();
    localSaveData.maxLevel = this.maxLevel;
    localSaveData.soundEnabled = this.soundEnabled;
    localSaveData.vibroEnabled = this.vibroEnabled;
    localSaveData.lightEnabled = this.lightEnabled;
    localSaveData.levelNumber = this.levelNumber;
    localSaveData.save();
  }
  
  protected final void keyPressed(int paramInt)
  {
    if ((showSplash) || (this.inputBlocked)) {
      return;
    }
    this.keyCode = paramInt;
    handleInput();
    repaint();
    serviceRepaints();
    if (this.loaded)
    {
      launching = false;
      MainCanvas localMainCanvas = new MainCanvas();
      localMainCanvas.showGame();
      localMainCanvas = null;
    }
  }
  
  private final void handleKey(Graphics paramGraphics, int paramInt)
  {
    switch (paramInt)
    {
    case 50: 
      if (this.scrollOffset > 0) {
        this.scrollOffset = ((byte)(this.scrollOffset - 1));
      }
      break;
    case 53: 
      paramInt = SaveData.keyRightSoft;
      break;
    case 56: 
      if (this.scrollPos < 100) {
        this.scrollOffset = ((byte)(this.scrollOffset + 1));
      }
      break;
    }
    if (paramInt == SaveData.keyRightSoft)
    {
      returnToMenu();
      return;
    }
    // on the intro screen the key sequence '#', '7', then '2' or '3' picks the starting level
    if (this.gameState == 2) {
      switch (paramInt)
      {
      case 50: 
        if (this.fireHeld) {
          this.pendingAction = 2;
        } else {
          this.fireArmed = false;
        }
        this.fireHeld = false;
        break;
      case 51: 
        if (this.fireHeld) {
          this.pendingAction = 3;
        } else {
          this.fireArmed = false;
        }
        this.fireHeld = false;
        break;
      case 55: 
        if (this.fireArmed) {
          this.fireHeld = true;
        }
        break;
      case 35: 
        this.fireArmed = true;
        break;
      default: 
        this.fireArmed = false;
        this.fireHeld = false;
        this.pendingAction = 0;
      }
    }
    if (this.clearScreen)
    {
      paramGraphics.setColor(255, 255, 255);
      paramGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
      paramGraphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
      this.clearScreen = false;
    }
    this.currentTitle = this.screenTitles[this.gameState];
    if (this.needImage)
    {
      SaveData localSaveData = new SaveData();
      this.imageName = localSaveData.readText(new StringBuffer().append(this.currentTitle).append(".png").toString());
      if (this.imageName == null)
      {
        this.screenWidth = getWidth();
        return;
      }
      wrapText(this.imageName, this.columnCount, this.startCol, this.startRow);
      this.needImage = false;
    }
    drawMenu(paramGraphics, this.menuMode, this.currentTitle, this.cellWidth, this.lineHeight, this.startCol, this.startRow);
  }
  
  private final byte fillMenu(int paramInt)
  {
    int i = 5;
    int j = 0;
    int k = 6;
    String[] arrayOfString = { "New Game", "Continue", "Options", "Help", "Credits", "Exit", "Sound Off", "Vibro Off", "Light Off", "Back", "Sound On", "Vibro On", "Light On" };
    switch (paramInt)
    {
    case 2: 
      i = 4;
      j = 6;
      k = 10;
    }
    if (this.soundEnabled) {
      arrayOfString[6] = arrayOfString[10];
    }
    if (this.vibroEnabled) {
      arrayOfString[7] = arrayOfString[11];
    }
    if (this.lightEnabled) {
      arrayOfString[8] = arrayOfString[12];
    }
    int m = 0;
    int n = 0;
    for (int i1 = j; i1 < k; i1++)
    {
      this.menuItems[n] = arrayOfString[i1];
      m++;
      n++;
    }
    return (byte)i;
  }
  
  private final void showLoadingScreen(String paramString, boolean paramBoolean)
  {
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
    catch (Exception localException1) {}
    this.backGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
    int i = 0;
    int j = this.screenHeight - 27;
    int k = -12;
    if (paramBoolean)
    {
      j += k;
      k = -k;
    }
    for (int n = 0; n < 2; n++)
    {
      if (n == 1)
      {
        j += k;
        paramString = new SaveData().readField("ln.png", this.levelNumber - 1);
      }
      drawCenteredText(paramString, i, j, true);
    }
    if (!paramBoolean)
    {
      this.backGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
      int m = 10;
      int i1 = 0;
      for (int i2 = 0; i2 <= m; i2++)
      {
        this.backGraphics.drawRect(8, this.screenHeight - 15, this.screenWidth - 20, 6);
        this.backGraphics.fillRect(10, this.screenHeight - 13, (this.screenWidth - 24) * i2 / m, 3);
        repaint();
        serviceRepaints();
        if (i2 < m) {
          try
          {
            Thread.sleep(300L);
          }
          catch (Exception localException2) {}
        }
      }
    }
    repaint();
    serviceRepaints();
  }
  
  void drawTiles(Graphics paramGraphics)
  {
    try
    {
      if (this.spriteSheet == null) {
        this.spriteSheet = Image.createImage("/or.png");
      }
    }
    catch (Exception localException1) {}
    paramGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
    paramGraphics.setColor(0, 0, 0);
    paramGraphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
    paramGraphics.setClip(this.offsetX, this.offsetY, 128, 9);
    paramGraphics.drawImage(this.spriteSheet, this.offsetX, this.offsetY, 20);
    for (int i = 0; i < 5; i++)
    {
      paramGraphics.setClip(this.offsetX, this.offsetY + 9 + i * 16, 128, 12);
      paramGraphics.drawImage(this.spriteSheet, this.offsetX, this.offsetY + 1 + i * 16, 20);
      paramGraphics.setClip(this.offsetX, this.offsetY + 21 + i * 16, 128, 2);
      paramGraphics.drawImage(this.spriteSheet, this.offsetX, this.offsetY + 3 + i * 16, 20);
      paramGraphics.setClip(this.offsetX, this.offsetY + 23 + i * 16, 128, 2);
      paramGraphics.drawImage(this.spriteSheet, this.offsetX, this.offsetY + 5 + i * 16, 20);
      paramGraphics.setClip(0, 0, 128, 128);
      paramGraphics.fillRect(this.offsetX + 19, this.offsetY + 8 + i * 16, 60, 12);
    }
    paramGraphics.setClip(this.offsetX, this.offsetY + 87, 128, 28);
    paramGraphics.drawImage(this.spriteSheet, this.offsetX, this.offsetY + 43, 20);
    paramGraphics.setClip(this.offsetX, this.offsetY + 115, 128, 4);
    paramGraphics.drawImage(this.spriteSheet, this.offsetX, this.offsetY + 42, 20);
    paramGraphics.setClip(this.offsetX, this.offsetY + 120, 128, 9);
    paramGraphics.drawImage(this.spriteSheet, this.offsetX, this.offsetY + 43, 20);
  }
  
  final void startGame()
  {
    this.needsInit = false;
    loadState();
    this.keyCode = 0;
    handleInput();
  }
  
  private final void drawScreen(Graphics paramGraphics)
  {
    paramGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
    this.backGraphics.setColor(153, 153, 102);
    this.backGraphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
    this.offsetX = 0;
    this.offsetY = 0;
    int i = this.selectedItem;
    switch (this.selectedItem)
    {
    case 0: 
      i = 1;
      break;
    case 5: 
      i = 4;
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
      this.offsetY = (this.screenHeight / 2 - (20 + 16 * i));
    }
    try
    {
      drawTiles(this.backGraphics);
      this.backGraphics.setClip(0, 0, this.backImage.getWidth(), this.backImage.getHeight());
    }
    catch (Exception localException) {}
  }
  
  final void handleInput()
  {
    if (showSplash) {
      return;
    }
    if (this.keyCode == SaveData.keyUp) {
      this.keyCode = 50;
    }
    if (this.keyCode == SaveData.keyDown) {
      this.keyCode = 56;
    }
    if (this.keyCode == SaveData.keyLeft) {
      this.keyCode = 52;
    }
    if (this.keyCode == SaveData.keyRight) {
      this.keyCode = 54;
    }
    if ((this.keyCode == SaveData.keyLeftSoft) || (this.keyCode == SaveData.keyFire)) {
      this.keyCode = 53;
    }
    if (this.actionPending)
    {
      handleKey(this.backGraphics, this.keyCode);
      if ((this.gameState != 2) || (this.actionPending)) {
        return;
      }
    }
    if (showHint)
    {
      showLoadingScreen("Press FIRE to", true);
      if (this.keyCode != 53) {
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
    if (this.keyCode == SaveData.keyRightSoft) {
      switch (this.screenId)
      {
      case 2: 
        this.selectedItem = 3;
        this.keyCode = 53;
        break;
      case 0: 
        MainMidlet.quit();
      }
    }
    switch (this.keyCode)
    {
    case 56: 
      this.selectedItem += 1;
      if (this.selectedItem > this.maxIndex) {
        this.selectedItem = 0;
      }
      break;
    case 50: 
      this.selectedItem -= 1;
      if (this.selectedItem < 0) {
        this.selectedItem = this.maxIndex;
      }
      break;
    case 53: 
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
    if (this.loaded) {
      return;
    }
    drawScreen(this.backGraphics);
    this.maxIndex = (fillMenu(this.screenId) - 1);
    if (this.selectedItem < 0) {
      this.selectedItem = this.maxIndex;
    }
    if (this.selectedItem > this.maxIndex) {
      this.selectedItem = 0;
    }
    Font localFont = Font.getFont(0, 0, 8);
    this.backGraphics.setFont(localFont);
    int j = localFont.getHeight();
    int k = 0;
    int m = this.offsetX + 22;
    int n = this.offsetY + 14 - j / 2;
    int i1 = 16;
    for (int i2 = 0; i2 <= this.maxIndex; i2++)
    {
      this.backGraphics.setColor(255, 255, 255);
      if (i2 == this.selectedItem) {
        this.backGraphics.setColor(255, 0, 0);
      }
      if (((i2 == this.selectedItem ? 1 : 0) & (i2 == 1 ? 1 : 0) & (this.screenId == 0 ? 1 : 0)) != 0) {
        if (((this.levelNumber == 1 ? 1 : 0) & (SaveData.savedGame == 0 ? 1 : 0)) != 0) {
          this.backGraphics.setColor(100, 100, 100);
        }
      }
      this.backGraphics.drawString(this.menuItems[i2], m, n + i1 * i2, 20);
    }
  }
  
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
  
  public void paint(Graphics paramGraphics)
  {
    if (this.needsInit) {
      startGame();
    }
    try
    {
      paramGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
      paramGraphics.drawImage(this.backImage, 0, 0, 20);
    }
    catch (Exception localException) {}
  }
  
  private final void drawMenu(Graphics paramGraphics, byte paramByte1, String paramString, int paramInt1, int paramInt2, byte paramByte2, byte paramByte3)
  {
    int i = 81;
    int j = 72;
    int k = 199;
    int m = 255;
    int n = 255;
    int i1 = 255;
    if (this.gameState == 2)
    {
      i = 1;
      j = 205;
      k = 205;
      m = 0;
      n = 0;
      i1 = 0;
    }
    if (gameWon)
    {
      i = 255;
      j = 228;
      k = 0;
      m = 0;
      n = 0;
      i1 = 0;
    }
    Font localFont = Font.getFont(0, 0, 8);
    paramGraphics.setFont(localFont);
    int i2 = localFont.getHeight();
    int i3 = 0;
    int i4 = 0;
    int i5 = paramByte3 * paramInt2;
    if (paramByte1 != 0)
    {
      try
      {
        paramGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        paramGraphics.setColor(i, j, k);
        paramGraphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        paramGraphics.setColor(0, 0, 0);
        paramGraphics.fillRect(0, 0, this.screenWidth, 12);
        paramGraphics.fillRect(this.screenWidth - 27, this.screenHeight - 9, 27, 9);
        paramGraphics.setColor(255, 255, 255);
        paramGraphics.drawString(paramString, 4, 6 - i2 / 2, 0);
        paramGraphics.drawString("exit", this.screenWidth - 25, this.screenHeight - 4 - i2 / 2, 0);
      }
      catch (Exception localException1) {}
    }
    paramGraphics.setColor(m, n, i1);
    int i6 = 0;
    for (int i7 = this.scrollOffset; (i7 < this.scrollOffset + this.visibleItems) & (i7 < this.itemCount); i7++)
    {
      this.currentLabel = this.menuItems[i7];
      try
      {
        paramGraphics.drawString(this.currentLabel, paramInt1 * paramByte2 + 1, i5 + 9 - i2 / 2, 20);
      }
      catch (Exception localException2) {}
      i5 += paramInt2;
      i6++;
      if (i6 - this.scrollOffset < this.visibleItems) {
        i4++;
      }
    }
    int i8 = this.itemCount;
    int i9 = this.visibleItems * 100 / i8;
    if (i9 > 100) {
      i9 = 100;
    }
    int i10 = this.screenHeight - 30;
    int i11 = 1;
    int i12 = (i10 - i11) * i9 / 100;
    int i13 = i10 - i11 - i12;
    if (i8 > this.visibleItems) {
      this.scrollPos = (this.scrollOffset * 100 / (i8 - this.visibleItems));
    } else {
      this.scrollPos = 100;
    }
    if (this.scrollPos < 0) {
      this.scrollPos = 0;
    }
    if (this.scrollPos > 100) {
      this.scrollPos = 100;
    }
    int i14 = this.scrollPos * i13 / 100;
    paramGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
    paramGraphics.setColor(0, 0, 0);
    paramGraphics.drawRect(this.screenWidth - 5, 15, 3, this.screenHeight - 30);
    paramGraphics.fillRect(this.screenWidth - 5, 16 + i14, 3, i12);
  }
  
  private final void drawCenteredText(String paramString, int paramInt1, int paramInt2, boolean paramBoolean)
  {
    Font localFont = Font.getFont(0, 0, 8);
    this.backGraphics.setFont(localFont);
    int i = 0;
    int j = paramString.length();
    for (int k = 0; k < j; k++)
    {
      char c = paramString.substring(k, k + 1).charAt(0);
      i += localFont.charWidth(c);
    }
    if (paramBoolean) {
      paramInt1 = (this.screenWidth - i) / 2;
    }
    this.backGraphics.drawString(paramString, paramInt1, paramInt2, 20);
  }
  
  private final void resetMenuState()
  {
    this.font = Font.getFont(0, 0, 8);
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
    this.needImage = true;
    this.actionPending = true;
  }
  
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
      this.keyCode = 53;
    }
  }
  
  public final void run()
  {
    try
    {
      if (showSplash)
      {
        this.backGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        Image localImage = Image.createImage("/lz.png");
        this.backGraphics.drawImage(localImage, (this.screenWidth - localImage.getWidth()) / 2 + 6, (this.screenHeight - localImage.getHeight()) / 2, 20);
        localImage = null;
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
    catch (Exception localException) {}
    showSplash = false;
    keyPressed(0);
    playMusic();
  }
  
  private final void wrapText(String paramString, int paramInt, byte paramByte1, byte paramByte2)
  {
    this.backGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
    this.backGraphics.setColor(this.bgRed, this.bgGreen, this.bgBlue);
    this.backGraphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
    this.backGraphics.setColor(255, 255, 255);
    this.backGraphics.drawString("Please wait...", 2, 2, 20);
    repaint();
    serviceRepaints();
    int i = 0;
    int j = -1;
    int k = 0;
    int m = 0;
    int n = paramInt;
    int i1 = 0;
    int i2 = 0;
    int i3 = 0;
    int i4 = 0;
    i2 = paramString.length();
    this.lineHeight = (1 + this.font.getHeight());
    this.cellWidth = this.font.charWidth('W');
    this.visibleItems = (this.screenHeight / this.lineHeight - paramByte2 - 1);
    int i5 = this.screenWidth / this.cellWidth - paramByte1 - 1;
    int i6 = 0;
    int i7 = 8;
    int i8 = 0;
    int i9 = this.cellWidth * i5;
    int i10 = paramByte1;
    int i11 = paramByte2 * this.lineHeight;
    int i12 = i11;
    int i13 = 0;
    this.itemCount = 0;
    byte b = 0;
    for (int i14 = 0; i14 < i2; i14++)
    {
      if ((b >= this.scrollOffset) & (b - this.scrollOffset < this.visibleItems)) {
        i3++;
      }
      i10++;
      String str;
      int i15;
      if (i10 >= n)
      {
        i10 = 0;
        i11 += this.lineHeight;
        n = i5;
        str = paramString.substring(i13 + i6, i14 + 1 + i6 + i8);
        this.currentLabel = str;
        this.menuItems[b] = this.currentLabel;
        i8 = 0;
        b = (byte)(b + 1);
        this.itemCount += 1;
        i13 = i14 + 1;
        if (b - this.scrollOffset < this.visibleItems) {
          i4++;
        }
        if (this.itemCount >= this.maxItems) {
          break;
        }
      }
      if (j != i11)
      {
        j = i11;
        n = i5;
        i15 = i14;
        int i16 = 0;
        for (int i18 = i14 + 1; i18 < i2; i18++)
        {
          String str2 = paramString.substring(i18, i18 + 1);
          int i19 = this.font.charWidth(str2.charAt(0));
          char c2 = str2.charAt(0);
          if (c2 != '{') {
            i16 += i19;
          }
          if (((((c2 == ' ' ? 1 : 0) | (c2 == '\r' ? 1 : 0)) | (c2 == '!' ? 1 : 0) | (c2 == ')' ? 1 : 0) | (c2 == '?' ? 1 : 0) | (c2 == '.' ? 1 : 0) | (c2 == ',' ? 1 : 0) | (c2 == ':' ? 1 : 0) | (c2 == ';' ? 1 : 0)) != 0) && (i16 < i9))
          {
            n = i18 - i14;
            if (i11 == i12) {
              n++;
            }
          }
          if (c2 == '\r') {
            break;
          }
          if (c2 == '{')
          {
            n = i18 - i14;
            i8 = -1;
            if (i11 == i12) {
              n++;
            }
            break;
          }
          if (i16 > i9) {
            break;
          }
        }
      }
    }
    int i20 = this.visibleItems * 100 / b;
    if (i20 > 100) {
      i20 = 100;
    }
    if (b > this.visibleItems) {
      this.scrollPos = (this.scrollOffset * 100 / (b - this.visibleItems));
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
  
  private final void playMusic()
  {
    if (!this.soundEnabled) {
      return;
    }
    SaveData localSaveData = new SaveData();
    byte[] arrayOfByte = localSaveData.readResource("m.mid", 4229);
    localSaveData = null;
    SquadronGame.playMidi(arrayOfByte);
  }
  
  final void showCanvas()
  {
    Display.getDisplay(MainMidlet.instance).setCurrent(this);
    if (this.needsInit) {
      startGame();
    }
    repaint();
    serviceRepaints();
    this.inputBlocked = false;
    this.thread.start();
  }
}
