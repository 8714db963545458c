// Stand-in for the ad SDK, which no registry serves: an empty banner view. There is no ad server
// here, so no ad arrives and the listener is never called.
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdListener(AdListener listener) {
	}
}
