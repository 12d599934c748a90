/*
 * Moves one float position at a constant speed toward the nearest of a list of alignment points,
 * one step per Calculate call. alignTo or alignToIndex set a requested point, getCloser snaps it
 * to the nearest listed point, and Calculate steps pos toward that point until it lands exactly,
 * firing the listener once per arrival.
 */
package com.torlatra.animatedweather;

import java.util.ArrayList;

public class Alignment {
	
	public interface onAlignListner {
		public void Aligned ();
	}
	
	private float pos = 0;
	private float speed = 1;
	private Boolean align = false;
	private float alignPos = 0;
	private onAlignListner listner = null;
	/**
	 * Cleared by alignTo and setPos and set again when Calculate reaches the target, so the
	 * listener fires once per arrival.
	 */
	Boolean isAlign = true;
	
	public Alignment (float newSpeed ) {
		speed = newSpeed;
	}
	
	public void alignToIndex(int pos) {
		alignTo(alignList.get(pos));
	}
	
	public void alignTo (float newPos){
		alignPos = newPos;
		align  = true;
		isAlign = false;
	}
	
	// Returns the alignment point nearest to the current (or requested) position.
	private float getCloser () {
		float res = 0;
		float dif = 0;
		float curPos = this.pos;
		if (align) curPos = this.alignPos;
		if (alignList.size() != 0) {
			for (float data : this.alignList) {
				// A dif of 0 means no candidate yet. Example: curPos 3 and points 0, 5, 10 give
				// res 0 with dif -3, then 5 with dif 2, and 10 loses.
				if (Math.abs(data - curPos) < Math.abs(dif) || dif == 0){
					res = data;
					dif = data - curPos;
				}
				if (dif == 0) break;
			}
			return res;
		}else return 0;
	}
	
	public Boolean Calculate (float timeDeltaSeconds) {
		float target = getCloser();
		float targetDif = target - pos;
		if ((target - pos) == 0) {
			if (listner != null && !isAlign) {
				isAlign = true;
				listner.Aligned();
			}
			align = false;
			return false;
		}else{
			pos += speed  * timeDeltaSeconds * (targetDif > 0 ? 1 : -1);
			// A sign change means the step overshot. Example: pos 9.5, target 10, speed 1, delta 1
			// gives 10.5, which is clamped to 10.
			if ((target - pos) * targetDif < 0 ) pos = target;
			return true;
		}
		
	}
	
	public void setSpeed (float speed) {
		this.speed = speed;
	}
	
	public void setPos (float pos) {
		this.pos = pos;
		align = false;
		isAlign = false;
	}
	
	private ArrayList<Float> alignList = new ArrayList<Float>();
	
	public void addAligment (float pos) {
		alignList.add(pos);
	}
	
	public void clearAligmentList () {
		alignList.clear();
	}
	
	public int getPosIndex () {
		return alignList.indexOf(getCloser());		
	}
	
	public void setListner(onAlignListner listner) {
		this.listner = listner;
	}
	
	public float getPos () {
		return this.pos;
	}
}
