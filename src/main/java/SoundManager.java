/*
 * Reads sound entries (int count, then per entry a type string, int length and bytes), keeping the
 * bytes and a realized, prefetched Player for each in MusicPlayer.tracks. play stops the current
 * track and restarts the chosen one from time zero; any failure while loading turns sound off for
 * the rest of the run.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundManager {
	public static boolean enabled = true;
	private static byte[][] sounds;
	private static String[] types;

	public static void load(DataInputStream input) {
		try {
			int count = input.readInt();
			sounds = new byte[count][];
			types = new String[count];
			MusicPlayer.tracks = new Player[count];

			for (int index = 0; index != count; ++index) {
				types[index] = input.readUTF();
				sounds[index] = new byte[input.readInt()];
				input.readFully(sounds[index]);
				MusicPlayer.tracks[index] = createPlayer(index);
			}
		} catch (Throwable e) {
			// no audio on this device: the game goes on silent
			enabled = false;
		}
	}

	private static Player createPlayer(int sound) throws Exception {
		Player player = Manager.createPlayer(new ByteArrayInputStream(sounds[sound]), types[sound]);
		player.realize();
		player.prefetch();
		return player;
	}

	public static void play(int sound, int loops) {
		if (!enabled) {
			return;
		}

		// Only one track sounds at a time.
		stop();

		try {
			Player player = MusicPlayer.tracks[sound];

			// some devices close a player once it has stopped: make it again
			if (player.getState() == Player.CLOSED) {
				player.close();
				player = createPlayer(sound);
				MusicPlayer.tracks[sound] = player;
			}

			player.setMediaTime(0L);

			if (loops != 1) {
				// loops 0 means endless (-1); 1 keeps the single default play; 3 plays three
				// times.
				player.setLoopCount(loops == 0 ? -1 : loops);
			}

			MusicPlayer.current = sound;
			player.start();
		} catch (Throwable e) {
		}
	}

	public static void stop() {
		if (enabled && MusicPlayer.current != -1) {
			try {
				MusicPlayer.tracks[MusicPlayer.current].stop();
			} catch (Throwable e) {
			}
		}
	}
}
