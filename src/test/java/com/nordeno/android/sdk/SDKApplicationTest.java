/*
 * Tests SDKApplication.create in two states. With the real application and an unsigned client id
 * it must fail, and IntentFactory must then refuse as well. Through Sdk.create it must leave the
 * SDK ready: client valid, database helper present, services bound and started.
 */
package com.nordeno.android.sdk;

import android.app.Application;
import android.content.Intent;

import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.nordeno.android.sdk.helpers.ClientNotVerifiedException;
import com.nordeno.android.sdk.services.CreationPacksService;
import com.nordeno.android.sdk.services.DataService;
import com.nordeno.android.sdk.testing.Sdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** J1: SDKApplication.create, refused for an unsigned client, ready behind the check. */
@RunWith(RobolectricTestRunner.class)
public class SDKApplicationTest {

    @Test
    public void refusesAnUnsignedClientAndIntentFactoryThenRefusesToo() {
        Application app = RuntimeEnvironment.getApplication();
        try {
            // The refusal comes wrapped in a RuntimeException, so the test checks the cause; the
            // assertion message shows that cause when it differs.
            SDKApplication.create(app, "unsigned-client", "", "", false, new LoadBinaryResponseHandler());
            fail("an unsigned client was accepted");
        } catch (RuntimeException e) {
            assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof ClientNotVerifiedException);
        }
        try {
            // IntentFactory throws ClientNotVerifiedException itself, not wrapped.
            IntentFactory.getFullScreenCameraActivityIntent(app);
            fail("IntentFactory opened a screen for an unverified client");
        } catch (ClientNotVerifiedException expected) {
        }
    }

    @Test
    public void behindTheCheckOpensTheDatabaseAndStartsTheServices() {
        Application app = Sdk.create();
        assertTrue(SDKApplication.isValidClient());
        assertNotNull(SDKApplication.getDBHelper());
        assertTrue(SDKApplication.isBound());
        List<String> started = new ArrayList<>();
        // Takes started services until the queue is empty, collecting their class names.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
            started.add(intent.getComponent().getClassName());
        // containsAll accepts other services and any start order, as long as both are present.
        assertTrue(started.containsAll(Arrays.asList(DataService.class.getName(), CreationPacksService.class.getName())));
        assertNotNull(IntentFactory.getFullScreenCameraActivityIntent(app));
    }
}
