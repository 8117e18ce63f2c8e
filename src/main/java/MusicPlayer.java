/*
 * Shared player slots SoundManager fills, plus last-started index (-1: none).
 */
import javax.microedition.media.Player;

public final class MusicPlayer {
	public static int current = -1;
	public static Player[] tracks;
}
