package unnamed;

import java.util.Enumeration;

/**
 * Waits for the other applets to finish starting, then applies a named state once. Setting
 * stopRequested ends run() at its next check.
 */
class AppletStartWaiter extends Thread {
        /** name used when applying state */
	String stateName;
        /** SaveState object for the applet */
        SAE_SaveState saveState;
        /** Flag set to true to stop loop */
	volatile boolean stopRequested=false;
	/** Autosave enable state from main applet */
	boolean savedFlag;
	/**
	 * Create object to manage starting the applets.
	 * Arguments are the name of the state to apply once all applets
	 * have started, and the SaveState object holding the applets.
	 * Autosave is disabled until the start-up has finished.
	 */
	public AppletStartWaiter(String st, SAE_SaveState s) {
		stateName = st;
		saveState = s;
		savedFlag = saveState.autoSaveEnabled;
		// Autosave stays off until the end of run(). The early returns on stopRequested skip the
		// restore, so it stays off in that case.
		saveState.autoSaveEnabled = false;
	}
	
	/**
	 * Wait for the applets to start, then apply the named state.
	 */
	public void run() {
		// Phase 2: wait for FieldApplet LoaderApplet to load
		int i = 0;
		// At most 100 polls 250 ms apart, about 25 seconds. After that it goes on even if
		// FieldApplet never appeared.
		while (i < 100) {
			try { 
                // A failure while collecting applets is ignored, and the next pass simply tries
                // again.
                saveState.getApplets();
			} catch (Exception e) {}
			if (saveState.appletsById.get("FieldApplet") != null) break;
			try { Thread.sleep(250); } catch (InterruptedException e) {}
			if (stopRequested) return;
			i++;
		}
		System.out.println("FieldApplet started, num applets: " + saveState.appletsById.size());

		// Phase 3; apply start_state preset to FieldApplet.
		HoneycombLoader al = 
			(HoneycombLoader) saveState.appletsById.get("FieldApplet");
		Object [] start_state = {"start_state"};
            // Null here means the first wait timed out, so the start_state preset is skipped.
            if (al != null) {
                al.setState(start_state);
            }

		// Phase 5: wait all applets to complete load or death; or on 100 iterations, 
		// go ahead anyway and just apply the state
		i = 0;
		// Up to 100 passes one second apart, about 100 seconds. After that the state is applied
		// even if some applets never reported started.
		while (i < 100) {
			if (stopRequested) return;

			boolean startNotDone = false;          
			try { saveState.getApplets(); } catch (Exception e) {}
			Enumeration shenum = saveState.appletsById.keys();
			System.out.println("testing all loaded applets for start done flag:");
			while (shenum.hasMoreElements()) {
				// Every registered applet is cast to HoneycombLoader.
				al = (HoneycombLoader) saveState.appletsById.get(shenum.nextElement());
				if (al.started()) {
                    System.out.println("applet: " + al.getName() + " started");
                } else {
                    System.out.println("applet: " + al.getName() + " start not done");
                    startNotDone = true;
                }
			}
			System.out.println("");
			if (startNotDone == false) break;
			System.out.println("some applets not started: waiting...");
			System.out.println("");
			try { Thread.sleep(1000); } catch (InterruptedException e) {}
			i++;
		}
		if (stopRequested) return;

		// Phase 6: apply the named state to the applets
		if (saveState.applet.hasState) {
			// startingUp is true only while applyState runs.
			saveState.startingUp = true;
			saveState.applyState(stateName);
			saveState.startingUp = false;
		}
		
		// Phase 7: applet initialisation complete, restore autoSave flag
		saveState.autoSaveEnabled = savedFlag;
	}
}
