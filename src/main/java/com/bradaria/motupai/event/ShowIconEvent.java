/*
 * Data holder pairing a show/hide flag, required by the constructor, with an optional
 * DragScaleView.
 */
package com.bradaria.motupai.event;

import com.bradaria.motupai.custom.DragScaleView;

public class ShowIconEvent {
	public DragScaleView view;
	public boolean isShow;
	
	public ShowIconEvent(boolean isShow){
		this.isShow=isShow;
	}
}
