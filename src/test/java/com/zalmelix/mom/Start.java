package com.zalmelix.mom;

import org.junit.Test;

/**
 * The app's start under Robolectric (README): MOMActivity launches with the Play Store's billing
 * service registered, its surface comes up, and the engine asks for a few things. The engine
 * stand-in prints each reply it gets as a "retriveQuery" line.
 */
public class Start extends MOMTestBase {
    @Test
    public void launch() throws Exception {
        start();
        MOMGlSurfaceView view = (MOMGlSurfaceView) content();
        surfaceUp(view, 1280, 720);
        Thread.sleep(100);
        System.out.println("engine: env " + MOMLib.get("env") + ", init " + MOMLib.get("init") + ", stepping " + (MOMLib.get("step") != null));

        // Each query carries its own _serial, which its reply keeps, so the printed replies can be
        // matched to their queries.
        query("store.reqproducts", "{\"_serial\":\"1\",\"products\":[\"gem10\"]}");
        query("store.purchases", "{\"_serial\":\"2\"}");
        query("social", "{\"_serial\":\"3\",\"method\":\"status\",\"network\":\"facebook\"}");
        query("social", "{\"_serial\":\"4\",\"method\":\"login\",\"network\":\"google\"}");
        query("social", "{\"_serial\":\"5\",\"method\":\"login\"}");
        surfaceDown(view);
        // The activity is paused here, before the engine's pause entry is read below.
        controller.pause().stop().destroy();
        System.out.println("engine: paused " + (MOMLib.get("pause") != null));
    }
}
