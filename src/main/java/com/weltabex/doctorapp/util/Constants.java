package com.weltabex.doctorapp.util;

import android.graphics.Canvas;

public class Constants {
	/**
	 * Starts at -1, outside any valid list position.
	 */
	public static int playPosition = -1;
	/** Shared canvas */
	private static Canvas canvas;

	/**
	 * Getter for Canvas
	 * 
	 * @return canvas
	 */
	public static Canvas getCanvas() {
		// Returns null until setCanvas is called.
		return canvas;
	}

	/**
	 * Setter for Canvas
	 * 
	 * @param canvas
	 *            Shared canvas
	 */
	public static void setCanvas(Canvas canvas) {
		Constants.canvas = canvas;
	}
}
