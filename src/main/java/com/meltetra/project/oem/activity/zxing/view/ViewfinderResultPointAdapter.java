package com.meltetra.project.oem.activity.zxing.view;

import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;

/**
 * <p>
 * Adapter that makes a {@link ViewfinderView} look like a {@link ResultPointCallback} that can
 * have a camera focused on it
 * </p>
 */
public final class ViewfinderResultPointAdapter implements ResultPointCallback {

	private final ViewfinderView viewfinder;

	public ViewfinderResultPointAdapter(ViewfinderView viewfinder) {
		this.viewfinder = viewfinder;
	}

	@Override
	public void foundPossibleResultPoint(ResultPoint point) {
		// Forwards each candidate point to the view, which bounds and trims its own list.
		viewfinder.addPossibleResultPoint(point);
	}

}
