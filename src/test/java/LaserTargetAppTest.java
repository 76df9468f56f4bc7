import static org.junit.jupiter.api.Assertions.*;

import java.awt.*;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.function.Supplier;

import javax.imageio.ImageIO;
import javax.swing.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import processing.core.PApplet;

// Runs the sketch as main does, on a display (xvfb-run), with the stand-in camera playing frames
// that each test writes; exitActual is overridden so that nothing ends the test JVM. Markers are
// read from the sketch's own drawing, and a click is handed to its window, as the screen position
// of a window is not reliable without a window manager.
class LaserTargetAppTest {
	/**
	 * Gray levels 20 and 60 (0x14 and 0x3c): a flash frame changes the background by 40, under the
	 * threshold of 60, so only the white spot turns red.
	 */
	static final int RED = 0xffff0000, GREEN = 0xff00ff00, GRAY_20 = 0xff141414, GRAY_60 = 0xff3c3c3c;

	@TempDir
	Path dir;

	Sketch sketch;

	static class Sketch extends laserTargetApp_6_9_18 {
		volatile boolean ended;

		public void exitActual() {
			ended = true;
		}
	}

	@AfterEach
	void stop() {
		sketch.getSurface().setVisible(false);
		// exit reaches the overridden exitActual, which only sets ended, so the test JVM goes on
		// to the next test.
		sketch.exit();
	}

	// A folder of gray 20 frames; a flash {frame, x, y[, radius]} makes that frame gray 60 (a change
	// under 60) with a white spot of that radius (else 10) at x, y
	String camera(String name, int width, int height, int frames, int[]... flashes) throws Exception {
		File folder = dir.resolve(name).toFile();
		folder.mkdir();
		for (int i = 0; i < frames; i++) {
			int frame = i;
			int[][] spots = Arrays.stream(flashes).filter(f -> f[0] == frame).toArray(int[][]::new);
			BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			Graphics g = image.getGraphics();
			g.setColor(new Color(spots.length == 0 ? GRAY_20 : GRAY_60));
			g.fillRect(0, 0, width, height);
			g.setColor(Color.WHITE);
			for (int[] spot : spots) {
				int radius = spot.length > 3 ? spot[3] : 10;
				g.fillOval(spot[1] - radius, spot[2] - radius, 2 * radius, 2 * radius);
			}
			ImageIO.write(image, "png", new File(folder, String.format("%03d.png", i)));
		}
		return folder.getPath();
	}

	// Starts the sketch on these cameras and answers its dialog (null: Cancel); returns the dialog's text
	String start(String answer, String... cameras) throws Exception {
		System.setProperty("capture.frames", String.join(File.pathSeparator, cameras));
		sketch = new Sketch();
		PApplet.runSketch(new String[] {"laserTargetApp_6_9_18"}, sketch);
		// With no camera there is no dialog to answer.
		if (cameras.length == 0) {
			return null;
		}
		// Answered once the sketch waits in the dialog's loop: an answer before that leaves it waiting
		await(() -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
				.anyMatch(f -> f.getClassName().equals("java.awt.WaitDispatchSupport")));
		JOptionPane pane = Arrays.stream(Window.getWindows()).filter(w -> w instanceof JDialog && w.isShowing())
				.map(w -> (JOptionPane) ((JDialog) w).getContentPane().getComponent(0)).findFirst().get();
		SwingUtilities.invokeAndWait(() -> {
			// UNINITIALIZED_VALUE with CANCEL_OPTION makes the input dialog return null, as a
			// press on Cancel does.
			pane.setInputValue(answer == null ? JOptionPane.UNINITIALIZED_VALUE : answer);
			pane.setValue(answer == null ? JOptionPane.CANCEL_OPTION : JOptionPane.OK_OPTION);
		});
		return (String) pane.getMessage();
	}

