/*
 * Plays named sounds from bundled resources through MIDP media players, keeping one Player per
 * name in arrays that share indexes with the name list. The constructor works out the resource
 * directory, file suffix and a content type the device supports. Then setSoundNames sizes the
 * arrays and loadSounds creates and prefetches a player for each name. enqueue starts a worker
 * thread that plays queued names in order, waiting while the relevant players are busy and
 * dropping entries that waited too long. stopAll sets the stopped flag, which ends the worker
 * loop, and stops every player.
 */
package net.ixtalio.api;

import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class BasicSoundManager implements Runnable {
	
	private String defaultPath="/sounds";
	private String defaultMimeType="audio/mpeg";
	private String defaultExtension="mp3";
	
	/**
	 * run discards a queued entry older than this many milliseconds instead of playing it late.
	 */
	private long maxQueueAgeMillis=1000;
	
	public BasicSoundManager()
	{
		// configure sound environment
		configure(defaultPath, defaultMimeType, defaultExtension);
	}
	
	/**
	 * Adds a leading slash and removes one trailing slash, so "sounds/" becomes "/sounds". The
	 * suffix gets a leading dot, so "MP3" becomes ".mp3". contentType can come out null, and then
	 * loadSounds refuses to load anything.
	 */
	private void configure(String path,String mime,String extension)
	{
		this.mimeType=mime.toLowerCase();
		// determine base path
		basePath="";
		if(!path.startsWith("/"))
		{
			basePath="/";
		}
		if(path.endsWith("/"))
		{
			path=path.substring(0, (path.length()-1));
		}
		basePath+=path.toLowerCase();
		// determine filename extension
		if(extension.startsWith("."))
		{
			fileExtension=extension.toLowerCase();
		} else {
			fileExtension="."+extension.toLowerCase();
		}
		// determine mime type
		contentType=findMimeType(mime);
		
		// report config
		System.out.println("BasicSoundManager: "+mimeType+" ("+fileExtension+") ["+basePath+"]");
		System.out.println("BasicSoundManager: Compatible MIME type "+contentType);
		
		// check whether mixing is supported
		try
		{
			// If reading the property throws, the exception is caught and mixingSupported stays
			// false.
			String s=System.getProperty("supports.mixing");
			if(s!=null) if(s.equals("true")) {
				mixingSupported=true;
				System.out.println("BasicSoundManager: Device supports sound mixing");
			}
		} catch (Exception e) {}
		
	}
	
	/**
	 * Must be called before loadSounds, because it replaces the players array with empty slots of
	 * the same length as the names.
	 */
	public void setSoundNames(String[] names)
	{
		this.soundNames=new String[names.length];
		this.players=new Player[names.length];
		for(int i=0;i<soundNames.length;i++)
		{
			soundNames[i]=names[i];
		}
	}
	
	/**
	 * The manager starts stopped, so the first call runs start, which creates and empties the
	 * queue. Name and timestamp go into two parallel vectors at the same index.
	 */
	public void enqueue(String name)
	{
		if(this.stopped) this.start();
		queuedNames.addElement(name);
		queuedTimes.addElement(new Long(System.currentTimeMillis()));
	}
	
	/**
	 * Each call launches a new worker. Any earlier worker leaves its loop because the worker field
	 * no longer points at its thread.
	 */
	public void start()
	{
		if(this.queuedNames==null)
		{
			queuedNames=new Vector();
			queuedTimes=new Vector();
		}
		queuedNames.removeAllElements();
		queuedTimes.removeAllElements();
		this.stopped=false;
		worker=new Thread(this);
		worker.start();
	}
	
	/**
	 * Polls the head of the queue about every 100 ms. Each pass either purges a stale entry or
	 * plays the next one once it is free to play.
	 */
	public void run() {
		long curTime=0;
		String name=null;
		while(!this.stopped && worker==Thread.currentThread())
		{
			try
			{
				curTime=System.currentTimeMillis();
				// check for next pending sound
				if(!queuedNames.isEmpty())
				{
					name=(String)queuedNames.firstElement();					
					// test if sound timed out
					if( curTime - ((Long)queuedTimes.firstElement()).longValue() > maxQueueAgeMillis)
					{
						// purge sound
						queuedNames.removeElementAt(0);
						queuedTimes.removeElementAt(0);
					} else {
						// test if any sounds are playing
						boolean soundFree=true;
						// With mixing, only the player for the same name blocks the queue. Without
						// mixing, any started player blocks it. Example: "jump" queued while
						// "coin" plays starts at once with mixing, and waits without it.
						for(int i=0;i<soundNames.length;i++)
						{
							if(mixingSupported)
							{
								if(soundNames[i].equals(name)) {
									if(players!=null) if(players[i]!=null) {
										if(players[i].getState()==Player.STARTED)
										{
											soundFree=false;
											break;
										}
									}
								}
							} else {
								if(players!=null) if(players[i]!=null) {
									if(players[i].getState()==Player.STARTED)
									{
										soundFree=false;
										break;
									}
								}								
							}
						}
						// if no sounds playing, start next pending sound and purge queued entry
						if(soundFree)
						{
							// purge sound
							queuedNames.removeElementAt(0);
							queuedTimes.removeElementAt(0);
							playSound(name);
						}
					}
				}
				// Any exception in one pass is swallowed, and the loop keeps polling.
				Thread.sleep(100); // pause between checks
			} catch (Exception e) {}
		}
	}
	
	/**
	 * Builds each resource name as basePath + "/" + name + suffix, for example "/sounds/jump.mp3".
	 * If creating a player fails, the error is appended to errorLog and the slot keeps its earlier
	 * value.
	 */
	public void loadSounds()
	{
		if(this.players==null || soundNames==null) return;
		
		if(this.contentType==null)
		{
			System.out.println("BasicSoundManager: Incompatible sound format "+mimeType);
			return;
		}
		
		if(this.loadOnPlayback)
		{
			System.out.println("BasicSoundManager: Sounds loaded on playback");
			return;
		}

		for(int i=0;i<soundNames.length;i++){
			try
			{
				String fileName=basePath+"/"+soundNames[i]+fileExtension;			
				players[i]=Manager.createPlayer(this.getClass().getResourceAsStream(fileName),contentType);
				if(players[i]!=null) players[i].prefetch();
			} catch (Exception e) {
				System.out.println(e.toString());
				errorLog+=e.toString()+"\n";
			}
		}
		
	}
	
	/**
	 * Only the first slot whose name matches is used, and an unknown name does nothing. With
	 * loadOnPlayback, any existing player is closed and a fresh one is created and realized before
	 * it starts.
	 */
	public void playSound(String name)
	{
		if(this.players==null || soundNames==null) return;

		for(int i=0;i<soundNames.length;i++)
		{
			if(soundNames[i].equals(name))
			{
				// load sound if required
				if(this.loadOnPlayback)
				{
					try
					{
						// deallocate any loaded sound
						if(players[i]!=null)
						{
							// The MediaException from stop is ignored so that deallocate and close
							// still run.
							try {players[i].stop();} catch (MediaException e) {}
							players[i].deallocate();
							players[i].close();
							players[i]=null;
						}
						String fileName=basePath+"/"+name+fileExtension;			
						players[i]=Manager.createPlayer(this.getClass().getResourceAsStream(fileName),contentType);
						players[i].realize();
					} catch (Exception e) {
						errorLog+=e.toString()+"\n"; 
					}
				}
				// set volume
				if(this.volumeEnabled)
				{
					try
					{
						// volume has already been clamped to 0–100 by setVolume.
						if(players[i]!=null) ((VolumeControl)players[i].getControl("javax.microedition.media.control.VolumeControl")).setLevel(volume);
					} catch (Exception e) {
						System.out.println("Unable to set volume: "+e.toString());
					}
				}
				// play sound
				try
				{
					if(players[i]!=null) players[i].start(); 
				} catch (Exception e) {
					errorLog+=e.toString()+"\n"; 
				}
				break;
			}
		}
		
	}
	
	/**
	 * The worker exits at its next loop check. Players are only stopped, not released, so
	 * playSound can start them again.
	 */
	public void stopAll()
	{
		this.stopped=true;
		
		if(this.players==null) return;

		for(int i=0;i<soundNames.length;i++)
		{
			try
			{	
				if(players[i]!=null) players[i].stop();
			} catch (MediaException e) {
				errorLog+=e.toString()+"\n"; 
			}
		}
	}
	
	/**
	 * Compares the lowercased, trimmed type against the device's list in two passes: first an
	 * exact match, then any alias in the same family. Device entries are compared exactly as
	 * listed. Example: a request for "audio/mp3" on a device listing "audio/x-mpeg" but not
	 * "audio/mp3" returns "audio/x-mpeg". Returns null when nothing matches.
	 */
	public String findMimeType(String mimeType)
	{
		// determine compatible mime type
		String testType=mimeType.toLowerCase().trim();
		String[] mimeTypes=Manager.getSupportedContentTypes(null);
		for(int i=0;i<mimeTypes.length;i++)
		{
			// if an exact match is found, then use it
			if(testType.equals(mimeTypes[i])){
				return mimeTypes[i];
			}
		}
		for(int i=0;i<mimeTypes.length;i++)
		{
			// try to find compatible variant of this mime type
			if(testType.equals("audio/mp3")||testType.equals("audio/mpeg"))
			{
				if( mimeTypes[i].equals("audio/mpeg") ||
					mimeTypes[i].equals("audio/x-mpeg") ||
					mimeTypes[i].equals("audio/mpeg3") ||
					mimeTypes[i].equals("audio/x-mpeg3") ||
					mimeTypes[i].equals("audio/mp3") ||
					mimeTypes[i].equals("audio/x-mp3") ||
					mimeTypes[i].equals("audio/mpg") ||
					mimeTypes[i].equals("audio/x-mpg")
					)
				{
					return mimeTypes[i];
				}
			}
			if(testType.equals("audio/wav")||testType.equals("audio/x-wav"))
			{
				if( mimeTypes[i].equals("audio/wav") ||
					mimeTypes[i].equals("audio/x-wav")
					)
				{
					return mimeTypes[i];
				}
			}
			if(testType.equals("audio/midi")||testType.equals("audio/mid"))
			{
				if( mimeTypes[i].equals("audio/mid") ||
					mimeTypes[i].equals("audio/x-mid") ||
					mimeTypes[i].equals("audio/midi") ||
					mimeTypes[i].equals("audio/x-midi")
					)
				{
					return mimeTypes[i];
				}
			}
			if(testType.equals("audio/x-smaf")||testType.equals("audio/mmf"))
			{
				if( mimeTypes[i].equals("audio/mmf") ||
					mimeTypes[i].equals("audio/x-mmf") ||
					mimeTypes[i].equals("application/x-smaf") ||
					mimeTypes[i].equals("application/x-smaf-audio") ||
					mimeTypes[i].equals("application/vnd.smaf")
					)
				{
					return mimeTypes[i];
				}
			}
			if(testType.equals("application/x-smaf-audio")||testType.equals("application/x-smaf-phrase"))
			{
				if( mimeTypes[i].equals("audio/mmf") ||
					mimeTypes[i].equals("audio/x-mmf") ||
					mimeTypes[i].equals("audio/x-smaf")
					)
				{
					return mimeTypes[i];
				}
			}
			if(testType.equals("audio/aac")||testType.equals("audio/m4a"))
			{
				if( mimeTypes[i].equals("audio/aac") ||
					mimeTypes[i].equals("audio/m4a") ||
					mimeTypes[i].equals("audio/mp4") ||
					mimeTypes[i].equals("audio/x-mp4")
					)
				{
					return mimeTypes[i];
				}
			}		
		}

		// no compatible match found
		return null;
	}
	
	/**
	 * Once enabled, the volume is applied on every call to playSound.
	 */
	public void enableVolume()
	{
		this.volumeEnabled=true;
	}
	
	/**
	 * Out-of-range input is clamped: 150 becomes 100 and -5 becomes 0. The new value is used from
	 * the next playSound.
	 */
	public void setVolume(int v)
	{
		if(v>100) v=100;
		if(v<0) v=0;
		this.volume=v;
	}
	
	/**
	 * Field initialisers run in textual order before the constructor body, so these read the
	 * defaults above, and configure then overwrites them.
	 */
	private String basePath=defaultPath;
	private String mimeType=defaultMimeType;
	private String fileExtension=defaultExtension;
	private int volume=100;
	private boolean volumeEnabled=false;
	/**
	 * Until setSoundNames runs, there is one entry, "none", with one empty player slot.
	 */
	private String soundNames[]={"none"};
	private Player players[]=new Player[soundNames.length];
	private String contentType=mimeType; 
	private Vector queuedNames=null;
	private Vector queuedTimes=null;
	/**
	 * run compares this against its own thread to tell when it has been replaced.
	 */
	private volatile Thread worker=null;
	private volatile boolean stopped=true;
	private boolean mixingSupported=false;
	/**
	 * Gains one line for each exception caught while loading, playing or stopping.
	 */
	public String errorLog="";
	/**
	 * When true, players are created on each playSound call instead of in loadSounds.
	 */
	private boolean loadOnPlayback=false;
	
}
