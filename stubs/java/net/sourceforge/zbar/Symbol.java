package net.sourceforge.zbar;

/**
 * Stand-in for the zbar barcode library's decoded symbol.
 */
public class Symbol
{
	private String data;

	public String getData()
	{
		return data;
	}
}
