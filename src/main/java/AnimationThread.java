public final class AnimationThread
  implements Runnable
{
  public long sleepMs;
  private SquadronGame game;
  int tileCursor;
  int idleTicks;
  int pauseTicks;
  int frameTicks;
  static boolean running = true;
  static boolean flashPhase = false;
  static byte bombCountdown = 3;
  int rowOffset;
  int stepLimit;
  int sleepCounter;
  public Thread thread;
  public byte priority = 0;
  int halfWidth;
  int stepCount;
  
  public AnimationThread(SquadronGame paramSquadronGame)
  {
    this.sleepMs = 10L;
    this.sleepCounter = 0;
    this.pauseTicks = 0;
    int i = 0;
    this.idleTicks = i;
    this.frameTicks = i;
    this.game = paramSquadronGame;
    this.thread = new Thread(this);
    running = true;
    this.thread.start();
  }
  
  public AnimationThread(SquadronGame paramSquadronGame, boolean paramBoolean)
  {
    this.sleepMs = 10L;
    this.sleepCounter = 0;
    this.pauseTicks = 0;
    int i = 0;
    this.idleTicks = i;
    this.frameTicks = i;
    this.game = paramSquadronGame;
    this.rowOffset = 0;
    this.stepCount = 0;
    this.tileCursor = 0;
    this.stepLimit = 10;
    this.halfWidth = ((this.game.screenWidth - 96) / 2);
  }
  
  public final void animateTiles()
  {
    int i = 0;
    int j = 0;
    int k = 0;
    int m = 0;
    flashPhase = (!flashPhase);
    if (flashPhase) {
      i = 1;
    }
    int n = 0;
    for (int i1 = 0; i1 < this.game.viewHeight; i1++) {
      for (int i2 = 0; i2 < this.game.viewWidth; i2++)
      {
        if (this.game.showBusy) {
          return;
        }
        if (this.game.debugFlag) {
          return;
        }
        byte b = 0;
        try
        {
          b = this.game.overlayGrid[(i2 + this.game.viewCol)][(i1 + this.game.viewRow)];
        }
        catch (Exception localException1) {}
        if (b == -20) {
          b = 44;
        }
        if ((b >= 32) & (b < 46))
        {
          n = 1;
          this.game.drawEffect(b + i, i2, i1, true);
          if ((b == 44) & flashPhase)
          {
            bombCountdown -= 1;
            if (bombCountdown < 0)
            {
              bombCountdown = 3;
              this.game.objectGrid[(i2 + this.game.viewCol)][(i1 + this.game.viewRow)] = -19;
              this.game.overlayGrid[(i2 + this.game.viewCol)][(i1 + this.game.viewRow)] = -19;
              this.game.redrawArea(i2 + this.game.viewCol, i1 + this.game.viewRow, 1, 1);
            }
          }
        }
      }
    }
    if (n != 0)
    {
      this.game.drawCursor(true);
      this.game.repaint();
      this.game.serviceRepaints();
    }
  }
  
  public final void run()
  {
    this.game.activeFlag = true;
    while (running) {
      try
      {
        if ((!this.game.overviewMode) & (!this.game.gameOver)) {
          animateTiles();
        }
        if (this.game.showBusy) {
          continue;
        }
        for (this.sleepCounter = 0; (this.sleepCounter < this.sleepMs) && (!this.game.showBusy); this.sleepCounter += 1) {
          Thread.sleep(30L);
        }
      }
      catch (Exception localException) {}
    }
    this.game.activeFlag = false;
    System.gc();
  }
}
