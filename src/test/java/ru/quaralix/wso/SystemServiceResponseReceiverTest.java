/*
 * Checks how SystemServiceResponseReceiver handles firmware-upgrade broadcasts. Each test sends
 * intents carrying operation, status and payload extras. It then inspects the receiver's
 * firmwareExists flag, its log, and the ready flags and descriptions that ShadowReceiverNatives
 * records for the native side.
 */
package ru.quaralix.wso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.Collections;

import ru.quaralix.nativestub.ShadowReceiverNatives;

@RunWith(RobolectricTestRunner.class)
public class SystemServiceResponseReceiverTest {

    /**
     * ShadowReceiverNatives keeps its records in static lists, which would otherwise carry over
     * from one test to the next.
     */
    @Before
    public void clearNatives() {
        ShadowReceiverNatives.readyFlags.clear();
        ShadowReceiverNatives.descriptions.clear();
    }

    private static void send(String operation, String status, String payload) {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent().setClassName(context, SystemServiceResponseReceiver.class.getName())
                .putExtra("operation", operation).putExtra("status", status).putExtra("payload", payload);
        // Idling the main looper runs the receiver before the asserts look at its effects.
        context.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void firmwareReadyReachesTheManifestReceiverAndTheNativeSide() {
        assertEquals("ru.quaralix.wso", RuntimeEnvironment.getApplication().getPackageName());
        // Status 10001 with payload 1 sets firmwareExists, passes ready flag 1 on and logs
        // FIRMWARE_READY_DETECTED under wso_ss_receiver.
        send("UPGRADE_FIRMWARE", "10001", "1");
        assertTrue(SystemServiceResponseReceiver.firmwareExists());
        assertEquals(Collections.singletonList("1"), ShadowReceiverNatives.readyFlags);
        assertTrue(ShadowLog.getLogsForTag("wso_ss_receiver").stream()
                .anyMatch(item -> item.msg.equals("FIRMWARE_READY_DETECTED")));

        // Another operation changes nothing; payload 2 then clears firmwareExists and passes ready
        // flag 0 on.
        send("OTHER", "10001", "0");
        assertTrue(SystemServiceResponseReceiver.firmwareExists());
        send("UPGRADE_FIRMWARE", "10001", "2");
        assertFalse(SystemServiceResponseReceiver.firmwareExists());
        assertEquals(Arrays.asList("1", "0"), ShadowReceiverNatives.readyFlags);
    }

    @Test
    public void otherStatusesPassTheirDescriptionOn() {
        send("UPGRADE_FIRMWARE", "10002", null);
        send("UPGRADE_FIRMWARE", "4004", "x");
        send("UPGRADE_FIRMWARE", "4005", "x");
        send("UPGRADE_FIRMWARE", "20", "42%");
        send("UPGRADE_FIRMWARE", "20", null);
        // The five broadcasts leave four descriptions, in order, and none of these statuses raises
        // a ready flag.
        assertEquals(Arrays.asList(null, "Установлена самая свежая версия ОС",
                "Не удалось скачать информацию об обновлении", "42%"), ShadowReceiverNatives.descriptions);
        assertTrue(ShadowReceiverNatives.readyFlags.isEmpty());
    }
}
