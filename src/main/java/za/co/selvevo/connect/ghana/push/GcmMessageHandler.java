/*
 * Turns a pushed message into a notification, an activity launch or both, and sends its
 * acknowledgement. handlePush first copies the known extras into one map under data.-prefixed
 * names, including a numbered list of notification buttons. For an encrypted message it decrypts
 * an RSA-wrapped AES key with the device's private key, then decrypts the message with that key.
 * The message's URL-encoded pairs go into the map under the names they carry, so a pair named
 * data.display replaces the plain value. The map then drives the sms or call handling:
 * buildActions makes the buttons and showNotification posts them. Each stage catches its own
 * failures, so the stages after it still run.
 */
package za.co.selvevo.connect.ghana.push;

import android.Manifest;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.util.Base64;

import fnb.security.KeyPairProvider;
import fnb.notification.SoundResolver;

import java.net.URLDecoder;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import za.co.selvevo.connect.ghana.R;
import za.co.selvevo.connect.ghana.FNBZone;
import za.co.selvevo.connect.ghana.gui.IncomingPushCallActivity;
import za.co.selvevo.connect.ghana.gui.PermissionActivity;
import za.co.selvevo.connect.ghana.util.StringUtils;

final class GcmMessageHandler {
    private static final String TAG = GcmMessageHandler.class.getSimpleName();
    /**
     * Captures the text from its first non-space character, with DOTALL letting it span lines. The
     * greedy group keeps trailing whitespace, which the trim() after the match removes, so "  Hi
     * \n" ends as "Hi".
     */
    private static final Pattern TRIM_PATTERN = Pattern.compile("^\\s*(\\S.*)\\s*$", Pattern.DOTALL | Pattern.MULTILINE);
    /**
     * Reads voip as user:password@host:port. The first group stops at the first colon, the
     * password runs to the last @, and the host runs to the colon before the final digits:
     * "user:pa:ss@host:5060" gives user, pa:ss, host and 5060.
     */
    private static final Pattern CALL_PATTERN = Pattern.compile("(.*?):(.*)@(.*):(\\d+)");

