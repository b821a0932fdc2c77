package com.fendetra.remotedesktop.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.Point;

import org.junit.jupiter.api.Test;

class RemoteDesktopFrameTest {
    @Test
    void clickOnTheScaledImageMapsToThePartnersScreen() {
        // A 1600×900 screen in an 800×600 panel is drawn at half size, 800×450, with bars of 75 above and below.
        assertEquals(new Point(800, 450), RemoteDesktopFrame.toRemote(400, 300, 800, 600, 1600, 900));
        assertEquals(new Point(0, 0), RemoteDesktopFrame.toRemote(0, 75, 800, 600, 1600, 900));
        assertEquals(new Point(1598, 898), RemoteDesktopFrame.toRemote(799, 524, 800, 600, 1600, 900));
        assertNull(RemoteDesktopFrame.toRemote(400, 74, 800, 600, 1600, 900));
        assertNull(RemoteDesktopFrame.toRemote(400, 525, 800, 600, 1600, 900));
        // A square screen in a wide panel: scaled up 1.5 times to 600×600, bars of 200 left and right.
        assertEquals(new Point(100, 200), RemoteDesktopFrame.toRemote(200 + 150, 300, 1000, 600, 400, 400));
        assertNull(RemoteDesktopFrame.toRemote(100, 300, 1000, 600, 400, 400));
    }
}
