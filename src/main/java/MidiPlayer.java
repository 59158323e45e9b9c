/*
 * Plays one bundled MIDI track at a time through a single shared Player, releasing the previous
 * player before creating the next, while static fields record the requested track, looping and
 * playing state.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class MidiPlayer {

	public static boolean musicEnabled = true;
	private static Player currentPlayer = null;
	private static String [] trackFiles = {
		"menu.mid",
		"game.mid",
            "lost.mid",
            "win.mid",
            "xiqing.mid"
	};
	
	private static String[] mimeTypes = {"audio/midi"};

	/**
	 * Holds -1 when no track is selected.
	 */
	public static int currentTrack = -1;
	public static boolean looping = false;
	public static int volume = 80;
	public static boolean playing = false;
	
	public static void closePlayer(Player p) throws Exception {
		if (p == null) return;
		p.stop();
		p.deallocate();
		p.close();
	}
		public static void playTrack(int track, boolean loop) {
			if (track < 0 || track >= trackFiles.length) return;
			
			// The track and loop flag are recorded even when music is disabled.
			currentTrack = track;
			looping = loop;
			
			if(!musicEnabled) return;
			
			try {
				closePlayer(currentPlayer);
				currentPlayer = null;
				// Resources load by absolute path; for example, track 1 loads /g/s/game.mid.
				InputStream in = "a".getClass().getResourceAsStream("/g/s/" + trackFiles[track]);
				
				currentPlayer = Manager.createPlayer(in, "audio/midi");
				currentPlayer.realize();
				// A loop count of -1 repeats without end.
				if (loop)
					currentPlayer.setLoopCount(-1);
				((VolumeControl)currentPlayer
				.getControl("VolumeControl")).setLevel(volume);
				currentPlayer.prefetch();
				currentPlayer.start();
				
				playing = true;
				
				
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
	
	public static void stop() {
		try {
			// If closing throws, the playing, player and track fields keep their old values.
			closePlayer(currentPlayer);
			playing = false;
			currentPlayer = null;
			currentTrack = -1;
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	
}