    /**
     * mainActivity is the activity that uiid launches and uiid buttons open; extras that are
     * missing go into the map as null values.
     */
    static void handlePush(Context context, Intent intent, Class mainActivity) {
        final Bundle extras = intent.getExtras();
        final Map<String, String> attributes = new HashMap<>();

        // Only the exact text "true" marks the message as encrypted.
        final boolean isEncrypted = "true".equals(extras.getString("encrypted"));

        attributes.put("data.key", extras.getString("key"));
        attributes.put("data.notification", extras.getString("type"));
        attributes.put("data.action", extras.getString("action"));
        attributes.put("data.display", extras.getString("display"));
        attributes.put("data.uiid", extras.getString("uiid"));
        attributes.put("data.parent", extras.getString("parent"));
        attributes.put("data.sound", extras.getString("sound"));
        attributes.put("data.vibrate", extras.getString("vibrate"));
        attributes.put("data.autocancel", extras.getString("autocancel"));
        attributes.put("data.acknowledge", extras.getString("acknowledge"));
        attributes.put("data.ack", extras.getString("ack"));
        attributes.put("data.ack.req.parent", extras.getString("ack.req.parent"));
        attributes.put("data.ack.req.type", extras.getString("ack.req.type"));
        attributes.put("data.origin", extras.getString("origin"));
        attributes.put("data.voip", extras.getString("voip"));

        // Copies action.1 up to action.N, where N is action.count; only UIID and GSM entries bring
        // text, icon and target. A count that is not a number throws before data.action.count is
        // stored, so no plain buttons are made.
        try {
            final String actionCount = extras.getString("action.count");
            if (StringUtils.isNotEmpty(actionCount)) {
                final int count = Integer.parseInt(actionCount);
                attributes.put("data.action.count", actionCount);
                for (int i = 1; i <= count; i++) {
                    final String type = extras.getString("action." + i + ".type");
                    attributes.put("data.action." + i + ".type", type);
                    if ("UIID".equals(type)) {
                        attributes.put("data.action." + i + ".text", extras.getString("action." + i + ".text"));
                        attributes.put("data.action." + i + ".iconid", extras.getString("action." + i + ".iconid"));
                        attributes.put("data.action." + i + ".uiid", extras.getString("action." + i + ".uiid"));
                        attributes.put("data.action." + i + ".parent", extras.getString("action." + i + ".parent"));
                    } else if ("GSM".equals(type)) {
                        attributes.put("data.action." + i + ".text", extras.getString("action." + i + ".text"));
                        attributes.put("data.action." + i + ".iconid", extras.getString("action." + i + ".iconid"));
                        attributes.put("data.action." + i + ".value", extras.getString("action." + i + ".value"));
                    }
                }
            }
        } catch (Throwable t) {
        }

        if (isEncrypted) {
            // The AES key arrives RSA-encrypted; the message is an AES-encrypted URL-encoded query string
            try {
                // The key extra is Base64. rsaDecrypt returns null on any failure, and then only
                // the plain extras are used.
                byte[] byteKey = rsaDecrypt(context, Base64.decode(extras.getString("key"), Base64.DEFAULT));
                if (byteKey != null) {
                    final byte[] message = aesDecrypt(byteKey, Base64.decode(extras.getString("message"), Base64.DEFAULT));
                    if (message != null) {
                        // The plaintext is read in the platform's default charset and split on &
                        // and then on =, with each side URL-decoded.
                        // "data.display=Hi%20there&data.action=DISPLAY" yields data.display "Hi
                        // there" and data.action "DISPLAY". A pair with no = gets an empty value.
                        String[] params = new String(message).split("\\&");
                        for (String pair : params) {
                            String[] kvArray = pair.split("=");
                            if (kvArray.length > 0) {
                                String k = URLDecoder.decode(kvArray[0], "UTF-8");
                                String v = "";
                                if (kvArray.length > 1) {
                                    v = URLDecoder.decode(kvArray[1], "UTF-8");
                                }
                                attributes.put(k, v);
                            }
                        }
                    }
                }
            } catch (Throwable t) {
            }
        }

        try {
            // NO_ACTION skips both the notification and the launch, but the acknowledgement below
            // still runs. A type other than sms or call does nothing here.
            if (!"NO_ACTION".equals(attributes.get("data.action"))) {
                String type = attributes.get("data.notification");
                if ("sms".equals(type)) {
                    String action = attributes.get("data.action");
                    String display = attributes.get("data.display");
                    String uiid = attributes.get("data.uiid");
                    String parent = attributes.get("data.parent");
                    String sound = attributes.get("data.sound");
                    // vibrate is on only for "true", while autocancel is on unless the text is
                    // exactly "false", including when it is missing.
                    boolean vibrate = "true".equals(attributes.get("data.vibrate"));
                    boolean autocancel = !"false".equals(attributes.get("data.autocancel"));

                    if ("DISPLAY".equals(action)) {
                        showNotification(context, display, sound, vibrate, autocancel, null,
                                buildActions(context, attributes, mainActivity));
                    } else if ("ACTION".equals(action)) {
                        // ACTION opens mainActivity at once, without a notification. Request code
                        // 0 with FLAG_UPDATE_CURRENT makes these sms launches share one
                        // PendingIntent, whose uiid and parent are replaced by the latest message.
                        PendingIntent launchIntent = PendingIntent.getActivity(context, 0, new Intent(context,
                                        mainActivity).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP).
                                        putExtra("type", "notification").
                                        putExtra("uiid", uiid).
                                        putExtra("parent", parent),
                                PendingIntent.FLAG_UPDATE_CURRENT);
                        launchIntent.send();
                    } else if ("DISPLAY_AND_ACTION".equals(action)) {
                        PendingIntent launchIntent = PendingIntent.getActivity(context, 0, new Intent(context,
                                        mainActivity).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP).
                                        putExtra("type", "notification").
                                        putExtra("uiid", uiid).
                                        putExtra("parent", parent),
                                PendingIntent.FLAG_UPDATE_CURRENT);
                        showNotification(context, display, sound, vibrate, autocancel, launchIntent,
                                buildActions(context, attributes, mainActivity));
                    }
                } else if ("call".equals(type)) {
                    String action = attributes.get("data.action");
                    String display = attributes.get("data.display");
                    String origin = attributes.get("data.origin");
                    String voip = attributes.get("data.voip");
                    String sound = attributes.get("data.sound");
                    boolean vibrate = "true".equals(attributes.get("data.vibrate"));
                    boolean autocancel = !"false".equals(attributes.get("data.autocancel"));

                    PendingIntent launchIntent = null;
                    // launchIntent is built only when voip matches CALL_PATTERN. Otherwise ACTION
                    // does nothing, and DISPLAY_AND_ACTION posts a notification without a tap
                    // target.
                    if (voip != null) {
                        final Matcher m = CALL_PATTERN.matcher(voip);
                        if (m.matches()) {
                            final String username = StringUtils.nullToEmpty(m.group(1));
                            final String password = StringUtils.nullToEmpty(m.group(2));
                            final String host = StringUtils.nullToEmpty(m.group(3));
                            // The group is all digits, so parseInt fails only on overflow; that
                            // exception reaches the catch below, and neither a notification nor a
                            // launch happens.
                            final int port = Integer.parseInt(m.group(4));
                            launchIntent = PendingIntent.getActivity(
                                    context,
                                    0,
                                    new Intent(context, IncomingPushCallActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP).
                                            putExtra("type", "incoming-call").
                                            putExtra("number", origin).
                                            putExtra("username", username).
                                            putExtra("password", password).
                                            putExtra("host", host).
                                            putExtra("port", port),
                                    PendingIntent.FLAG_UPDATE_CURRENT);
                        }
                    }

                    if ("DISPLAY".equals(action)) {
                        showNotification(context, display, sound, vibrate, autocancel, null,
                                buildActions(context, attributes, mainActivity));
                    } else if ("ACTION".equals(action)) {
                        if (launchIntent != null) {
                            launchIntent.send();
                        }
                    } else if ("DISPLAY_AND_ACTION".equals(action)) {
                        showNotification(context, display, sound, vibrate, autocancel, launchIntent,
                                buildActions(context, attributes, mainActivity));
                    }
                }
            }
        } catch (Throwable t) {
        }

        // containsKey is true even when the extra was missing, since a null was put under that
        // name, hence the empty check. parseBoolean accepts "true" in any case, and the ack runs
        // whether or not the steps above succeeded.
        if (attributes.containsKey("data.ack")) {
            final String ack = attributes.get("data.ack");
            if (!StringUtils.isEmpty(ack)) {
                final boolean shouldAck = Boolean.parseBoolean(ack);
                if (shouldAck) {
                    final String parent = attributes.get("data.ack.req.parent");
                    final String type = attributes.get("data.ack.req.type");
                    AckTask task = new AckTask(context, parent, type);
                    // From Honeycomb on, the task goes to the thread pool, so it does not wait
                    // behind other AsyncTasks on the default serial executor.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        task.execute();
                    }
                }
            }
        }
    }

    private static void showNotification(Context context, String title, String sound, boolean vibrate,
                                         boolean autocancel, PendingIntent launchIntent, List<NotificationCompat.Action> actions) {
        // Posts nothing while the application object's notificationsMuted flag is set.
        if (!((FNBZone) context.getApplicationContext()).notificationsMuted) {
            // Each backslash followed by one or more n letters, as in the escaped text
            // Line1\nLine2, becomes one space; a real line break is kept here.
            title = StringUtils.nullToEmpty(title).replaceAll("\\\\n+", " ");
            final Matcher m = TRIM_PATTERN.matcher(title);
            if (m.matches()) {
                title = m.group(1);
            }
            title = title.trim();
            // A null sound uri leaves the notification's sound unset below.
            final Uri sndUri = SoundResolver.resolve(context, sound);

            final String appName = context.getText(R.string.notification).toString();

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context).
                    setContentTitle(appName).
                    setContentText(title).
                    setSmallIcon(R.drawable.offline);
            builder.setColor(ContextCompat.getColor(context, R.color.teal));
            builder = builder.setTicker(title);
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
            builder = builder.setStyle(new NotificationCompat.BigTextStyle().bigText(title));
            if (actions != null) {
                for (NotificationCompat.Action action : actions) {
                    builder.addAction(action);
                }
            }
            // launchIntent is null for DISPLAY and for a call without a usable voip. Tapping the
            // notification then opens nothing, while the buttons keep their own intents.
            builder.setContentIntent(launchIntent);
            final Notification notification = builder.build();

            if (autocancel) {
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
            }
            if (sndUri != null) {
                notification.sound = sndUri;
            }
            if (vibrate) {
                // Waits 200 ms, then vibrates for 400 ms.
                notification.vibrate = new long[]{200, 400};
            }

            // The id is the low 28 bits of System.nanoTime(), a non-negative int that differs
            // between most calls. A new notification is therefore added beside older ones rather
            // than replacing them.
            NotificationManagerCompat.from(context).notify((int) (System.nanoTime() & 0xFFFFFFF), notification);
        }
    }

    /**
     * Decrypts the wrapped AES key with the RSA private key that KeyPairProvider returns as PKCS#8
     * bytes, using PKCS#1 v1.5 padding. Any failure, from a missing key to bad padding, returns
     * null.
     */
    private static byte[] rsaDecrypt(Context context, byte[] encryptedBytes) {
        try {
            final byte[] privateKey = KeyPairProvider.getInstance(context).getPrivateKey(context);
            final PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(privateKey);
            final PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(spec);
            final Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            return cipher.doFinal(encryptedBytes);
        } catch (Throwable t) {
        }

        return null;
    }

    /**
     * Plain "AES" leaves mode and padding to the provider's defaults. A key that is not 16, 24 or
     * 32 bytes long makes init throw, and null comes back, as for any other failure.
     */
    private static byte[] aesDecrypt(byte[] keyBytes, byte[] encryptedBytes) {
        try {
            final SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
            final Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, key);
            return cipher.doFinal(encryptedBytes);
        } catch (Throwable t) {
        }

        return null;
    }

    /**
     * Makes one button per numbered entry from 1 to data.action.count. An exception ends the loop
     * but keeps the buttons made so far, so the list comes back empty at worst, never null.
     */
    private static List<NotificationCompat.Action> buildActions(Context context, Map<String, String> attributes, Class mainActivity) {
        List<NotificationCompat.Action> actions = new ArrayList<NotificationCompat.Action>();

        final String count = attributes.get("data.action.count");
        if (StringUtils.isNotEmpty(count)) {
            try {
                final int actionCount = Integer.parseInt(count);
                for (int i = 1; i <= actionCount; i++) {
                    final String type = attributes.get("data.action." + i + ".type");
                    Intent intent = null;
                    int icon = 0;
                    String text = null;
                    String iconId = null;
                    if ("UIID".equals(type)) {
                        text = attributes.get("data.action." + i + ".text");
                        iconId = attributes.get("data.action." + i + ".iconid");
                        String uiid = attributes.get("data.action." + i + ".uiid");
                        String parent = attributes.get("data.action." + i + ".parent");
                        intent = new Intent(context, mainActivity).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP).
                                putExtra("type", "notification").
                                putExtra("uiid", uiid).
                                putExtra("parent", parent);
                    } else if ("GSM".equals(type)) {
                        text = attributes.get("data.action." + i + ".text");
                        iconId = attributes.get("data.action." + i + ".iconid");
                        String value = attributes.get("data.action." + i + ".value");
                        // A GSM button dials value directly when CALL_PHONE is granted, or when
                        // the device is below Marshmallow; otherwise it opens PermissionActivity
                        // with the number.
                        if ((ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED)
                                && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                intent = new Intent(context, PermissionActivity.class);
                                intent.putExtra("number", value);
                            }
                        } else {
                            intent = new Intent(Intent.ACTION_CALL);
                            intent.setData(Uri.parse("tel:" + value));
                        }
                    }

                    // An icon id that is neither of these leaves icon at 0.
                    if ("action.icon.phone".equals(iconId)) {
                        icon = R.drawable.ic_action_call;
                    } else if ("action.icon.view".equals(iconId)) {
                        icon = R.drawable.ic_action_view;
                    }
                    // Entries without text are skipped. Request code i keeps each button's
                    // PendingIntent apart from the others in one notification, but the same i in a
                    // later notification replaces its extras.
                    if (StringUtils.isNotEmpty(text)) {
                        PendingIntent launchIntent = PendingIntent.getActivity(context, i, intent,
                                PendingIntent.FLAG_UPDATE_CURRENT);
                        actions.add(new NotificationCompat.Action(icon, text, launchIntent));
                    }
                }
            } catch (Throwable t) {
            }
        }
        return actions;
    }
}
