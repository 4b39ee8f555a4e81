/*
 * Holds one image as its width, height, a type code (TYPE_INT_RGB or TYPE_INT_RGBA) and a flat int
 * array with one entry per pixel.
 */
package sk.renbelix.common.image;

public class Image {
	public static final int TYPE_INT_RGB  = 1;
	public static final int TYPE_INT_RGBA = 2;

	private int   width;
	private int   height;
	private int   type;
	private int[] buffer;

	/**
	 * Copies buff into a new array, so later changes to the caller's array do not reach this
	 * image; buff must not be null.
	 */
	public Image(int w, int h, int[] buff, int t) {
		this.width = w;
		this.height = h;
		this.type = t;
		this.buffer = new int[buff.length];
		System.arraycopy(buff, 0, this.buffer, 0, buff.length);
	}

	public int getHeight() {
		return height;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int[] getBuffer() {
		return buffer;
	}

	/**
	 * Unlike the constructor, keeps the given array itself, so the caller and this image then
	 * share it.
	 */
	public void setBuffer(int[] buffer) {
		this.buffer = buffer;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setHeight(int height) {
		this.height = height;
	}
}
