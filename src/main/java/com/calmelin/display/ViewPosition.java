/*
 * Mutable float coordinates plus integer offsets, all starting at zero.
 */
package com.calmelin.display;

public class ViewPosition {
	public float x = 0.0f;
	
	public float y = 0.0f;
	
	public int offsetX = 0;
	
	public int offsetY = 0;
	
	public ViewPosition() {
		
	}
}
