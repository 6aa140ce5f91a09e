import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animated picture. Frame data (resource /id, big-endian shorts) holds an animation as
 * frames of five values: width, height, reference x, reference y and time in ms. A sprite made
 * from an image has one still frame with its reference point in the middle. The constructors'
 * flag changes nothing for these pictures.
 */
public final class Sprite {

	/**
	 * Null until loadSprites; loadFrameData needs loadSprites called first.
	 */
	private static Hashtable frameData;

	private short[][] animations;
	private Image image;
	private int animation;
	private int frame;
	private int time;
	private int loops;
	private boolean done;

	public Sprite(short[] frames, boolean flag) {
		this(new short[][] { frames }, flag);
	}

	public Sprite(short[][] animations, boolean flag) {
		this.animations = animations;
	}

	public Sprite(Image image, boolean flag) {
		this.image = image;
	}

	/** Starts the frame data table of the sprite set. */
	public static void loadSprites() {
		frameData = new Hashtable();
	}

	public static short[] loadFrameData(int id) {
		Integer key = new Integer(id);
		short[] frames = (short[]) frameData.get(key);
		if (frames == null) {
			byte[] bytes = Assets.loadBytes(id);
			// An odd last byte is dropped.
			frames = new short[bytes.length / 2];
			for (int i = 0; i < frames.length; ++i) {
				// Big-endian: bytes 0x01, 0x2C give 300; & 0xFF keeps the low byte from
				// sign-extending.
				frames[i] = (short) ((bytes[i * 2] << 8) | (bytes[i * 2 + 1] & 0xFF));
			}
			frameData.put(key, frames);
		}
		return frames;
	}

	public static short[][] loadFrameArray(int[] ids) {
		short[][] frames = new short[ids.length][];
		for (int i = 0; i < ids.length; ++i) {
			frames[i] = loadFrameData(ids[i]);
		}
		return frames;
	}

	/** Returns the picture of the sprite set with this id, or null for -1 or a missing one. */
	public static Image loadImage(int id) {
		return id == -1 ? null : Assets.loadImage(id);
	}

	public int getFrameCount() {
		return animations == null ? 1 : animations.length;
	}

	/** Plays an animation loops times (-1 for ever), from its first frame when restart is set. */
	public void setFrame(int animation, int loops, boolean restart) {
		// The same animation without restart goes on from its current frame and time.
		if (restart || animation != this.animation) {
			frame = 0;
			time = 0;
		}
		this.animation = animation;
		this.loops = loops;
		done = false;
	}

	public int getFrame() {
		return animation;
	}

	public void update(int ms) {
		if (animations == null || done) {
			return;
		}
		short[] frames = animations[animation];
		time += ms;
		// A long interval can pass several frames in one call.
		while (!done && time >= frames[frame * 5 + 4]) {
			time -= frames[frame * 5 + 4];
			if (++frame == frames.length / 5) {
				// Only loops above 0 count down; -1 and 0 loop for ever. When the count ends the
				// sprite stays on the last frame.
				if (loops > 0 && --loops == 0) {
					frame--;
					done = true;
				} else {
					frame = 0;
				}
			}
		}
	}

	/** Tells whether an animation played a fixed number of times has ended. */
	public boolean isDone() {
		return done;
	}

	public int getWidth() {
		return get(0);
	}

	public int getHeight() {
		return get(1);
	}

	public int getRefX() {
		return get(2);
	}

	public int getRefY() {
		return get(3);
	}

	public void draw(Graphics g, int x, int y) {
		if (image != null) {
			// Only image sprites are drawn; frame-data sprites draw nothing.
			g.drawImage(image, x - getRefX(), y - getRefY(), Graphics.TOP | Graphics.LEFT);
		}
	}

	public void release() {
		animations = null;
		image = null;
	}

	private int get(int value) {
		if (animations != null) {
			return animations[animation][frame * 5 + value];
		}
		if (image == null) {
			return 0;
		}
		// Even values are width-based, odd height-based; 0 and 1 give the size, 2 and 3 half of
		// it, so a 20 x 10 image has its reference at (10, 5).
		int size = (value & 1) == 0 ? image.getWidth() : image.getHeight();
		return value < 2 ? size : size / 2;
	}
}
