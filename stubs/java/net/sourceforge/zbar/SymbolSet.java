package net.sourceforge.zbar;

import java.util.ArrayList;

/**
 * Stand-in for the zbar barcode library's set of decoded symbols, those of the latest scan.
 */
public class SymbolSet extends ArrayList<Symbol>
{
}
