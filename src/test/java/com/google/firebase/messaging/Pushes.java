package com.google.firebase.messaging;

import android.content.Context;
import android.content.Intent;

import java.util.Map;
import java.util.UUID;

// Hands a push to the app as Firebase Cloud Messaging delivers it: the message's intent is queued
// as a messaging event and the app's messaging service is started for it.
public final class Pushes {
  private Pushes() {}

  public static void deliver(Context context, Map<String, String> data) {
    Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
    for (Map.Entry<String, String> entry : data.entrySet()) push.putExtra(entry.getKey(), entry.getValue());
    push.putExtra("google.message_id", UUID.randomUUID().toString());
    ServiceStarter.getInstance().startMessagingService(context, push);
  }
}
