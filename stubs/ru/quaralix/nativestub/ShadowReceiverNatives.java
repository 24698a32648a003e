package ru.quaralix.nativestub;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the app's native code behind SystemServiceResponseReceiverJavaNatives, which is
 * not in this repository: a Robolectric shadow, named in robolectric.properties, that keeps what
 * each native call received.
 */
@Implements(className = "ru.quaralix.wso.SystemServiceResponseReceiverJavaNatives")
public class ShadowReceiverNatives {
    public static final List<String> readyFlags = new ArrayList<>();
    public static final List<String> descriptions = new ArrayList<>();

    @Implementation
    public static void firmwareReadyDetected(String found) {
        readyFlags.add(found);
    }

    @Implementation
    public static void firmwareDownloadProcessDescription(String description) {
        descriptions.add(description);
    }
}
