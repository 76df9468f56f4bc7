/*
 * A Processing sketch that watches a 640x480 camera feed for sudden brightness changes, such as a
 * laser dot appearing, and records where each one landed. Each draw call that has a new frame runs
 * checkBlob, which builds a red-marked difference image in changedImage from the live frame and
 * the previous frame kept in prescanImage. When enough pixels changed and the cool-down has
 * passed, findBlob locates a spot and pushes it into a history of numberOfBlobs positions.
 * drawScreen then paints the difference image with that history on top. setup must run cameraInit
 * first, because draw reads video.
 */
import javax.swing.JOptionPane;

import processing.core.PApplet;
import processing.core.PImage;
import processing.video.Capture;

public class laserTargetApp_6_9_18 extends PApplet {
	Capture video;

	int numberOfBlobs = 10;
	/**
	 * Cool-down between accepted shots, measured against startTime_shot so that one laser flash is
	 * not recorded again on the following frames.
	 */
	int delayBetweenBlobs = 1000; // milliseconds
	int brightnessDiffThreshold = 60;
	int blobSizeThreshold = 100; //The amount of pixels that must be exceeded to register a change event

	int numPixels;
	
	PImage prescanImage;
	PImage changedImage;

	/**
	 * Parallel history arrays with index 0 as the newest spot. They are sized once from
	 * numberOfBlobs when the object is created.
	 */
	int[] brightSpotX = new int[numberOfBlobs];
	int[] brightSpotY = new int[numberOfBlobs];

	long startTime_shot = 0;

	boolean firstFrame = true;

	public void setup() {
		cameraInit();
		prescanImage = createImage(640, 480, RGB);
		changedImage = createImage(640, 480, RGB);
		numPixels = 640 * 480;

	} //End Setup

	public void draw() {

		if (video.available()) {
			checkBlob();
			drawScreen();
		}

	} //end draw loop

	public void checkBlob() {
		// Scan through and compare current and previous images to find change
		if (pixelsChanged() > blobSizeThreshold && millis() - startTime_shot > delayBetweenBlobs) {
			startTime_shot = millis();
			findBlob();
		}

		// Copy this frame so it can be compared against the next frame
		prescanImage.copy(video, 0, 0 , video.width, video.height, 0, 0, 
		                    prescanImage.width, prescanImage.height);
		prescanImage.updatePixels();
	} //End checkBlob

	public int pixelsChanged() {

		int changedPixelCount = 0;

		float pixelBrightness;
		float oldPixelBrightness;

		// Reading here consumes the frame that draw saw as available; loadPixels afterwards
		// exposes that frame's pixels.
		video.read();
		
		video.loadPixels();
		prescanImage.loadPixels();

		for (int y = 0; y < video.height; y++) {
			for (int x = 0; x < video.width; x++) {
				// Pixels whose brightness changed enough are marked red, the rest show the live frame
				pixelBrightness = brightness(video.pixels[x + y * video.width]);
				oldPixelBrightness = brightness(prescanImage.pixels[x + y * video.width]);
				// For example, brightness 200 now against 130 before differs by 70, which exceeds
				// 60, so the pixel turns red.
				if (abs(pixelBrightness - oldPixelBrightness) > brightnessDiffThreshold) { //You can modify this threshold to be more sensitive (lower) or less sensitive (higher)
					changedImage.pixels[x + y * video.width] = color(255, 0, 0);
					changedPixelCount++;
				} else {
					changedImage.pixels[x + y * video.width] = video.pixels[x + y * video.width];
				}

			}
		}

		changedImage.updatePixels();

		return changedPixelCount;

	}

