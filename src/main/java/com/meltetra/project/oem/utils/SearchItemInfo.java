/*
 * Serializable search-result holder; strDisplay defaults to empty, other fields to null or zero.
 */
package com.meltetra.project.oem.utils;

import java.io.Serializable;

public class SearchItemInfo implements Serializable {

	private static final long serialVersionUID = 1L;
	public String strDisplay = "";
	public String strJID;
	public int Type;
	public String strParentName;
}