	static <T> T await(Supplier<T> found) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(1)) {
			T value = found.get();
			// Boolean false counts as not found; any other non-null value ends the wait and is
			// returned.
			if (value != null && !Boolean.FALSE.equals(value)) {
				return value;
			}
		}
		// fail throws, so nothing is returned; its generic type only lets the call stand as the
		// return.
		return fail("timed out");
	}

	Component window() {
		return (Component) sketch.getSurface().getNative();
	}

	boolean hitNear(int i, int x, int y) {
		return Math.abs(sketch.brightSpotX[i] - x) < 10 && Math.abs(sketch.brightSpotY[i] - y) < 10;
	}

	@Test
	void opensTheWindowAndStartsTheChosenOfTheOffered640x480Cameras() throws Exception {
		String small = camera("small", 320, 240, 1);
		String camera = camera("camera", 640, 480, 1);
		String dialog = start("1", small, camera);
		// The 320x240 folder is not offered, so the 640x480 one is numbered 1.
		assertTrue(dialog.contains("\n1=name=" + camera + ",size=640x480,fps=30"), dialog);
		assertFalse(dialog.contains(small), dialog);
		await(() -> sketch.changedImage != null && sketch.changedImage.pixels[640 * 480 - 1] == GRAY_20);
		assertEquals(new Dimension(640, 480), window().getSize());
	}

	@Test
	void paintsPixelsRedWhoseBrightnessChangedByMoreThan60AndTheRestLive() throws Exception {
		start("0", camera("camera", 640, 480, 2, new int[] {1, 320, 240}));
		await(() -> sketch.changedImage != null && sketch.changedImage.pixels[240 * 640 + 320] == RED
				&& sketch.changedImage.pixels[640 * 480 - 1] == GRAY_60);
	}

	@Test
	void takesTheMiddleOfTheLargestSpotAsAHitWhenASecondHasPassed() throws Exception {
		// At 30 frames a second, the flash at 45 comes 10 frames (a third of a second) after the
		// hit at 35 and gives no hit. At 85 the radius 10 spot beats the radius 6 one, so slot 2
		// keeps -10.
		start("0", camera("camera", 640, 480, 90, new int[] {35, 100, 100}, new int[] {45, 320, 240},
				new int[] {85, 200, 300, 6}, new int[] {85, 500, 380}));
		await(() -> hitNear(0, 500, 380));
		assertTrue(hitNear(1, 100, 100));
		assertEquals(-10, sketch.brightSpotX[2]);
	}

	@Test
	void drawsTheNewestHitGreenAndOlderOnesTranslucentRed() throws Exception {
		start("0", camera("camera", 640, 480, 80, new int[] {35, 100, 100}, new int[] {75, 500, 380}));
		await(() -> sketch.get(500, 380) == GREEN && sketch.red(sketch.get(100, 100)) > 100
				&& sketch.red(sketch.get(100, 100)) < 200 && sketch.green(sketch.get(100, 100)) < 60);
	}

	@Test
	void aClickClearsEveryMarker() throws Exception {
		start("0", camera("camera", 640, 480, 40, new int[] {35, 100, 100}));
		await(() -> sketch.get(100, 100) == GREEN);
		// The press goes to the window itself, on the event thread, at 320, 240.
		SwingUtilities.invokeAndWait(() -> window().dispatchEvent(new MouseEvent(window(), MouseEvent.MOUSE_PRESSED,
				System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, 320, 240, 1, false, MouseEvent.BUTTON1)));
		await(() -> Arrays.stream(sketch.brightSpotX).allMatch(x -> x == -10) && sketch.get(100, 100) != GREEN);
	}

	@Test
	void endsByItselfOnCancelAnEmptyEntryANumberNotOfferedOrNoCamera() throws Exception {
		String small = camera("small", 320, 240, 1);
		String camera = camera("camera", 640, 480, 1);
		// "0" is the 320x240 folder, which is not offered; "5" is past both.
		for (String answer : new String[] {null, "", "5", "0"}) {
			start(answer, small, camera);
			await(() -> sketch.ended);
			// Each start makes a new sketch, so the previous one is closed first.
			stop();
		}
		start(null);
		await(() -> sketch.ended);
	}
}
