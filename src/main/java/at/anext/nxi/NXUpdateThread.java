/*
 * Background thread that calls NXI.doUpdate repeatedly until stopMe is called, logging each start
 * and stop with a per-instance number.
 */
package at.anext.nxi;

public class NXUpdateThread extends Thread {
  private static int counter = 0;
  /**
   * Numbers instances 1, 2, 3… in order of construction.
   */
  private int id = ++counter;
  /**
   * Volatile so that stopMe, called from another thread, is seen by the loop; the loop exits only
   * after the current doUpdate returns.
   */
  private volatile boolean keepRunning = true;
  private boolean running = false;
  private boolean stopped = false;
  private NXI nxi;

  public NXUpdateThread(NXI nxi){
    super.setName("UpdateThread");
    this.nxi = nxi;
  }

  public boolean isStopped() {
    return stopped;
  }

  public boolean isStopping(){
    return !keepRunning;
  }

  public void stopMe(){
    keepRunning = false;
  }

  public boolean isRunning() {
    return running;
  }

  @Override
  public void run() {
    NXI.log.info("update thread started: "+id);
    while (keepRunning) {
      running = true;
      try {
        nxi.doUpdate();
      } catch (Exception exc) {
        NXI.log.warn(exc);
        try {
          // We'll simply wait a bit before retrying.
          Thread.sleep(5000);
        } catch (Exception ign) {
          // simply ignore
        }
      }
    }
    NXI.log.info("update thread stopped: "+id);
    running = false;
    stopped = true;
  }
}
