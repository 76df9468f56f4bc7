// Stand-in for the Processing video library's Capture: no machine here has a camera, and the
// library's Maven artifact needs GStreamer 0.10, which Debian 12 lacks. Each camera is a folder of
// images, named in the system property capture.frames (folders joined by the path separator) and
// played in name order at 30 frames a second; after the last image it keeps giving that one, as a
// camera keeps sending a still scene.
package processing.video;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;

import javax.imageio.ImageIO;

import processing.core.PApplet;
import processing.core.PImage;

public class Capture extends PImage {
	static final long FRAME_NANOS = 1_000_000_000L / 30;

	File[] frames;
	int nextFrame = 0;
	long lastRead;

	public Capture(PApplet parent, String camera) {
		frames = frames(camera.substring("name=".length(), camera.lastIndexOf(",size=")));
		BufferedImage first = image(frames[0]);
		init(first.getWidth(), first.getHeight(), RGB);
	}

	// One entry a folder: name=FOLDER,size=WxH,fps=30, the size read from its first image
	public static String[] list() {
		String folders = System.getProperty("capture.frames", "");
		if (folders.isEmpty()) {
			return new String[0];
		}
		String[] cameras = folders.split(File.pathSeparator);
		for (int i = 0; i < cameras.length; i++) {
			BufferedImage first = image(frames(cameras[i])[0]);
			cameras[i] = "name=" + cameras[i] + ",size=" + first.getWidth() + "x" + first.getHeight() + ",fps=30";
		}
		return cameras;
	}

	public void start() {
		// Here start only resets the frame clock and opens nothing, unlike the library, which
		// starts the camera.
		lastRead = System.nanoTime() - FRAME_NANOS;
	}

	// A frame is due 1/30 s after the last read
	public boolean available() {
		return System.nanoTime() - lastRead >= FRAME_NANOS;
	}

	public void read() {
		lastRead = System.nanoTime();
		if (nextFrame < frames.length) {
			image(frames[nextFrame++]).getRGB(0, 0, width, height, pixels, 0, width);
		}
	}

	static File[] frames(String folder) {
		File[] files = new File(folder).listFiles();
		Arrays.sort(files);
		return files;
	}

	static BufferedImage image(File file) {
		try {
			return ImageIO.read(file);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
