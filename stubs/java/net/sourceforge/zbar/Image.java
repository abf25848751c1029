package net.sourceforge.zbar;

/**
 * Stand-in for the zbar barcode library's image: a camera frame of the given size. The scanner reads
 * it as Y800 whatever the format named: the leading width*height bytes are the luminance, as in the
 * camera's NV21 frames too.
 */
public class Image
{
	final int width;
	final int height;
	byte[] data;

	public Image(int width, int height, String format)
	{
		this.width = width;
		this.height = height;
	}

	public void setData(byte[] data)
	{
		this.data = data;
	}
}
