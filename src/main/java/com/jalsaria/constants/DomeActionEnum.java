package com.jalsaria.constants;

/**
 * Directions of a dome (PTZ) move: pan, tilt, zoom and focus.
 */
public enum DomeActionEnum
{
	DOME_MOVE_UP, DOME_MOVE_DOWN, DOME_MOVE_LEFT, DOME_MOVE_RIGHT, DOME_ZOOM_IN, DOME_ZOOM_OUT, DOME_FOCUS_NEAR, DOME_FOCUS_FAR
}
