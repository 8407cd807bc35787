/*
 * Pairs a scan rectangle with the text decoded inside it; foundResult stays null until a decode
 * succeeds.
 */
package com.solnedex.imagerecognition;

import android.graphics.Rect;

public class ROI {

	protected Rect scanRectangle = null;
	public String foundResult = null;
	
	public ROI(int xScan, int yScan, int ScanWidth, int ScanHeight){
		
		// Rect takes left, top, right and bottom, so ScanWidth and ScanHeight set the right and
		// bottom edges. They equal the size only when xScan and yScan are 0.
		scanRectangle = new Rect(xScan,yScan,ScanWidth,ScanHeight);
	}
	
	public ROI(){
		
	}
	
	public void setScanRectangle(Rect rect){
		
		scanRectangle = rect;
	}
	
	public Rect getScanRectangle(){
		
		return scanRectangle;
	}
		
}
