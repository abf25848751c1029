package net.sourceforge.zbar;

/**
 * Stand-in for the zbar barcode library's image: a camera frame of the given size and format.
 */
public class Image
{
	private int width;
	private int height;
	private String format;
	private byte[] data;

	public Image(int width, int height, String format)
	{
		this.width = width;
		this.height = height;
		this.format = format;
	}

	public void setData(byte[] data)
	{
		this.data = data;
	}
}
