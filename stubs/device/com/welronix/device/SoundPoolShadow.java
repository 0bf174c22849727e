// Stand-in for the device's sound mixer under Robolectric: a SoundPool sample loads as on a
// device, its load reported done on the main looper shortly after it was asked for.
package com.welronix.device;

import android.content.Context;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSoundPool;

@Implements(SoundPool.class)
public class SoundPoolShadow extends ShadowSoundPool {
	@Implementation
	protected int load(Context context, final int resId, int priority) {
		int id = super.load(context, resId, priority);
		new Handler(Looper.getMainLooper()).post(() -> notifyResourceLoaded(resId, true));
		return id;
	}
}
