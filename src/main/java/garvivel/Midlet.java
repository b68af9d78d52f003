/*
 * Runs a file-based music-video player on the phone's screens. The class holds every screen, the
 * current Player and its controls, and serves as the command, item-state and player listener for
 * them. Loading goes from getRootList, which fills two parallel lists, to a selection in the name
 * list, to a worker thread that calls readNoise. readNoise builds and prefetches a new Player, and
 * the main list's Play entry then starts it. Launch and exit first pass through VservManager, and
 * the main screen appears only when VservManager.startMainApp is set. constructorMainApp must run
 * before any screen or command is used, because it creates display and all the lists and forms.
 */
package garvivel;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet implements CommandListener,  ItemStateListener, PlayerListener {

	private Display display;
	/**
	 * The listener matches commands by identity against these shared static instances, so each
	 * screen must add these same objects.
	 */
	private static final Command loadVideoListCommand = new Command("Load Videolist",Command.SCREEN, 0);
	private static final Command backCommand = new Command("Back", Command.BACK, 0);
	private static final Command doneCommand = new Command("Done", Command.OK, 0);
	private static final Command setVolumeCommand = new Command("Set Volume", Command.SCREEN, 0);
    private static final Command moreAppsCommand = new Command("More free Apps", Command.SCREEN, 0);
    private static final Command aboutCommand = new Command("About us", Command.SCREEN, 0);
	
	
	/**
	 * Static: it starts as the label of main-list item 0, and after a pick it holds that video's
	 * full path, which SelectTrackTask reads when it runs.
	 */
	private static String selectVideoTitle = "  Select Video";
	private List mainList;
	/**
	 * videoList holds full paths and videoNameList holds bare file names; getFileList appends to
	 * both together, so the same index names the same file in each.
	 */
	private List videoList;
	private List videoNameList;
	/**
	 * Only the keys (lower-case extensions without the dot) are consulted when scanning.
	 */
	private Hashtable fileExtensions;
	private Form loadingForm;
	private Form volumeForm;
	private Form aboutForm;
	private Form videoForm;
	private Canvas videoCanvas;	
	public String track;
	private Player player;
	private VolumeControl volumeControl;
	private Gauge volumeGauge;
	/**
	 * Path of the last load attempt; it stays null until the first readNoise and gates the
	 * previous and next entries.
	 */
	private String currentTrack;
	/**
	 * On the gauge's 0–10 scale, not the VolumeControl's 0–100.
	 */
	private int volumeLevel;
	public String url;
    
    //about variables
	private String appName, appVersion, appVendor;
	
	private String selectedTrackName;
	
	/**
	 * Static flags so that a repeated startApp or destroyApp does not build a second VservManager
	 * while one is already running.
	 */
	static Hashtable configHashTable;
	static MIDlet vservMidlet;
	static boolean isStartInstanceRunning;
	static boolean isEndInstanceRunning;

	/**
	 * Once VservManager.startMainApp is true, each later call just shows the main list; before
	 * that, only the first call sets up and calls showAtStart.
	 */
	protected void startApp() {
		//inside startApp ,create and configure the Hashtable with below parameters
		if(VservManager.startMainApp){
			startMainApp();
			return ;
		}
		
		if(isStartInstanceRunning){
			return;
		}
		isStartInstanceRunning=true;
		
		configHashTable = new Hashtable();			
		configHashTable.put("staticAdOnlyOnFailure","false");
		configHashTable.put("staticAdTemplate","staticAd_start.txt");							
		configHashTable.put("zoneId","YOUR_ZONE_ID");									
		configHashTable.put("viewMandatory","true");						
		configHashTable.put("staticAdPosition","0");		
		configHashTable.put("staticAdResource","Your_Resource_Name.Extention");	
		configHashTable.put("supportedScreens","352x288|300x250|216x162|168x126|120x90");		
		configHashTable.put("showAds","true");	
		
		VservManager vservManager = new VservManager(this, configHashTable);
		vservManager.showAtStart();
	}

	/**
	 * vservMidlet is set before the guard, so it always refers to this instance; only the first
	 * call builds the end configuration and calls showAtEnd.
	 */
	public void destroyApp(boolean unconditional) {
		vservMidlet = this;

		if(isEndInstanceRunning)
			return;
		isEndInstanceRunning = true;
		configHashTable = new Hashtable();			
		configHashTable.put("staticAdOnlyOnFailure","false");			
		configHashTable.put("zoneId","YOUR_ZONE_ID");									
		configHashTable.put("viewMandatory","true");						
		configHashTable.put("staticAdResource","Your_Resource_Name.Extention");	
		configHashTable.put("supportedScreens","352x288|300x250|216x162|168x126|120x90");		
		configHashTable.put("staticAdPosition","0");		
		configHashTable.put("staticAdTemplate","staticAd_end.txt");						
		configHashTable.put("showAds","true");
		VservManager vservManager = new VservManager(vservMidlet, configHashTable);
		vservManager.showAtEnd();
	}
	 
    /**
     * Goes through the same path as a platform destroy, so the end-of-app showAtEnd step also runs
     * for a user-requested exit.
     */
    public void exit() {
        destroyApp(true);
       
    }
   
    /**
     * Reports the paused state to the platform; pauseApp calls it only after the main app has
     * started.
     */
    public void pauseMainApp(){
	
        notifyPaused();
    }
   
    /**
     * Needs constructorMainApp to have run first, since display and mainList are null until then.
     */
    protected void startMainApp() {
        display.setCurrent(mainList);       
    }
    
	/**
	 * The checks are not exclusive: after the screen-specific branches, the shared commands are
	 * tested again, so Back or Set Volume from the main list can reach setCurrent twice with the
	 * same target.
	 */
	public void commandAction(Command command,
            Displayable displayable) {  
			
				if (mainList.isShown()) {
                Command cmd = command;
                Midlet owner = this;  
                
				if (cmd == setVolumeCommand) {
                owner.display.setCurrent(owner.volumeForm);
				}
                
                else if (cmd == List.SELECT_COMMAND) {
					
                    // The indices follow the append order in constructorMainApp: 0 pick video, 1
                    // play, 2 stop, 3 pause, 4 backward, 5 forward, 6 previous, 7 next.
                    switch (((List) displayable).getSelectedIndex()) {
   
                      	case 0:   
                        owner.display.setCurrent(owner.videoNameList);
                        break;
        
                      	case 1:   
                       	owner.playNoise();
                       	break;
					
					 	case 2:
                      	owner.stopNoise();
                     	break;
					
					 	case 3:
                    	owner.pauseNoise();
                    	break;

                      	case 4: 
                  	
                    	owner.seek(false); 
                    	break;
					
                    	case 5: 
                    	owner.seek(true);              		
                    	break;
               
                      	// Previous and next take the neighbour in videoList by its selected index,
                      	// and move that selection to the track they load; at either end they do nothing.
                      	case 6:                    	
						// Nothing has been loaded yet, so there is no position in videoList to
						// step from.
						if (owner.getCurrentTrack() == null)
						break;
                       	
							String previousTrack;
					
						if (owner.videoList.getSelectedIndex() < 1 || (previousTrack = owner.videoList.getString(owner.videoList.getSelectedIndex() - 1)) == null)
							break;
							owner.videoList.setSelectedIndex(owner.videoList.getSelectedIndex() - 1, true);
					
					// readNoise opens the file and realizes and prefetches the player, which can
					// block, so it runs off the event thread; because readNoise is synchronized,
					// quick repeated presses load one after another.
					Thread thread = new Thread(new PreviousTrackTask(owner, previousTrack));
							thread.start();
							break;
					
                      	case 7:
							 if (owner.getCurrentTrack() == null)
							break;
                    		
							String nextTrack;
					
							if (owner.videoList.getSelectedIndex() + 1 >= owner.videoList.size() || (nextTrack = owner.videoList.getString(owner.videoList.getSelectedIndex() + 1)) == null)
								break;
						
							owner.videoList.setSelectedIndex(owner.videoList.getSelectedIndex() + 1, true);
					
							// Example: with index 2 selected in a 5-entry list, the path at index
							// 3 is loaded and the selection moves to 3.
							Thread nextThread = new Thread(new NextTrackTask(owner, nextTrack));
							nextThread.start();
							break;
                	}
					
				}
				
            }
		
			// SELECT and Done both load the highlighted entry, and Back returns to the main list
			// without loading.
			if (videoNameList.isShown()) {
				Command cmd = command;
	        	Midlet midlet = this;  
	                
				if (cmd == List.SELECT_COMMAND || cmd == doneCommand) {
				                
					// The bare name becomes the label of main-list item 0; the full path at the
					// same index in videoList goes into selectVideoTitle for SelectTrackTask to
					// read.
					String trackName = midlet.videoNameList.getString(midlet.videoNameList.getSelectedIndex());
					midlet.selectedTrackName = trackName;
					selectVideoTitle = midlet.videoList.getString(midlet.videoNameList.getSelectedIndex());
					midlet.videoList.setSelectedIndex(midlet.videoNameList.getSelectedIndex(), true);
					midlet.setTrackName(trackName);
					
					Thread selectThread = new Thread(new SelectTrackTask(midlet));
					// Asked for before the task starts, so the task's loading screen and error
					// alert come after the main list, not under it.
					midlet.display.setCurrent(midlet.mainList);
					selectThread.start();
	            }
				if(cmd == backCommand){
					midlet.display.setCurrent(midlet.mainList);
				}
	                
			}
			
			if (command == backCommand) {
			            display.setCurrent(mainList);
  				
  			}
		         
            if (command == loadVideoListCommand) {
	              		getRootList();
  			}
		
  			if (command == setVolumeCommand) {
			            display.setCurrent(volumeForm);
  			}	
		
  			if (command == aboutCommand) {
  				display.setCurrent(aboutForm);
  			}
          
            // If the platform cannot hand the request off, the exception is swallowed and the
            // screen stays as it is.
            if (command == moreAppsCommand) {
					 url = "http://java.oms.apps.opera.com/en_us/?vendor_id=YOUR_VENDOR_ID"; 
					try {
						 platformRequest(url); 
					}catch (ConnectionNotFoundException ex) {
					}
            }
	}
	
	/**
	 * Starts only from PREFETCHED, which is where readNoise leaves a new player and where stop
	 * leaves a playing one, so this both starts and resumes playback.
	 */
	public void playNoise() {
        try {
            if (player != null && player.getState() == Player.PREFETCHED) {         
            	player.start();
            }
        } catch (MediaException e) {
        	displayErrorMessage("Something went wrong... :(");
		}

    }
	
	/**
	 * Unlike pauseNoise, this also rewinds to 0, so the next Play starts from the beginning.
	 */
	public void stopNoise() {
        try { 
        
	        if (player != null && player.getState() == Player.STARTED){        	
	        player.stop();
	        player.setMediaTime(0L);
	        }
        } catch (MediaException e) {}
    }
	
	/**
	 * stop() keeps the media position, so a later Play resumes from here; a player that is not
	 * playing is left alone.
	 */
	public void pauseNoise() {
        try { 
        	if (player != null && player.getState() == Player.STARTED){        	
        	player.stop();
        	}
        } catch (MediaException e) {
        	e.printStackTrace();
        }
        
    }
	
	public String getCurrentTrack() {
        return currentTrack;
    }
	
	/**
	 * Synchronized so that concurrent worker threads replace player and volumeControl one at a
	 * time. Only names ending in .mp4 or .3gp (in any case) reach player creation, and any other
	 * name ends with the "not supported" alert.
	 */
	public synchronized void readNoise(String fileName) {
        display.setCurrent(loadingForm);
        stopNoise();
        String mimeType = null;
		String fextension = fileName.substring(fileName.lastIndexOf('.'));
		if (".mp4".equalsIgnoreCase(fextension))
	            mimeType = "audio/mpeg";
		else if (".3gp".equalsIgnoreCase(fextension))
				mimeType = "audio/x-wav";
				
		       
         String type = mimeType;
         // Recorded before the player is built, so it is set even when the load later fails, and
         // previous/next still work from it.
         currentTrack = fileName;
         if ("audio/mpeg".equals(type) || "audio/x-wav".equals(type)) {
            try {
            	
            	 // The previous player is stopped and closed, which releases its stream, before
            	 // this reference is replaced.
            	 if (player != null)
            	 	player.close();
            	 player = Manager.createPlayer(Connector.openInputStream("file://" + fileName), "video/mp4");
            	 player.addPlayerListener(this);
            	 // The order matters: controls are only available once the player is realized, and
            	 // prefetch leaves it in the PREFETCHED state that playNoise requires. Playback
            	 // does not start until the user picks Play.
            	 player.realize();
            	 volumeControl = (VolumeControl) player.getControl("VolumeControl");
	  			 setVolumeLevel(getCurrentVolumeLevel());     
				 player.prefetch();
            	 display.setCurrent(mainList);
            	 return;
            	                 
            } catch (IOException e) {
            	displayErrorMessage("Sorry. Cannot read file");
            	return;
            } catch (MediaException e) {
            	// reported below as an unsupported file type
            } catch (SecurityException e) {
            	displayErrorMessage("Sorry. Access denied");
            	return;
          }
		}
		displayErrorMessage("Sorry. File type not supported");
    }
	
	/**
	 * flag true seeks forward; the step is 2,000,000 microseconds (2 s) either way, and the seek
	 * happens only while the player is playing.
	 */
	public void seek(boolean flag) {
        if (player != null && player.getState() == Player.STARTED)
	       	         
            try {
                    Midlet m = this;
                    long mediaTime;                 
                     if ((mediaTime = m.player.getMediaTime()) != Player.TIME_UNKNOWN)
                     {
                             long target;
                             
                     if (flag)
                             {
                     	    // Example: at 5,000,000 µs, forward targets 7,000,000 µs and backward
                     	    // targets 3,000,000 µs.
                     	    target = mediaTime + 2000000L;                              
                             }else{
                              target = mediaTime - 2000000L;
                             }
                     m.player.setMediaTime(target);
                     }
        } catch (MediaException mediaexception) 
        {
                                          
        }
    }
  
	/**
	 * Replaces only the text of main-list item 0 and keeps its image, so the current video's name
	 * shows in place of the "Select Video" entry.
	 */
	public void setTrackName(String s) {
		Image oldImage = mainList.getImage(0);
		String defaultName = "Dre";
		if(s == null){
			mainList.set(0, defaultName , oldImage);
            return;		
		}
		mainList.set(0, s , oldImage);
        
	}
	
	/**
	 * Maps the 0–10 gauge scale onto VolumeControl's 0–100 range, e.g. 7 becomes 70; with no
	 * control, nothing happens.
	 */
	public void setVolumeLevel(int i) {
       if (volumeControl != null) {
       	volumeControl.setLevel(i*10);
       }
    }
	
	/**
	 * The stored level is also reapplied by readNoise, so each newly loaded player keeps the
	 * chosen volume.
	 */
	public void itemStateChanged(Item item) {
        if (item instanceof Gauge) {
            Gauge source = (Gauge)item;
            volumeLevel = source.getValue();
            setVolumeLevel(volumeLevel);
        }
	}
	
	public int getCurrentVolumeLevel() {
        return volumeLevel;
    }
	
	/**
	 * The video view is fitted to the canvas when playback first starts; a resume keeps that
	 * display mode and shows the canvas again.
	 */
	public void playerUpdate(Player player, String event, Object eventData) {
    if (event.equals(PlayerListener.STARTED)) {
                                
                    Player p = player;
                    Midlet m = this;
        
                    // Audio-only media has no VideoControl. A player takes initDisplayMode once, so
                    // on a resume it throws IllegalStateException and the view keeps its first mode.
                    VideoControl vc = (VideoControl)p.getControl("VideoControl");
                    if (vc != null)
                    try {
                    	vc.initDisplayMode(VideoControl.USE_DIRECT_VIDEO ,videoCanvas);
                                    
                    	vc.setDisplayFullScreen(true);
                    	vc.setVisible(true);
       					
                    }catch(MediaException me) {
                    }catch(IllegalStateException ise) {
                    }
                    
                    m.display.setCurrent(m.videoCanvas);
            } else if (event.equals(PlayerListener.CLOSED)) {
                    
            }
    }
	
	/**
	 * Shows the alert from the display's event queue, after the screen changes asked for before
	 * it, so that readNoise's loading screen cannot come up over it.
	 */
	public void displayErrorMessage(String message) {
        // With a FOREVER timeout the alert stays up until dismissed, after which the main list is
        // shown.
        final Alert alert = new Alert("Something went wrong:(" , message, null, AlertType.INFO);  
            alert.setTimeout(Alert.FOREVER);
            display.callSerially(new Runnable() {
            	public void run() {
            		display.setCurrent(alert,mainList);
            	}
            });
    }	
  
	/**
	 * Scans every mounted root into emptied lists, so loading again lists each video once.
	 */
	public void getRootList() {
	         videoList.deleteAll();
	         videoNameList.deleteAll();
	         try {
	                    Enumeration e = FileSystemRegistry.listRoots();
	   
	                    while (e.hasMoreElements()) {
	      
	                              String root=e.nextElement().toString();
	                              getFileList("file:///"+root);
	                      
	                    }               
	          } catch (SecurityException e) {
	          }
	            
    }
   	
	/**
	 * Scans one directory URL depth-first: subdirectories recurse, and files whose extension is a
	 * key of fileExtensions are appended to both video lists. An IOException shows an error alert
	 * and ends the scan of this directory, while any other exception ends it with no message.
	 */
	public void getFileList(String s) {
		   FileConnection fileconnection = null;
		   try {
                   Midlet owner = this;
                
                   fileconnection = (FileConnection)Connector.open(s,Connector.READ);                                                        
                   Enumeration enumeration;
                   
                  enumeration = fileconnection.list();                                            
               
                  while (enumeration.hasMoreElements())
                  {
                          String entry = (String)enumeration.nextElement();
                          String base = s;
                          Midlet m = owner;
                          FileConnection fileConnection;
                          // Each child connection is opened for its check and closed after it.
                          if ((fileConnection =  (FileConnection) Connector.open(base+entry,Connector.READ)).isDirectory()){
                          		getFileList("file://"+fileConnection.getPath()+entry);
                          }else{
                          
	                          String name = entry;
                          	  int i = name.lastIndexOf('.');
             
                          	  // Example: "Clip.MP4" gives "mp4", which matches; a name without a
                          	  // dot is compared whole.
                          	  String extension = name.substring(i + 1).toLowerCase();
                          			if (m.fileExtensions.containsKey(extension)){	
                                    		m.videoList.append(fileConnection.getPath()+entry,null);
                                    		m.videoNameList.append(entry,null);
                            	} 
                }
                          fileConnection.close();
               }  
                 
        } catch (IOException e) {
             Display.getDisplay(this).setCurrent(new Alert("Error", e.toString(), null, AlertType.ERROR));
        }   catch (Exception e) {
        } finally {
        	// The directory's own connection is closed whether the scan finished, failed or
        	// recursed.
        	try {
        		if (fileconnection != null)
        			fileconnection.close();
        	} catch (IOException e) {}
        }
     
  }
   
    /**
     * Static so that SelectTrackTask can read the path without keeping a reference to the
     * selection.
     */
    static String getSelectVideoTitle() {
        return selectVideoTitle;
    }
	
	/**
	 * Before the main app has started, a pause request is ignored.
	 */
	public void pauseApp() {
		if(!VservManager.startMainApp){ 
			return;
		}
		pauseMainApp();
	}
	
    /**
     * Builds every screen and wires its listeners; display and all the lists and forms stay null
     * until this has run.
     */
    public void constructorMainApp() {
		
		videoCanvas = new VideoCanvas(this);
        volumeLevel = 2;
		display = Display.getDisplay(this);
        Midlet m = this;
        m.mainList = new List("Music Video", List.IMPLICIT);
    
		// If any icon fails to load, the partly filled list is replaced by a text-only one with
		// the same eight entries in the same order, so the switch indices still hold.
		try{
				Image musicImage;
                musicImage = Image.createImage("/res/music.png");
                
				Image playImage = Image.createImage("/res/play.png");
				Image stopImage = Image.createImage("/res/stop.png");
				Image pauseImage = Image.createImage("/res/pause.png");
				Image nextImage = Image.createImage("/res/next.png");
				Image previousImage = Image.createImage("/res/previous.png");
				Image backwardImage = Image.createImage("/res/backward.png");
				Image forwardImage = Image.createImage("/res/forward.png");
				                		
               	m.mainList.append(selectVideoTitle, musicImage);
                m.mainList.append("  Play", playImage);
                m.mainList.append("  Stop", stopImage);
                m.mainList.append("  Pause", pauseImage);
                m.mainList.append("  Backward", backwardImage);
                m.mainList.append("  Forward", forwardImage);                    
                m.mainList.append("  Previous Video", previousImage);
                m.mainList.append("  Next Video", nextImage);
						
		}catch (IOException e){
			String[] labels;
                labels = (new String[] {
						selectVideoTitle, 	
                        "  Play", "  Stop", "  Pause", "  Backward", "  Forward", "  Previous Video", "  Next Video"
                });
                m.mainList = new List("Music Video", List.IMPLICIT, labels, null);
		}
			m.mainList.addCommand(moreAppsCommand);
			m.mainList.addCommand(loadVideoListCommand);
            m.mainList.addCommand(setVolumeCommand);
			m.mainList.addCommand(aboutCommand);
			m.mainList.setCommandListener(m);
		
		Midlet about = this;
        // These values come from the application descriptor or manifest, and each is null if that
        // attribute is absent.
        about.appName = m.getAppProperty("MIDlet-Name");
        about.appVersion = about.getAppProperty("MIDlet-Version");
        about.appVendor = about.getAppProperty("MIDlet-Vendor");
        about.aboutForm = new Form("About");
		about.aboutForm.append(new StringItem("Name: ",about.appName));
		about.aboutForm.append(new StringItem("Version: ",about.appVersion));
		about.aboutForm.append(new StringItem("Developed by: ",about.appVendor));
		about.aboutForm.append(new StringItem("Contact e-mail: ", "contact@example.com"));
		about.aboutForm.addCommand(backCommand);
		about.aboutForm.setCommandListener(about);	
        
        Midlet media = this;
        // Extensions are stored lower-case because getFileList lower-cases each file's extension
        // before the lookup.
        media.fileExtensions = new Hashtable();
        media.fileExtensions.put("mp4", "video/mp4");
        media.fileExtensions.put("3gp", "video/3gp");
        
		media.videoNameList = new List("Video Name",List.IMPLICIT);
		media.videoNameList.addCommand(backCommand);
		media.videoNameList.addCommand(doneCommand);
		media.videoNameList.setCommandListener(media);
		
		videoForm = new Form("mira video");
		videoForm.addCommand(backCommand);
		videoForm.setCommandListener(this);
        videoCanvas.setTitle("mira Video");
        videoCanvas.addCommand(backCommand);
        videoCanvas.setCommandListener(this);
        
		media.videoList = new List("Videolist",List.IMPLICIT);
		media.videoList.addCommand(backCommand);
		
        media.volumeForm = new Form("Set Volume");
 		// Interactive gauge with range 0–10 that starts at 2, matching the initial volumeLevel.
 		media.volumeGauge = new Gauge("volume",true, 10, 2);
 		media.volumeForm.append(media.volumeGauge);
 		media.volumeForm.addCommand(backCommand);
		media.volumeForm.setCommandListener(media);
		media.volumeForm.setItemStateListener(media);
		
		// Shown by readNoise while a player is being built.
		media.loadingForm = new Form("Neltfix Video");
		media.loadingForm.append("loading...");
    }    
}
