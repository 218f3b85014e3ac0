/*
 * Shows or hides a container view in response to SHOW_OVERLAY or HIDE_OVERLAY messages and ignores
 * other codes. It holds the view only weakly, and it drops messages once the view is gone.
 * setContainer must be called before any message arrives.
 */
package com.norralia.arart.views;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import java.lang.ref.WeakReference;

public final class OverlayViewHandler extends Handler {
	public static final int HIDE_OVERLAY = 0;
	public static final int SHOW_OVERLAY = 1;

	private WeakReference<View> mWeakContainer;

	public void setContainer(View container)
	{
		mWeakContainer = new WeakReference<View>(container);
	}

	@Override
	public void handleMessage(Message msg) {
		View container = mWeakContainer.get();
		if (container == null)
			return;

		if (msg.what == SHOW_OVERLAY)
			container.setVisibility(View.VISIBLE);
		else if (msg.what == HIDE_OVERLAY)
			container.setVisibility(View.GONE);
	}
}
