/*
 * Shows a preference row whose icon is downloaded on a background thread and whose tap opens a
 * link with ACTION_VIEW. setLinkUrl must be called before the row is tapped.
 */
package com.soltatec.boxintervals.preferences;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.Preference;
import android.util.Log;

import java.io.InputStream;
import java.net.URL;

/**
 * A promoted product: the image at its address becomes the icon once it has loaded, and a tap
 * opens its link.
 */
public class PromotePref extends Preference {

	private String linkUrl;

	public PromotePref(Context context) {
		super(context);
	}

	public void setImageUrl(final String imageUrl) {
		// Made on the calling thread but bound to the main looper, so the icon is set on the main
		// thread, where views must be changed.
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				try (InputStream in = new URL(imageUrl).openStream()) {
					final Bitmap bitmap = BitmapFactory.decodeStream(in);
					// decodeStream returns null for data it cannot decode, and the icon is then
					// left as it was.
					if (bitmap != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								setIcon(new BitmapDrawable(getContext().getResources(), bitmap));
							}
						});
					}
				} catch (Exception e) {
					// A network or stream error only writes a debug log line, and the row keeps
					// its old icon.
					Log.d("myTag", "PromotePref image not loaded: " + imageUrl);
				}
			}
		}).start();
	}

	public void setLinkUrl(String linkUrl) {
		this.linkUrl = linkUrl;
	}

	@Override
	protected void onClick() {
		getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(linkUrl)));
	}
}
