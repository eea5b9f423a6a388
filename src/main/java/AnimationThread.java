/**
 * Runs a loop on its own thread, started only by the one-argument constructor, that redraws
 * animated overlay cells of the game view and then waits. Each animateTiles pass flips a shared
 * flash phase, draws visible cells coded 32 to 45 with that phase added to the code, and uses a
 * shared countdown to replace a code-44 cell with -19. The static running flag stops the loop.
 */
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
  /**
   * Shared by all instances; it drops once per code-44 cell drawn on a flash pass, so from 3 it
   * fires on the fourth drop (2, 1, 0, -1) and then resets to 3.
   */
  static byte bombCountdown = 3;
  int rowOffset;
  int stepLimit;
  int sleepCounter;
  public Thread thread;
  public byte priority = 0;
  int halfWidth;
  int stepCount;
  
  public AnimationThread(SquadronGame game)
  {
    // Counts 30 ms sleeps rather than milliseconds, so 10 gives about 300 ms between passes.
    this.sleepMs = 10L;
    this.sleepCounter = 0;
    this.pauseTicks = 0;
    this.idleTicks = 0;
    this.frameTicks = 0;
    this.game = game;
    this.thread = new Thread(this);
    running = true;
    this.thread.start();
  }
  
  public AnimationThread(SquadronGame game, boolean paramBoolean)
  {
    this.sleepMs = 10L;
    this.sleepCounter = 0;
    this.pauseTicks = 0;
    this.idleTicks = 0;
    this.frameTicks = 0;
    this.game = game;
    this.rowOffset = 0;
    this.stepCount = 0;
    this.tileCursor = 0;
    this.stepLimit = 10;
    this.halfWidth = ((this.game.screenWidth - 96) / 2);
  }
  
  public final void animateTiles()
  {
    int frameShift = 0;
    flashPhase = (!flashPhase);
    if (flashPhase) {
      frameShift = 1;
    }
    int drawn = 0;
    for (int row = 0; row < this.game.viewHeight; row++) {
      for (int col = 0; col < this.game.viewWidth; col++)
      {
        if (this.game.showBusy) {
          return;
        }
        if (this.game.debugFlag) {
          return;
        }
        byte cell = 0;
        try
        {
          // Cells off the grid near an edge throw, are caught and stay 0, so they are skipped.
          cell = this.game.overlayGrid[(col + this.game.viewCol)][(row + this.game.viewRow)];
        }
        catch (Exception e) {}
        if (cell == -20) {
          cell = 44;
        }
        if ((cell >= 32) & (cell < 46))
        {
          drawn = 1;
          this.game.drawEffect(cell + frameShift, col, row, true);
          if ((cell == 44) & flashPhase)
          {
            bombCountdown -= 1;
            if (bombCountdown < 0)
            {
              bombCountdown = 3;
              this.game.objectGrid[(col + this.game.viewCol)][(row + this.game.viewRow)] = -19;
              this.game.overlayGrid[(col + this.game.viewCol)][(row + this.game.viewRow)] = -19;
              this.game.redrawArea(col + this.game.viewCol, row + this.game.viewRow, 1, 1);
            }
          }
        }
      }
    }
    // A pass that drew nothing does not repaint.
    if (drawn != 0)
    {
      this.game.drawCursor(true);
      this.game.repaint();
      this.game.serviceRepaints();
    }
  }
  
  public final void run()
  {
    this.game.animationRunning = true;
    while (running) {
      try
      {
        if ((!this.game.overviewMode) & (!this.game.gameOver)) {
          animateTiles();
        }
        // While busy, the wait is skipped and the loop polls again at once.
        if (this.game.showBusy) {
          continue;
        }
        for (this.sleepCounter = 0; (this.sleepCounter < this.sleepMs) && (!this.game.showBusy); this.sleepCounter += 1) {
          Thread.sleep(30L);
        }
      }
      catch (Exception e) {}
    }
    this.game.animationRunning = false;
    System.gc();
  }
}
