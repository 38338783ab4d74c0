/*
 * Runs one of two timer modes on its own thread. With an applet it sleeps in delay steps until
 * isRunning turns false and sends nothing. With a choice it sleeps delay milliseconds, then passes
 * message to timerMessage, once or repeatedly until stopped is set.
 */
package unnamed;

class TimerThread extends Thread {
  AdvChoice choice;
  int delay;
  int message;
  boolean repeating;
  boolean stopped = false;
  boolean finished = false;
  SupportApplet applet;

  public TimerThread(AdvChoice choice, int delay, int message, boolean repeating) {
    this.choice = choice;
    this.delay = delay;
    this.message = message;
    this.repeating = repeating;
  }

  /**
   * A SupportApplet's timer: it only ticks, once a second, while the applet is running.
   */
  public TimerThread(SupportApplet applet) {
    this.applet = applet;
    delay = 1000;
  }

  public void run() {
    while (applet != null && applet.isRunning()) {
      try {
        Thread.sleep(delay);
      }
      catch (Exception e) {
      }
    }
    while (applet == null && !stopped) {
      try {
        if (!stopped) {
          Thread.sleep(delay);
        }
      }
      catch (Exception e) {
      }

      if (!stopped) {
        choice.timerMessage(message);
      }
      if (!repeating) {
        break;
      }
    }
    // Set on every exit, in both modes.
    finished = true;
  }
}
