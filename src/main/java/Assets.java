import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Resources, texts, keys and sound. A resource is the file named by its id, /id; the texts are
 * the lines "id=text" of /texts.
 */
public final class Assets {

	/** The keys asked for by getKeyAt: the five game keys, the two soft keys, then 0 to 9. */
	private static final int[] KEYS = { -1, -2, -3, -4, -5, -6, -7, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57 };

	static Canvas canvas;

	/**
	 * Holds every resource read until flush; a missing resource is never put here, so it is looked
	 * for again on each call.
	 */
	private static final Hashtable bytes = new Hashtable();
	private static final Hashtable images = new Hashtable();
	private static final Hashtable keyStates = new Hashtable();
	private static final Vector players = new Vector();
	private static final int[] settings = new int[16];
	private static Hashtable texts;
	private static int soundMode;
	private static int volume;

	/**
	 * Returns the bytes of /id, or null when there is no such resource.
	 */
	public static byte[] loadBytes(int id) {
		Integer key = new Integer(id);
		byte[] data = (byte[]) bytes.get(key);
		if (data == null) {
			data = read("/" + id);
			if (data != null) {
				bytes.put(key, data);
			}
		}
		return data;
	}

	private static byte[] read(String name) {
		InputStream in = Assets.class.getResourceAsStream(name);
		if (in == null) {
			return null;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			// Reads until end of stream, where read returns -1.
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			in.close();
			return out.toByteArray();
		} catch (IOException ex) {
			return null;
		}
	}

	/** Returns the picture /id, or null when there is none. */
	public static Image loadImage(int id) {
		byte[] data = loadBytes(id);
		return data == null ? null : Image.createImage(data, 0, data.length);
	}

	/** Keeps a picture of the image table under its type and index. */
	public static void setImage(int type, int index, Image image, int flag) {
		if (image != null) {
			// The type goes in the top 8 bits and the index in the low 24, so type 2, index 5 is
			// key 0x02000005; an index needing more than 24 bits would run into the type.
			images.put(new Integer((type << 24) | index), image);
		}
	}

	/** Returns the text with this id, or null for an unknown or negative id. */
	public static String getText(int id) {
		if (texts == null) {
			// The table is set before reading, so a read that fails leaves it empty and /texts is
			// not read again.
			texts = new Hashtable();
			try {
				String all = new String(read("/texts"), "UTF-8");
				// Lines end at '\n'; a '\r' before it stays at the end of the text.
				for (int start = 0, end; start < all.length(); start = end + 1) {
					end = all.indexOf('\n', start);
					if (end == -1) {
						end = all.length();
					}
					String line = all.substring(start, end);
					int at = line.indexOf('=');
					// A line with no '=' or starting with '=' is skipped; the text keeps
					// everything after the first '=', further '=' included.
					if (at > 0) {
						texts.put(Integer.valueOf(line.substring(0, at)), line.substring(at + 1));
					}
				}
			} catch (IOException ex) {
			}
		}
		return (String) texts.get(new Integer(id));
	}

	/** Turns a key code into its game key as a keypad code (up 50, left 52, fire 53, right 54, down 56). */
	public static int getKeyType(int code) {
		switch (code) {
		case -1:
			return 50;
		case -2:
			return 56;
		case -3:
			return 52;
		case -4:
			return 54;
		case -5:
			return 53;
		}
		// Every other code, the digit keys 48 to 57 among them, comes back unchanged.
		return code;
	}

	/** Returns the device's name for key index (see KEYS), or null when it has no such key. */
	public static String getKeyAt(int index) {
		try {
			// index runs 0 to 16; getKeyName throws IllegalArgumentException for a code the device
			// lacks.
			return canvas.getKeyName(KEYS[index]);
		} catch (IllegalArgumentException ex) {
			return null;
		}
	}

	public static void setKeyState(int code, int value) {
		keyStates.put(new Integer(code), new Integer(value));
	}

	public static int getKeyValue(int code) {
		Integer value = (Integer) keyStates.get(new Integer(code));
		// A key never set reads as 0, not pressed.
		return value == null ? 0 : value.intValue();
	}

	public static void resetInput() {
		keyStates.clear();
	}

	/** The height of a soft-key bar under the 128 px screen: the game is full-screen. */
	public static int getBarHeight() {
		return 0;
	}

	/** The part of the screen above the menus: none. */
	public static int getOffset() {
		return 0;
	}

	public static void set(int index, int value) {
		// index runs 0 to 15.
		settings[index] = value;
	}

	public static void reset() {
		for (int i = 0; i < settings.length; ++i) {
			settings[i] = 0;
		}
	}

	/** Forgets the resources read so far. */
	public static void flush() {
		bytes.clear();
	}

	/** Forgets the resources read so far and frees their memory. */
	public static void release() {
		flush();
		// Clearing first lets the dropped arrays be collected; System.gc is only a request.
		System.gc();
	}

	/** Plays a tune over and over. */
	public static void play(int id) {
		start(id, -1);
	}

	/** Plays a sound once. */
	public static void playEffect(int id) {
		start(id, 1);
	}

	private static void start(int id, int loops) {
		// With sound off no player is made at all.
		if (soundMode == 0) {
			return;
		}
		try {
			// A missing resource gives a null stream source, which throws and lands in the catch,
			// so the sound is skipped.
			Player player = Manager.createPlayer(new ByteArrayInputStream(loadBytes(id)), "audio/midi");
			player.realize();
			// -1 loops for ever.
			player.setLoopCount(loops);
			// Added before setVolume, so the new player gets the current level too.
			players.addElement(player);
			setVolume(volume);
			player.start();
		} catch (Exception ex) {
			// No audio device: the sound is skipped.
		}
	}

	/**
	 * Players are only ever removed here, finished or not.
	 */
	public static void stopAll() {
		for (int i = 0; i < players.size(); ++i) {
			((Player) players.elementAt(i)).close();
		}
		players.removeAllElements();
	}

	/** Sound mode 0 is silent; any other mode plays. */
	public static void setSoundMode(int mode) {
		soundMode = mode;
	}

	/** Sets the volume, 0 to 3, of every sound playing and to come. */
	public static void setVolume(int level) {
		volume = level;
		for (int i = 0; i < players.size(); ++i) {
			VolumeControl control = (VolumeControl) ((Player) players.elementAt(i)).getControl("VolumeControl");
			if (control != null) {
				// Maps 0 to 3 onto 0 to 100: 1 gives 33, 2 gives 66, 3 gives 100.
				control.setLevel(level * 100 / 3);
			}
		}
	}
}