	/**
	 * Picks the red pixel with the longest combined red runs in the four directions whose
	 * left/right and up/down runs each differ by under 10. For example, runs of 12, 8, 5 and 9
	 * give 4 and 4, so the total of 34 wins if it beats the current best. If no pixel qualifies,
	 * the spot stays at -10,-10, which is off-screen.
	 */
	public void findBlob() {

		int newXSpot = -10;
		int newYSpot = -10;
		int furthestDistance = 0;
		int distanceTracker = 0;

		int xPixelForw = 0;
		int xPixelBack = 0;
		int yPixelUp = 0;
		int yPixelDown = 0;

		// Determine color of new spot
		int spotColor = color(255, 0, 0);

		for (int y = 0; y < video.height; y++) {
			for (int x = 0; x < video.width; x++) {

				if (color(changedImage.pixels[x + y * video.width]) == spotColor) {

					for (int i = 1; i < width - x - 1; i++) {
						if (color(changedImage.pixels[x + i + y * video.width]) == spotColor) {
							xPixelForw++;
						} else {
							// Pushing i past the bound ends the scan at the first non-red pixel,
							// so only contiguous red is counted.
							i = (width - x);
						}
					}

					for (int i = 1; i < x - 1; i++) {
						if (color(changedImage.pixels[x - i + y * video.width]) == spotColor) {
							xPixelBack++;
						} else {
							i = x;
						}
					}

					for (int i = 1; i < y - 1; i++) {
						if (color(changedImage.pixels[x + (y - i) * video.width]) == spotColor) {
							yPixelUp++;
						} else {
							i = y;
						}
					}

					for (int i = 1; i < height - y - 1; i++) {
						if (color(changedImage.pixels[x + (y + i) * video.width]) == spotColor) {
							yPixelDown++;
						} else {
							i = (height - y);
						}
					}

					distanceTracker = xPixelForw + xPixelBack + yPixelUp + yPixelDown;

					if (distanceTracker > furthestDistance) {
						if (abs(xPixelForw - xPixelBack) < 10 && abs(yPixelUp - yPixelDown) < 10) {
							furthestDistance = distanceTracker;
							newXSpot = x;
							newYSpot = y;
							xPixelForw = 0;
							xPixelBack = 0;
							yPixelUp = 0;
							yPixelDown = 0;
						} else {
							xPixelForw = 0;
							xPixelBack = 0;
							yPixelUp = 0;
							yPixelDown = 0;
						}

					} else {
						xPixelForw = 0;
						xPixelBack = 0;
						yPixelUp = 0;
						yPixelDown = 0;
					}

				}
			}
		}

		// Shifts the history one slot older, dropping the last entry, so that slot 0 can take the
		// new spot.
		for (int i = numberOfBlobs -1; i > 0; i--) {
			brightSpotX[i] = brightSpotX[i - 1];
			brightSpotY[i] = brightSpotY[i - 1];
		}

		brightSpotX[0] = newXSpot;
		brightSpotY[0] = newYSpot;
	}

	public void cameraInit() {

		String [] cameras = Capture.list();
		String CameraList = "";
		if (cameras.length == 0) {
			println("There are no cameras available for capture.");
			exit();
			return;
		} else {
			println("Available cameras:");
			for (int i = 0; i < cameras.length; i++) {

				// Only 640x480 at 30 fps entries are offered, but the index typed in refers to the
				// full camera list.
				if(cameras[i].contains("size=640x480") && cameras[i].contains("fps=30"))
				{   
					print(i);
					print(" ");
					CameraList = CameraList + i + "=" + cameras[i] + "\n";
					println(cameras[i]);
				}
			}
			String CameraSelection = JOptionPane.showInputDialog("Please Select Camera (0,1,2,3..):\n" + CameraList);
			if (CameraSelection == null) {
				exit();
				return;
			}
			if (CameraSelection.isEmpty()) {
				exit();
				return;
			}
			// The number is checked against the full camera list, then against the 640x480 size
			// that the images and window are made for.
			if (parseInt(CameraSelection) >= cameras.length || parseInt(CameraSelection) < 0) {
				exit();
				return;
			}
			if (!cameras[parseInt(CameraSelection)].contains("size=640x480")) {
				exit();
				return;
			}

			video = new Capture(this, cameras[parseInt(CameraSelection)]);
 
		}
		
		// Reached only after a valid selection, because every failure path calls exit and returns
		// first.
		video.start();

	} //end camera init

	public void drawScreen()
	{
		// Parks every slot at -10,-10 so that unused slots draw their 20-pixel circles off-screen.
		if (firstFrame) {
			firstFrame = false;
			for (int i = 0; i < numberOfBlobs; i++) {
				brightSpotX[i] = -10;
				brightSpotY[i] = -10;
			}
		}

		set(0, 0, changedImage);

		noStroke();

		// Older spots are drawn half-transparent red, and the newest is then drawn in solid green
		// on top.
		fill(255, 0, 0, 127);
		for (int i = 1; i < numberOfBlobs; i++) {
			ellipse(brightSpotX[i], brightSpotY[i], 20, 20);
		}

		fill(0, 255, 0);
		ellipse(brightSpotX[0], brightSpotY[0], 20, 20);
	}

	/**
	 * A mouse click clears the shot history by moving every spot off-screen.
	 */
	public void mousePressed() {
		for (int i = 0; i < numberOfBlobs; i++) {
			brightSpotX[i] = -10;
			brightSpotY[i] = -10;
		}
	}

	/**
	 * The window matches the 640x480 images, so set at 0,0 fills it exactly.
	 */
	public void settings() { size(640, 480); }
	static public void main(String[] passedArgs) {
		String[] appletArgs = new String[] {"laserTargetApp_6_9_18"};
		if (passedArgs != null) { PApplet.main(concat(appletArgs, passedArgs)); }
		else { PApplet.main(appletArgs); }
	}

} // End laserTargetApp_6_9_18
