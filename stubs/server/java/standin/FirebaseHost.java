package standin;

import android.os.Bundle;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the Firebase host's part in a push message (not the real service, which needs Play
 * services): the backend's data message to the app's topic, handed to the app's messaging service as
 * Firebase hands it, a RemoteMessage of the delivery's extras (sender, message id, sent time, the
 * message's data keys).
 */
public final class FirebaseHost {

    private FirebaseHost() {
    }

    public static void deliver(FirebaseMessagingService service, String topic, Map<String, String> data) {
        Bundle extras = new Bundle();
        extras.putString("from", "/topics/" + topic);
        extras.putString("google.message_id", "0:" + UUID.randomUUID());
        extras.putLong("google.sent_time", System.currentTimeMillis());
        for (Map.Entry<String, String> entry : data.entrySet()) {
            extras.putString(entry.getKey(), entry.getValue());
        }
        service.onMessageReceived(new RemoteMessage(extras));
    }
}
