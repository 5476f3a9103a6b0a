package ixmerix;

import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest
{
    @Test
    public void splashThenConnectionTest() throws Exception
    {
        MIDletTraffic midlet = Emulator.start();
        Emulator.await(midlet, SplashScreen.class, 2000);
        Thread.sleep(5500);
        assertTrue(Emulator.current(midlet) instanceof SplashScreen);
        Emulator.await(midlet, ConnectionTestScreen.class, 2000);
    }
}
