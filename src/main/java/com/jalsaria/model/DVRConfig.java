/*
 * Parses a config reply into ordered menus, each with parallel title and value lists, served
 * 0-based to the menu editor; numbers may arrive in any order, and gaps become empty entries.
 */
package com.jalsaria.model;

import java.util.ArrayList;

/**
 * A DVR's configuration menus and their items, from its config.get reply (see DVRHttpCmder):
 * "menu.M=name" and "item.M.I=title|value" lines, menus and items numbered from 1. Here they are
 * numbered from 0.
 */
public class DVRConfig
{
	private static class Menu
	{
		String name = "";
		final ArrayList<String> titles = new ArrayList<String>();
		final ArrayList<String> values = new ArrayList<String>();
	}

	private final ArrayList<Menu> menus = new ArrayList<Menu>();

	public DVRConfig(String reply)
	{
		for (String line : reply.split("\n"))
		{
			// Splitting at the first '=' only keeps any later '=' in the value.
			String[] pair = line.trim().split("=", 2);
			String[] key = pair[0].split("\\.");
			try
			{
				if (pair.length == 2 && key.length == 2 && key[0].equals("menu"))
					menu(Integer.parseInt(key[1])).name = pair[1];
				else if (pair.length == 2 && key.length == 3 && key[0].equals("item"))
				{
					Menu menu = menu(Integer.parseInt(key[1]));
					int item = Integer.parseInt(key[2]);
					while (menu.titles.size() < item)
					{
						menu.titles.add("");
						menu.values.add("");
					}
					// The first '|' separates title from value: Mode|Auto gives title Mode and
					// value Auto; with no '|' the value is empty.
					String[] text = pair[1].split("\\|", 2);
					menu.titles.set(item - 1, text[0]);
					menu.values.set(item - 1, text.length > 1 ? text[1] : "");
				}
			}
			catch (RuntimeException e)
			{
				// not a menu or item line
			}
		}
	}

	private Menu menu(int number)
	{
		// Grows the list up to the number asked for, so menu.3=... first creates blank menus 1 and
		// 2; a number of 0 or less throws, and the caller's catch skips that line.
		while (menus.size() < number)
			menus.add(new Menu());
		return menus.get(number - 1);
	}

	public ArrayList<String> getMenuNames()
	{
		ArrayList<String> names = new ArrayList<String>();
		for (Menu menu : menus)
			names.add(menu.name);
		return names;
	}

	public int getItemCount(int menu)
	{
		return menus.get(menu).titles.size();
	}

	public String getItemTitle(int menu, int item)
	{
		return menus.get(menu).titles.get(item);
	}

	public String getItemValue(int menu, int item)
	{
		return menus.get(menu).values.get(item);
	}

	public void setItemValue(int menu, int item, String value)
	{
		menus.get(menu).values.set(item, value);
	}
}
