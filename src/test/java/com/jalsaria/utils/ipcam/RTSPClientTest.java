/*
 * Tests RTSPClient's rebuilt JPEG header against a real baseline JPEG. For each quality, the test
 * encodes an image with ImageIO and walks its marker segments up to start-of-scan, collecting each
 * DQT table to compare with makeQTables(q). It then puts the encoder's scan data behind
 * makeJpegHeader's output and requires both files to decode to the same pixels.
 */
package com.jalsaria.utils.ipcam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.junit.Test;

/** Rules of RTSPClient: the JPEG header it rebuilds for an RFC 2435 frame. */
public class RTSPClientTest
{
	/**
	 * A baseline JPEG's scan behind the rebuilt header decodes as the original: for Q 25 and 75 the
	 * tables from Q are the encoder's (scale below and above 50), and the Huffman, frame and scan
	 * headers fit a 4:2:0 (type 1) scan.
	 */
	@Test
	public void rebuiltHeaderDecodesTheScanAsEncoded() throws Exception
	{
		BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		// Red and green ramps plus an XOR pattern in blue vary across blocks; x*4 stays at most
		// 252 and y*5 at most 235, so no channel spills into another.
		for (int y = 0; y < 48; y++)
			for (int x = 0; x < 64; x++)
				image.setRGB(x, y, (x * 4) << 16 | (y * 5) << 8 | ((x ^ y) * 8 & 0xff));
		for (int q : new int[] { 25, 75 })
		{
			byte[] jpeg = encode(image, q / 100f);
			ByteArrayOutputStream tables = new ByteArrayOutputStream();
			int p = 2;
			// Starts at 2 to skip SOI; each segment is a marker pair plus a big-endian length that
			// counts itself, hence p += 2 + length, until SOS (0xDA).
			while ((jpeg[p + 1] & 0xff) != 0xda)
			{
				int length = (jpeg[p + 2] & 0xff) << 8 | jpeg[p + 3] & 0xff;
				// Byte p+4 is the precision/id byte, so the 64 table bytes start at p+5; this
				// expects one 8-bit table per DQT segment.
				if ((jpeg[p + 1] & 0xff) == 0xdb)
					tables.write(jpeg, p + 5, 64);
				p += 2 + length;
			}
			assertArrayEquals(tables.toByteArray(), RTSPClient.makeQTables(q));

			byte[] header = RTSPClient.makeJpegHeader(1, 64, 48, RTSPClient.makeQTables(q), 0);
			// The scan data begins after the SOS segment, skipped by its own length.
			int scan = p + 2 + ((jpeg[p + 2] & 0xff) << 8 | jpeg[p + 3] & 0xff);
			ByteArrayOutputStream rebuilt = new ByteArrayOutputStream();
			rebuilt.write(header);
			rebuilt.write(jpeg, scan, jpeg.length - scan);
			assertEquals(pixels(jpeg), pixels(rebuilt.toByteArray()));
		}
	}

	private static byte[] encode(BufferedImage image, float quality) throws Exception
	{
		ImageWriter writer = ImageIO.getImageWritersByFormatName("jpg").next();
		ImageWriteParam param = writer.getDefaultWriteParam();
		// Without explicit mode, setCompressionQuality throws.
		param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		param.setCompressionQuality(quality);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageOutputStream stream = ImageIO.createImageOutputStream(out);
		writer.setOutput(stream);
		writer.write(null, new IIOImage(image, null, null), param);
		stream.close();
		return out.toByteArray();
	}

	private static String pixels(byte[] jpeg) throws Exception
	{
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(jpeg));
		return Arrays.toString(image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth()));
	}
}
