import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class MusicPlayer { 
	private static Player player;
 static int counter =0 ;
 
 static int  flag=0; 
  
 /**
  * Sets the shared static player that play, stop and close use; play and stop do nothing until
  * one instance has built it, and close needs it built.
  */
 public MusicPlayer() {  
	
	final InputStream is = getClass().getResourceAsStream("/mid/bg1.mid");

	try { 
		player = Manager.createPlayer(is, "audio/midi");
		player.realize();
		player.prefetch();
		// Loop the background music forever
		player.setLoopCount(-1); 
	} catch (Exception e) {
		e.printStackTrace();
	}
} 
	public static void play() {  
		 // A failed load in the constructor leaves no player: then there is no music.
		 if (player == null) {
			 return;
		 }
		 // After stop the state is no longer STARTED, so the check below always lets start run.
		 stop();
		try {
			if (player.getState() != Player.STARTED){   
				System.out.println("s");
				player.start(); 
			}
		} catch (MediaException e) { } 
	}
	 public final static void stop() {
		 if (player == null) {
			 return;
		 }
		try { 
			player.stop(); 
		} catch (MediaException e) { }
	} 

	public final static void close() {
		 player.close();
		
	}
}
