/*
 * Runs a game MIDlet that shows a GameScreen, plays looping background MIDI while sound is
 * enabled, and keeps the sound option as a one-byte record in the "optiondb" record store. The
 * constructor loads the saved option before it creates and shows the screen. The display, screen
 * and instance are held in static fields that exitApp and the option methods use. exitApp stops
 * the screen's thread before destroying the MIDlet.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class MyMIDlet extends MIDlet {
  private static Display display;
  /**
   * Set in the constructor; exitApp depends on it still being set.
   */
  public static MyMIDlet midlet;
  private static GameScreen mainScreen;

  /**
   * Stays true when no option record has been saved yet or when loading fails.
   */
  public static boolean soundEnabled = true;
  public static Player backgroundPlayer;
  
  public MyMIDlet() {
	  loadOptions();        
      midlet = this;
    display = Display.getDisplay(this);
    mainScreen = new GameScreen();
    display.setCurrent(mainScreen);
  }

  /**
   * Empty because the constructor has already shown the screen.
   */
  public final void startApp() {}

  public final void pauseApp() {
	  // Closes the player, so resuming the app does not restart the music unless playMusic is
	  // called again.
	  stopMusic();
      notifyPaused();
  }

  public final void destroyApp(boolean unconditional) {
    display.setCurrent(null);
    notifyDestroyed();
  }
  
  public static final void exitApp() {
      mainScreen.stopThread();
      midlet.destroyApp(true);
      midlet = null;
  }
  
  public final void playMusic() {
      if (soundEnabled == false) { 
          stopMusic(); return; 
      }
            
      try {                
          // An existing player that is not started is closed and cleared here. Only a later call,
          // finding no player, creates and starts a new one.
          if (backgroundPlayer != null) {
              if (backgroundPlayer.getState() != Player.STARTED) {
                  backgroundPlayer.close();
                  backgroundPlayer = null;
              }
          } else {
	          InputStream is = getClass().getResourceAsStream("/background.mid");
	          backgroundPlayer = Manager.createPlayer(is, "audio/midi");
	          backgroundPlayer.realize();
	          // A loop count of -1 makes the MIDI repeat indefinitely.
	          backgroundPlayer.setLoopCount(-1);
	          backgroundPlayer.start();
          }
      } catch (Exception e) {
          System.out.println("sound error");
          stopMusic(); 
      }
  }

  public final void stopMusic() {
	  try {
		  if (backgroundPlayer != null) {
              backgroundPlayer.close();
              backgroundPlayer = null;
              System.gc();
          }
	  } catch (Exception e) {}
  }
  
  public static final void saveOptions() {
	  RecordStore rs = null;
	  try {
		  // The store holds only the current option record, replaced in place, so a write that
		  // fails keeps the previous one.
		  rs = RecordStore.openRecordStore("optiondb", true);            
		  byte[] data = new byte[1];
		  // Enabled is stored as 1 and disabled as 0. loadOptions treats only 1 as enabled.
		  data[0] = (byte)(soundEnabled ? 1 : 0);            
		  replaceRecord(rs, data);
		  rs.closeRecordStore();
	  } catch (Exception e) {
		  closeStore(rs);
	  }
  }

  // Replaces the store's one record, or adds it to an empty store. The old record stays until the
  // new one is in.
  static final void replaceRecord(RecordStore rs, byte[] data) throws RecordStoreException {
	  RecordEnumeration re = rs.enumerateRecords(null, null, false);
	  if (re.hasNextElement()) {
		  rs.setRecord(re.nextRecordId(), data, 0, data.length);
	  } else {
		  rs.addRecord(data, 0, data.length);
	  }
	  re.destroy();
  }

  // Closes a store that a failed write left open. One that is closed already throws, and that is
  // ignored.
  static final void closeStore(RecordStore rs) {
	  try {
		  if (rs != null) {
			  rs.closeRecordStore();
		  }
	  } catch (Exception e) {}
  }
  
  public static final void loadOptions() {
	  try {
		  RecordStore rs = RecordStore.openRecordStore("optiondb", true);
		  // An empty store leaves soundEnabled at its current value.
		  if (rs.getNumRecords() > 0) {
			  RecordEnumeration re = rs.enumerateRecords(null, null, false);
			  byte[] data = re.nextRecord();            
			  // Only the first byte of the first enumerated record is read.
			  soundEnabled = (data[0] == 1); 
			  re.destroy();               
		  }
		  rs.closeRecordStore();
	  } catch (Exception e) {}
  }
}
