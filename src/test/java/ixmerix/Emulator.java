package ixmerix;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test harness: runs the MIDlet in MicroEmulator's headless mode (memory record store) from the
 * build's JAD, optionally routed to the server stand-in in stubs/, started on a free port.
 * Each test class runs in a JVM of its own (surefire reuseForks=false), as the MIDlet keeps
 * singletons.
 */
final class Emulator
{
    static Process server;

    /** Starts the stand-in and points the JVM's HTTP proxy setting at it */
    static void startServer() throws Exception
    {
        int port;
        try (ServerSocket socket = new ServerSocket(0))
        {
            port = socket.getLocalPort();
        }
        server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                                    "stubs/RoadInfoServer.java", String.valueOf(port)).inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        for (long end = System.currentTimeMillis() + 60000; ; Thread.sleep(200))
        {
            try (java.net.Socket s = new java.net.Socket("127.0.0.1", port))
            {
                return;
            }
            catch (IOException e)
            {
                if (System.currentTimeMillis() > end)
                    throw e;
            }
        }
    }

    /** Starts the MIDlet with the build's JAD, each "name: value" given replacing (or, with no value, removing) a property */
    static MIDletTraffic start(String... properties) throws Exception
    {
        List<String> jad = new ArrayList<>();
        for (String line : Files.readAllLines(new File("target/traffictv.jad").toPath()))
        {
            boolean replaced = false;
            for (String p : properties)
                replaced |= line.startsWith(p.substring(0, p.indexOf(':') + 1));
            if (!replaced)
                jad.add(line);
        }
        for (String p : properties)
            if (!p.endsWith(":"))
                jad.add(p);
        File file = File.createTempFile("traffictv", ".jad");
        file.deleteOnExit();
        Files.write(file.toPath(), jad);
        Headless.main(new String[] { "--quiet", "--usesystemclassloader", "ixmerix.MIDletTraffic", "--propertiesjad", file.getPath() });
        return (MIDletTraffic) MIDletBridge.getCurrentMIDlet();
    }

    static Displayable current(MIDletTraffic midlet)
    {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** Waits until a displayable of the given type is current */
    static <T> T await(MIDletTraffic midlet, Class<T> type, long timeout) throws InterruptedException
    {
        for (long end = System.currentTimeMillis() + timeout; System.currentTimeMillis() < end; Thread.sleep(50))
        {
            Displayable d = current(midlet);
            if (type.isInstance(d))
                return type.cast(d);
        }
        throw new AssertionError("no " + type.getSimpleName() + " shown, but " + current(midlet));
    }
}
