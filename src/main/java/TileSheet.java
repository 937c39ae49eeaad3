/*
 * Treats an image as a vertical strip of equal-height frames, optionally continued in a second
 * image, and keeps a frame number, offset and visibility flag for each slot. draw clips to one
 * frame-sized cell and shifts the image up so that only the wanted frame shows.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileSheet {
	Image image;
	public int frameHeight;
	public int frameWidth;
	protected int[] frames;
	private int frameCount;
	protected int[] offsetX;
	protected int[] offsetY;
	protected boolean[] visible;
	
	int getFrame(final int index) {
		return frames[index];
	}
	
	int getFrameCount() {
		return frameCount;
	}
	
	int getOffsetX(final int index) {
		return offsetX[index];
	}
	
	int getOffsetY(final int index) {
		return offsetY[index];
	}
	
	public int getFrameHeight() {
		return frameHeight;
	}
	
	public int getFrameWidth() {
		return frameWidth;
	}
	
	void setFrame(final int frame, final int index) {
		// Wraps the frame number: with 8 frames, 10 becomes 2. A negative value stays negative.
		frames[index] = frame%frameCount;
	}
	
	void setOffset(final int x, final int y, final int index) {
		offsetX[index] = x;
		offsetY[index] = y;
	}
	
	void moveBy(final int dx, final int dy, final int index) {
		offsetX[index] += dx;
		offsetY[index] += dy;
	}
	
	void setVisible(final boolean shown, final int index) {
		visible[index] = shown;
	}
	
	/**
	 * With a first image 64 pixels high and 16-pixel frames, frames 0 to 3 come from it; frame 5
	 * is drawn from the second image at y-(5-4)*16, which is y-16. Anchor 20 is TOP|LEFT.
	 */
	void draw(final Graphics g, final int index, final int frame, final int x, final int y) {
		if (visible[index]) {
			g.setClip(x, y, this.frameWidth, this.frameHeight);
			// frames past the first image continue in the second one
			if (frame < this.image.getHeight()/this.frameHeight)
				g.drawImage(this.image, x, y-frame*this.frameHeight, 20);
			else
				g.drawImage(this.secondImage, x, y-(frame-this.image.getHeight()/this.frameHeight)*this.frameHeight, 20);
			// Resets the clip to a fixed 128 by 128 area rather than to the previous clip.
			g.setClip(0, 0, 128, 128);
		}
	}
	
	Image secondImage;
	TileSheet(final Image img, final int count, final int slots) {
		frameCount = count;
		// Uses only the first image's height; the two-image constructor recalculates this value
		// afterwards.
		frameHeight = img.getHeight()/count;
		frameWidth = img.getWidth();
		image = img;
		offsetX = new int[slots];
		offsetY = new int[slots];
		visible = new boolean[slots];
		frames = new int[slots];
		// Every slot starts out visible.
		for (int i = 0; i < slots; ++i)
			this.setVisible(true, i);
	}
	
	TileSheet(final Image img, final Image img2, final int count, final int slots) {
		this(img, count, slots);
		// The frames span both images: 64 plus 32 pixels over 6 frames gives 16-pixel frames.
		this.frameHeight = (img.getHeight()+img2.getHeight())/count;
		secondImage = img2;
	}
}
