/*
 * An object with no fields and no behavior; its constructor takes no arguments and does nothing.
 */
package com.meltetra.project.oem.model;

public class EmptyModel {

	public EmptyModel() {

	}
}
