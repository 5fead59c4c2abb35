/*
 * Any broadcast received here posts an UpdateAlbumEvent so subscribers can reload the album; the
 * intent's contents are not read.
 */
package com.bradaria.motupai.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bradaria.motupai.event.UpdateAlbumEvent;

import de.greenrobot.event.EventBus;

public class SystemCameraReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		EventBus.getDefault().post(new UpdateAlbumEvent());
	}
}
