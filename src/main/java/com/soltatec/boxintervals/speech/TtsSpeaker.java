/*
 * Wraps Android TextToSpeech for spoken announcements. Construction starts the engine
 * asynchronously, onInit marks it ready, and speak queues each phrase behind a two-second silence
 * while the engine is ready and the voice preference allows it.
 */
package com.soltatec.boxintervals.speech;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;

import com.soltatec.boxintervals.ContextHolder;

import java.util.HashMap;
import java.util.Locale;

public class TtsSpeaker implements TextToSpeech.OnInitListener {
	private SharedPreferences prefs;
	private TextToSpeech tts;
	/**
	 * Stays false until onInit succeeds, so speak calls made earlier are dropped rather than
	 * queued.
	 */
	private boolean ready = false;

	public TtsSpeaker(Context context) {
		tts = new TextToSpeech(context, this);
		prefs = PreferenceManager.getDefaultSharedPreferences(ContextHolder.getInstance());
	}

	@Override
	public void onInit(int status) {
		if (status == TextToSpeech.SUCCESS) {
			try {
				tts.setLanguage(Locale.US);
				tts.setSpeechRate(0.8f);

				ready = true;
			} catch (IllegalArgumentException e) {
				ready = false;
			}

		} else {
			ready = false;
		}
	}

	public void speak(String text) {
		// Read on every call, so toggling the preference takes effect on the next phrase; a
		// missing key counts as enabled.
		boolean isTtsEnabled = prefs.getBoolean("chb_voice_output", true);

		if (ready && isTtsEnabled) {
			// QUEUE_ADD appends the silence and then the text after anything already queued,
			// rather than interrupting earlier phrases.
			pause(2000);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				speakWithId(text);
			} else {
				speakLegacy(text);
			}
		}
	}

	@SuppressWarnings("deprecation")
	private void speakLegacy(String text) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_NOTIFICATION));

		tts.speak(text, TextToSpeech.QUEUE_ADD, params);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void speakWithId(String text) {
		// Every utterance from this speaker shares the same ID. Unlike the legacy path, no stream
		// is set here, so the engine default applies.
		String utteranceId = "" + this.hashCode();
		tts.speak(text, TextToSpeech.QUEUE_ADD, null, utteranceId);
	}

	public void pause(int duration) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			tts.playSilentUtterance(duration, TextToSpeech.QUEUE_ADD, null);
		} else {
			tts.playSilence(duration, TextToSpeech.QUEUE_ADD, null);
		}
	}

	public void release() {
		if (tts != null) {
			tts.shutdown();
		}
	}
}
