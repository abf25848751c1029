package net.sourceforge.zbar;

import java.util.ArrayList;

/**
 * Stand-in for the zbar barcode library's set of decoded symbols.
 */
public class SymbolSet extends ArrayList<Symbol>
{
}
