/*
 * Drives push messages end to end under Robolectric. Each test starts the app on stubs/data, finds
 * its registration id in the fester.push.register request the server logged, and sends data maps
 * to that id through StandInPushService. push then idles the main looper and runs the started
 * GCMIntentService and CM intents by hand, because no service runs by itself here. Outcomes are
 * read from the server's request log, the shadow notification manager and the screens the app
 * opens.
 */
package za.co.selvevo.connect.ghana.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import fnb.security.KeyPairProvider;
import stubs.push.StandInPushService;
import za.co.selvevo.connect.ghana.R;
import za.co.selvevo.connect.ghana.entity.Parent;
import za.co.selvevo.connect.ghana.net.CM;
import za.co.selvevo.connect.ghana.push.GCMIntentService;
import za.co.selvevo.connect.ghana.push.PushRegistration;

/**
 * Push messages from the app's start against the stand-in server (stubs/data) and the stand-in push
 * service, whose sender the tests play with the registration id the server received.
 */
@RunWith(RobolectricTestRunner.class)
public class PushMessagesTest {

    private AppHost host;

    @Before
    public void start() throws Exception {
        host = new AppHost(new File("stubs/data"));
        // The first screen is taken before each test, so the app is already running when a test
        // waits for its registration.
        host.launch();
        host.next();
    }

    @After
    public void stop() throws Exception {
        host.close();
    }

    /** The last request of this type the server received, or null. */
    private String sent(String type) {
        // Keeps the last match over the whole log, so a repeated type yields its latest request,
        // and null when none matched. The closing quote makes type names match whole.
        String found = null;
        for (String request : host.server.received) {
            found = request.contains("type=\"" + type + "\"") ? request : found;
        }
        return found;
    }

    private String registrationId() throws InterruptedException {
        // Waits for registration first, so tests may call this at once. The id is the first push
        // element's id attribute in the latest register request.
        AppHost.waitFor(() -> sent("fester.push.register") != null);
        Matcher id = Pattern.compile("<push id=\"([^\"]+)\"").matcher(sent("fester.push.register"));
        assertTrue(id.find());
        return id.group(1);
    }

    /**
     * Sends the message (name, value, ...) to the app's registration as the push server does, and
     * hands the services the app starts to them, as the platform does.
     */
    private void push(String... pairs) throws InterruptedException {
        // Names and values alternate, so the count must be even. A repeated name keeps its last
        // value.
        Map<String, String> data = new HashMap<String, String>();
        for (int i = 0; i < pairs.length; i += 2) {
            data.put(pairs[i], pairs[i + 1]);
        }
        // send is false for an unregistered id, which fails the test. Idling the looper runs what
        // delivery posted before the started services are drained.
        assertTrue(StandInPushService.send(registrationId(), data));
        shadowOf(Looper.getMainLooper()).idle();
        runServices();
    }

