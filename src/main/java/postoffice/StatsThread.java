package postoffice;

import java.util.Date;

/*
 * fires off periodic updates to help diagnose PO details
 */
class StatsThread extends Thread {
    /**
     * Only an interrupt sets this within the class.
     */
    public boolean stopped = false; 
    Date startTime;
    PostOffice postOffice;
    private double lastReportSeconds = 0;
    public StatsThread(PostOffice po) {
        postOffice = po;
    }

    public void run() {
        startTime = new Date();
        
        System.out.println("starting StatsThread: " + startTime.toGMTString());
        double secs = 0;
        // Checks once a second but reports only after more than 60 seconds since the last report,
        // e.g. at about 61, 122 and 183 seconds.
        while (!stopped) {
            try {
                sleep(1000); // no real need to run faster than this 
                secs = elapsedSeconds(new Date());
                // only do something if we haven't done enough stuff in last 60 seconds
                if (secs > (lastReportSeconds + 60)) { // one minute in between prints...
                    lastReportSeconds = secs;
                System.out.println("elapsed time: " + secs + " seconds " + postOffice.toString());
                // periodic snapshot of PO's subscribers 
                postOffice.subscriberRollCall();
                }
            } catch (InterruptedException e) {
                stopped = true;
                System.out.println("PO.StatsThread interrupted...");
            }
        }
        // Clears the subscriber list, so entries made before the thread ends stop being reported.
        postOffice.closeStats();
        System.out.println("PO.StatsThread exiting");
    }
  // elapsedTime routine
    public double elapsedSeconds(Date endTime) {
        // Millisecond difference as seconds: 61500 ms gives 61.5.
        return (double) (endTime.getTime() - startTime.getTime()) / 1000.0; // milliseconds, thats all we got
    }
}
