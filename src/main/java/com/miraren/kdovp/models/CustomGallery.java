/*
 * Holds one image path and whether it is selected; new instances start unselected.
 */
package com.miraren.kdovp.models;

import java.io.Serializable;

public class CustomGallery implements Serializable {
	private static final long serialVersionUID = 2L;

	public String sdcardPath;
	public boolean isSeleted = false;

	public CustomGallery() {
		isSeleted = false;

	}

}
