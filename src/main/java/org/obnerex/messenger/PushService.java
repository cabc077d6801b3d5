package org.obnerex.messenger;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

// The app's Firebase messaging service: hands each push's data on by its type.
public class PushService extends FirebaseMessagingService {

  @Override
  public void onMessageReceived(RemoteMessage message) {
    Map<String, String> data = message.getData();
    String type = data.get("type");
    // Any other type is dropped.
    if ("message".equals(type)) MessageNotices.show(this, data);
    else if ("call".equals(type)) IncomingCall.show(this, data);
    else if ("call-end".equals(type)) IncomingCall.end(this, data);
  }
}
