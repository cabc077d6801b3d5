package org.obnerex.messenger;

import android.content.Context;
import android.media.AudioManager;

// A call's audio route, held by ConversationService for as long as it lives: the audio mode for
// voice communication and the audio focus of a voice call. close gives both back.
final class CallAudioRoute {
  private final AudioManager audio;
  // The mode found when the route was taken, restored by close.
  private final int mode;
  private final AudioManager.OnAudioFocusChangeListener focus = change -> { };

  CallAudioRoute(Context context) {
    audio = context.getSystemService(AudioManager.class);
    mode = audio.getMode();
    audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
    audio.requestAudioFocus(focus, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
  }

  void close() {
    audio.abandonAudioFocus(focus);
    audio.setMode(mode);
  }
}
