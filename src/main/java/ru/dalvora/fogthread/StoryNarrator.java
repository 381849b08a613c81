/*
 * Reads a text aloud with an offline Russian TextToSpeech voice and reports its state through a
 * caller-supplied label callback. toggle starts narration, or stops it if one is playing or
 * loading. The engine is created on first use and configured when its init callback, posted to the
 * main looper, arrives. Each utterance gets a fresh serial id, and stop bumps the serial, so
 * completion callbacks from earlier utterances are ignored. GameAudio is told when narration
 * starts and stops.
 */
package ru.dalvora.fogthread;

import android.content.Context;
import android.media.AudioAttributes;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;

import java.util.Set;
import java.util.function.Consumer;

final class StoryNarrator {
private final Context context;
private final GameAudio audio;
private final Handler main = new Handler(Looper.getMainLooper());
private TextToSpeech engine;
/**
 * Non-null only while a narration is loading or playing; toggle uses it as the active flag.
 */
private Consumer<String> label;
private String pendingText;
private boolean ready;
private boolean closed;
private long serial;
StoryNarrator(Context context, GameAudio audio) { this.context = context; this.audio = audio; }
void toggle(String text, Consumer<String> label) {
	if (closed) return;
	if (this.label != null) { stop(); return; }
	this.label = label;
	pendingText = text;
	label.accept(ready ? "Остановить" : "Загрузка голоса…");
	if (ready) speak(); else initialize();
}
/**
 * Keeps a single engine; one that is still initialising is not recreated.
 */
private void initialize() {
	if (engine != null) return;
	engine = new TextToSpeech(context, status -> main.post(
			() -> configured(status)));
}
private void configured(int status) {
	if (closed || engine == null) return;
	Voice selected = null;
	Set<Voice> voices = status == TextToSpeech.SUCCESS ?
			engine.getVoices() : null;
	// Picks the highest-quality Russian voice that needs no network and is not flagged as not
	// installed.
	if (voices != null) for (Voice voice : voices)
		if ("ru".equals(voice.getLocale().getLanguage())
				&& !voice.isNetworkConnectionRequired()
				&& (voice.getFeatures() == null
				|| !voice.getFeatures().contains(
				TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED))
				&& (selected == null
				|| voice.getQuality() > selected.getQuality()))
			selected = voice;
	ready = selected != null && engine.setVoice(selected)
			== TextToSpeech.SUCCESS;
	// With no usable voice the engine is dropped, so a later toggle creates a new one.
	if (!ready) { engine.shutdown(); engine = null; clear("Нет русского офлайн-голоса"); return; }
	engine.setSpeechRate(0.88f);
	engine.setPitch(0.96f);
	engine.setAudioAttributes(new AudioAttributes.Builder()
			.setUsage(AudioAttributes.USAGE_GAME)
			.setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
	engine.setOnUtteranceProgressListener(
			new UtteranceProgressListener() {
		@Override public void onStart(String id) {}
		@Override public void onDone(String id) {
			// Callbacks are posted to the main looper so this state is changed on one thread.
			main.post(() -> finished(id, false));
		}
		@Override public void onError(String id) {
			main.post(() -> finished(id, true));
		}
	});
	// pendingText is null if stop ran while the voice was loading; then nothing is spoken.
	if (pendingText != null) speak();
}
private void speak() {
	String id = Long.toString(++serial);
	label.accept("Остановить");
	audio.narrating(true);
	if (engine.speak(pendingText, TextToSpeech.QUEUE_FLUSH,
			new Bundle(), id) == TextToSpeech.ERROR)
		clear("Повторить озвучку");
}
private void finished(String id, boolean error) {
	// Ignores callbacks for an older id, and any that arrive after narration was cleared.
	if (!Long.toString(serial).equals(id) || label == null) return;
	clear(error ? "Повторить озвучку" : "Прослушать снова");
}
void stop() {
	if (label == null) return;
	serial++;
	// engine.stop is skipped while loading, since the engine may be null or unconfigured.
	if (ready) engine.stop();
	clear("Озвучить");
}
private void clear(String text) {
	audio.narrating(false);
	if (label != null) label.accept(text);
	label = null;
	pendingText = null;
}
void close() {
	stop();
	closed = true;
	if (engine != null) engine.shutdown();
	engine = null;
}
}
