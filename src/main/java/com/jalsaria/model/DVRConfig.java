package com.jalsaria.model;

/**
 * A DVR's configuration menus and their items.
 */
public class DVRConfig
{
}
