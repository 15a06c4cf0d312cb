/*
 * Holds one favourite as a package name plus the label taken when it was added, serializable for
 * the saved file.
 */
package com.syterel.launcher;

import java.io.Serializable;

public class AppInfo implements Serializable {
	
	private static final long serialVersionUID = 1L;

	public String AppLabel;
	public String PackageName;

	public AppInfo(String pkgNm, String Label) {
		this.PackageName = pkgNm;
		this.AppLabel = Label;
	}
}
