/*
 * Starts the MIDlet with a serial number and a security key given as JAD lines and checks they are
 * read and written to the "Registration" record. It then checks that the splash still shows before
 * six seconds have passed, gives way to the connection test screen, and that the map id, map
 * version and product id are known by then.
 */
package ixmerix;

import static org.junit.Assert.*;

import org.junit.Test;

import ixmerix.rms.Utility;

/** Job 1: splash, registration from the JAD, the map from the JAR */
public class StartTest
{
    @Test
    public void splashForSixSecondsThenRegistrationAndMapFromTheJad() throws Exception
    {
        MIDletTraffic midlet = Emulator.start("serialnumber: SN42", "securitykey: KEY42");
        Emulator.await(midlet, SplashScreen.class, 2000);
        assertEquals("SN42", MIDletTraffic.getSerialNumber());
        assertEquals("KEY42", MIDletTraffic.getSecurityKey());
        assertNotNull(Utility.readRMS("Registration"));

        // 5.5 seconds after the splash appears is still under six, so the splash must remain.
        Thread.sleep(5500);
        assertTrue(Emulator.current(midlet) instanceof SplashScreen);
        Emulator.await(midlet, ConnectionTestScreen.class, 3000);
        assertEquals(7, MIDletTraffic.getMapId());
        assertEquals(3, MIDletTraffic.getMapVersionId());
        assertEquals(1, MIDletTraffic.getProductId());
    }
}
