package net.sourceforge.zbar;

/**
 * Stand-in for the zbar barcode library's decoded symbol: the text of one code.
 */
public class Symbol
{
	private final String data;

	Symbol(String data)
	{
		this.data = data;
	}

	public String getData()
	{
		return data;
	}
}
