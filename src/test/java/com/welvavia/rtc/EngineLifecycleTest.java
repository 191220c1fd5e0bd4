/*
 * Checks the RtcEngine singleton through create, getInstance, destroy and create again, the null
 * result when no context is given, and checkPermission's list of permissions not yet granted.
 */
package com.welvavia.rtc;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.welvavia.rtc.api.RtcEngine;
import com.welvavia.rtc.api.RtcEngineConfig;

import org.junit.Test;

public class EngineLifecycleTest extends EngineTestBase {
    @Test
    public void createGetDestroyAndCreateAgain() throws Exception {
        assertNotNull(engine);
        // create both returns the engine and registers it as the instance getInstance gives back.
        assertSame(engine, RtcEngine.getInstance());
        assertFalse(engine.getSdkVersion().isEmpty());
        assertTrue(engine.getNativeHandle() != 0);

        // After destroy, getInstance throws IllegalStateException rather than returning null; the
        // base @After calls destroy once more.
        RtcEngine.destroy();
        try {
            RtcEngine.getInstance();
            fail("getInstance after destroy");
        } catch (IllegalStateException expected) {
        }
        createEngine();
        assertNotNull(engine);
        assertSame(engine, RtcEngine.getInstance());
    }

    @Test
    public void createWithoutContextGivesNull() throws Exception {
        // The config has no context, so create returns null.
        assertNull(RtcEngine.create(new RtcEngineConfig()));
    }

    @Test
    public void checkPermissionListsOnlyWhatIsNotGranted() {
        // The Robolectric app starts with CAMERA not granted; granting it takes it off the list.
        assertTrue(RtcEngine.checkPermission(app).contains(Manifest.permission.CAMERA));
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        assertFalse(RtcEngine.checkPermission(app).contains(Manifest.permission.CAMERA));
    }
}