    private void runServices() {
        // Drains started services until none remain, dropping intents for any other service.
        // GCMIntentService gets a new instance per intent, while CM is built once and kept in
        // host.cm so later intents reach the same running service.
        for (Intent intent; (intent = shadowOf(host.zone).getNextStartedService()) != null; ) {
            String service = intent.getComponent().getClassName();
            if (GCMIntentService.class.getName().equals(service)) {
                Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1);
            } else if (CM.class.getName().equals(service)) {
                if (host.cm == null) {
                    host.cm = Robolectric.buildService(CM.class, intent).create();
                }
                host.cm.get().onStartCommand(intent, 0, 2);
            }
        }
    }

    /**
     * The title of the screen the app opens through its start screen (a screen in front opens the
     * same template too, as it shows each that arrives with showview).
     */
    private CharSequence opened() throws InterruptedException {
        // The start screen comes first. Once the services it started have run, the next screen is
        // the pushed template.
        host.next();
        runServices();
        CharSequence title = ((ZoneActivity) host.next()).getSupportActionBar().getTitle();
        // Discards leftover started activities so later steps begin from an empty queue.
        while (shadowOf(host.zone).getNextStartedActivity() != null) {
        }
        return title;
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) host.zone.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void theRegistrationIdReachesTheServerAndDeletePushTokenRemovesIt() throws Exception {
        String id = registrationId();
        assertEquals(id, PushRegistration.getRegistrationId(host.zone));

        host.zone.sendRequest("push", "fester.push.delete", new Parent(""));
        // After the delete request the app drops its registration, and the push service then
        // refuses the old id.
        AppHost.waitFor(() -> !PushRegistration.isRegistered(host.zone));
        assertFalse(StandInPushService.send(id, new HashMap<String, String>()));
    }

    @Test
    public void aDisplayMessageShowsItsNotificationAndIsAcked() throws Exception {
        // With ack set to true the app sends ack.req.type with ack.req.parent as its parent. The
        // sound ringout resolves to the raw resource of that name.
        push("type", "sms", "action", "DISPLAY", "display", "Your statement is ready", "sound", "ringout", "ack", "true",
                "ack.req.type", "fester.push.ack", "ack.req.parent", "m1");
        AppHost.waitFor(() -> notifications().size() == 1);
        assertEquals("Your statement is ready", notifications().get(0).extras.getString(Notification.EXTRA_TEXT));
        assertEquals("android.resource://za.co.selvevo.connect.ghana/" + R.raw.ringout, notifications().get(0).sound.toString());
        AppHost.waitFor(() -> sent("fester.push.ack") != null);
        assertTrue(sent("fester.push.ack").contains("<parent id=\"m1\""));
    }

    @Test
    public void anActionMessageOpensTheAppOnItsUiidAndParentWhetherItRunsOrNot() throws Exception {
        push("type", "sms", "action", "ACTION", "uiid", "ui.about", "parent", "offers");
        assertEquals("About", opened());
        assertTrue(sent("fester.ui.get").contains("<parent id=\"offers\""));
        assertTrue(notifications().isEmpty());

        // Clearing host.cm makes runServices build a new CM, so the second message reaches an app
        // whose connection had closed.
        host.cm.destroy();
        host.cm = null;
        AppHost.waitFor(() -> !host.zone.isConnected());
        push("type", "sms", "action", "ACTION", "uiid", "ui.about", "parent", "rates");
        assertEquals("About", opened());
        assertTrue(sent("fester.ui.get").contains("<parent id=\"rates\""));
    }

    @Test
    public void anEncryptedMessageIsReadWithTheDevicesKeyAndItsNotificationOpensTheApp() throws Exception {
        // The message key is wrapped under this device key, so reading the message needs its
        // matching private key.
        String publicKey = KeyPairProvider.getInstance(host.zone).getPublicKey(host.zone);
        // The payload is form encoded with + for a space and is read back as Payment received.
        push(encrypted(publicKey, "data.notification=sms&data.action=DISPLAY_AND_ACTION&data.display=Payment+received"
                + "&data.uiid=ui.about&data.parent=p1"));
        AppHost.waitFor(() -> notifications().size() == 1);
        assertEquals("Payment received", notifications().get(0).extras.getString(Notification.EXTRA_TEXT));
        notifications().get(0).contentIntent.send();
        assertEquals("About", opened());
        assertTrue(sent("fester.ui.get").contains("<parent id=\"p1\""));
    }

    @Test
    public void aPushedCallOpensTheIncomingCallScreenWithItsAccount() throws Exception {
        // voip has the form username:password@host:port and is split into the extras checked
        // below: username 0821234567, password secret, host voip.example, port 5070.
        push("type", "call", "action", "ACTION", "origin", "0841234567", "voip", "0821234567:secret@voip.example:5070");
        Intent call = host.next().getIntent();
        assertEquals(IncomingPushCallActivity.class.getName(), call.getComponent().getClassName());
        assertEquals("0841234567", call.getStringExtra("number"));
        assertEquals("voip.example", call.getStringExtra("host"));
        assertEquals(5070, call.getIntExtra("port", 0));
        assertEquals("0821234567", call.getStringExtra("username"));
        assertEquals("secret", call.getStringExtra("password"));
    }

    @Test
    public void theCallButtonAsksForThePermissionThenCallsAndDismissRunsTheCancelTemplate() throws Exception {
        push("type", "sms", "action", "DISPLAY", "display", "Call us", "action.count", "1", "action.1.type", "GSM",
                "action.1.text", "Call", "action.1.iconid", "action.icon.phone", "action.1.value", "0831112222");
        AppHost.waitFor(() -> notifications().size() == 1);
        notifications().get(0).actions[0].actionIntent.send();
        PermissionActivity permission = (PermissionActivity) host.next();
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(permission).getLastRequestedPermission().requestedPermissions[0]);
        // No permission dialog runs here, so the test grants the permission on the shadow and
        // calls the result callback itself.
        shadowOf(host.zone).grantPermissions(Manifest.permission.CALL_PHONE);
        permission.onRequestPermissionsResult(1, new String[] {Manifest.permission.CALL_PHONE}, new int[] {PackageManager.PERMISSION_GRANTED});
        Intent dial = shadowOf(host.zone).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        assertEquals("tel:0831112222", dial.getDataString());
        AppHost.waitFor(() -> sent("GSM.OUTGOING") != null);

        PermissionActivity camera = (PermissionActivity) host.show(new Intent(host.zone, PermissionActivity.class)
                .putExtra("camera", "true").putExtra("cancelUiid", "ui.about"));
        camera.findViewById(R.id.button_dismiss).performClick();
        AppHost.waitFor(camera::isFinishing);
        AppHost.waitFor(() -> sent("fester.ui.get").contains("<parent id=\"me\""));
    }

    /**
     * Builds the three name and value pairs push expects. They are encrypted=true; key, a fresh
     * AES-128 key wrapped by RSA PKCS#1 v1.5 under the device key; and message, the UTF-8 payload
     * under that AES key. Both key and message are Base64. Plain "AES" takes the provider's
     * default mode and padding, which the app must also use.
     */
    private static String[] encrypted(String publicKey, String message) throws Exception {
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(128);
        SecretKey key = generator.generateKey();
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey))));
        Cipher aes = Cipher.getInstance("AES");
        aes.init(Cipher.ENCRYPT_MODE, key);
        return new String[] {"encrypted", "true", "key", Base64.getEncoder().encodeToString(rsa.doFinal(key.getEncoded())),
                "message", Base64.getEncoder().encodeToString(aes.doFinal(message.getBytes(StandardCharsets.UTF_8)))};
    }
}
