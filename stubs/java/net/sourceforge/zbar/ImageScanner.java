package net.sourceforge.zbar;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;

/**
 * Stand-in for the zbar barcode library's scanner: finds the QR codes (the symbology the app reads)
 * in a Y800 frame with zxing, every one in view.
 */
public class ImageScanner
{
	private SymbolSet results = new SymbolSet();

	/** zxing has no scan density: it reads every row and column, so the settings are ignored. */
	public void setConfig(int symbology, int config, int value)
	{
	}

	/** Returns the number of codes found in the frame; getResults gives them. */
	public int scanImage(Image image)
	{
		results = new SymbolSet();
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(image.data, image.width, image.height, 0, 0, image.width, image.height, false);
		try
		{
			for (Result result : new QRCodeMultiReader().decodeMultiple(new BinaryBitmap(new HybridBinarizer(source))))
				results.add(new Symbol(result.getText()));
		}
		catch (NotFoundException e)
		{
			// no code in the frame
		}
		return results.size();
	}

	public SymbolSet getResults()
	{
		return results;
	}
}
