package net.sourceforge.zbar;

/**
 * Stand-in for the zbar barcode library's scanner.
 */
public class ImageScanner
{
	private SymbolSet results = new SymbolSet();

	public void setConfig(int symbology, int config, int value)
	{
	}

	public int scanImage(Image image)
	{
		return 0;
	}

	public SymbolSet getResults()
	{
		return results;
	}
}
