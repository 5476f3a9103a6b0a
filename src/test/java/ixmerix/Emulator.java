package ixmerix;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStoreFullException;

import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.Headless;

/**
 * Test harness: runs the MIDlet in MicroEmulator's headless mode (memory record store) with the
 * build's JAD, optionally routed through the JVM's proxy setting to the server stand-in in stubs/,
 * started on a free port. Each test class runs in a JVM of its own (surefire reuseForks=false), as
 * the MIDlet keeps its state in singletons.
 */
final class Emulator
{
    /** Lines the stand-in printed: one per request, then what it read */
    static final List<String> serverLog = Collections.synchronizedList(new ArrayList<String>());

    /** URLs the MIDlet handed to platformRequest (answered false) */
    static final List<String> platformRequests = Collections.synchronizedList(new ArrayList<String>());

    /** Record stores that can't be created, as on a phone whose store is full */
    static final List<String> fullStores = Collections.synchronizedList(new ArrayList<String>());

    /** Starts the stand-in on a free port and points the JVM's HTTP proxy setting at it */
    static void startServer() throws Exception
    {
        // freePort releases its socket before returning, so the port is only known to be free, not
        // held, until the server binds it.
        int port = freePort();
        // Runs the single-file source server with the same Java as the tests, with the port as its
        // only argument; stderr is merged into the output read below.
        Process server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                                            "stubs/RoadInfoServer.java", String.valueOf(port)).redirectErrorStream(true).start();
        // Nothing else stops the server process, so it is killed when the test JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        // Drains the server's output so the process never blocks on a full pipe, echoing each line
        // and adding it to serverLog; an IOException just ends the reader.
        Thread reader = new Thread(() -> {
            try
            {
                for (String line; null != (line = out.readLine()); serverLog.add(line))
                    System.out.println("stand-in: " + line);
            }
            catch (IOException e)
            {
            }
        });
        // As a daemon, the reader never keeps the JVM alive after the tests.
        reader.setDaemon(true);
        reader.start();
        // The proxy points at the port before anything listens there; requests made before the
        // loop below returns fail to connect.
        setProxyPort(port);
        // Tries to connect every 200 ms for up to 60 s, which allows for the server source being
        // compiled at launch; once time is up the last IOException is thrown.
        for (long end = System.currentTimeMillis() + 60000; ; Thread.sleep(200))
        {
            try (Socket s = new Socket("127.0.0.1", port))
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

    /** A port nothing listens on */
    static int freePort() throws IOException
    {
        // Port 0 makes the system choose an unused port.
        try (ServerSocket socket = new ServerSocket(0))
        {
            return socket.getLocalPort();
        }
    }

    static void setProxyPort(int port)
    {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    /** Waits for a line of the stand-in's log containing the text */
    static String awaitServerLog(String text, long timeout) throws InterruptedException
    {
        // Scans the whole log on each try, so a line logged before the call also matches; clear
        // serverLog first to wait only for new lines.
        for (long end = System.currentTimeMillis() + timeout; System.currentTimeMillis() < end; Thread.sleep(50))
            synchronized (serverLog)
            {
                // Iterating a synchronized list needs its lock, as the reader thread appends
                // meanwhile.
                for (String line : serverLog)
                    if (line.contains(text))
                        return line;
            }
        throw new AssertionError("the stand-in never logged " + text);
    }

    /** Starts the MIDlet with the build's JAD, each "name: value" replacing (or, with no value, removing) a property */
    static MIDletTraffic start(String... properties) throws Exception
    {
        List<String> jad = new ArrayList<>();
        // Reads the packaged JAD, so the build must have written target/traffictv.jad first.
        for (String line : Files.readAllLines(new File("target/traffictv.jad").toPath()))
        {
            boolean replaced = false;
            for (String p : properties)
                replaced |= line.startsWith(p.substring(0, p.indexOf(':') + 1));
            if (!replaced)
                jad.add(line);
        }
        // Values ending in ":" only remove; the others are appended after the kept lines, e.g.
        // "serialnumber: SN1".
        for (String p : properties)
            if (!p.endsWith(":"))
                jad.add(p);
        File file = File.createTempFile("traffictv", ".jad");
        file.deleteOnExit();
        Files.write(file.toPath(), jad);
        Headless.main(new String[] { "--quiet", "--usesystemclassloader", "ixmerix.MIDletTraffic", "--propertiesjad", file.getPath() });
        MicroEmulator host = MIDletBridge.getMicroEmulator();
        RecordStoreManager stores = host.getRecordStoreManager();
        // Opening a store named in fullStores with its create flag set throws
        // RecordStoreFullException; every other call goes to the real manager.
        RecordStoreManager full = (RecordStoreManager) Proxy.newProxyInstance(RecordStoreManager.class.getClassLoader(),
            new Class<?>[] { RecordStoreManager.class }, (proxy, method, args) -> {
                if (method.getName().equals("openRecordStore") && (Boolean) args[1] && fullStores.contains(args[0]))
                    throw new RecordStoreFullException();
                try
                {
                    return method.invoke(stores, args);
                }
                catch (InvocationTargetException e)
                {
                    // Rethrows the manager's own exception instead of the reflection wrapper, so
                    // the MIDlet sees what a real store throws.
                    throw e.getCause();
                }
            });
        // The MIDlet sees this wrapper: record stores come from the wrapper above, platformRequest
        // is recorded and answered false, everything else reaches the real emulator.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
            new Class<?>[] { MicroEmulator.class }, (proxy, method, args) -> {
                if (method.getName().equals("getRecordStoreManager"))
                    return full;
                if (!method.getName().equals("platformRequest"))
                    return method.invoke(host, args);
                platformRequests.add((String) args[0]);
                return false;
            }));
        return (MIDletTraffic) MIDletBridge.getCurrentMIDlet();
    }

    /** Starts the MIDlet with no connection test and no new build, and goes through the help to the map controller's map */
    static MapScreen startToMap(String... properties) throws Exception
    {
        // The two removals come first and the caller's properties follow; a caller's "test: 1" is
        // still appended, as only values ending in ":" are left out.
        String[] all = new String[properties.length + 2];
        System.arraycopy(properties, 0, all, 2, properties.length);
        all[0] = "test:";
        all[1] = "buildnumber:";
        MIDletTraffic midlet = start(all);
        HelpScreen help = await(midlet, HelpScreen.class, 15000);
        ((CommandListener) midlet.controller).commandAction(HelpScreen.m_command, help);
        return (MapScreen) field(midlet.controller, "mapScreen");
    }

    static Displayable current(MIDletTraffic midlet)
    {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** Waits until a displayable of the given type is current */
    static <T> T await(MIDletTraffic midlet, Class<T> type, long timeout) throws InterruptedException
    {
        // Polls every 50 ms; the failure message names what was shown instead.
        for (long end = System.currentTimeMillis() + timeout; System.currentTimeMillis() < end; Thread.sleep(50))
        {
            Displayable d = current(midlet);
            if (type.isInstance(d))
                return type.cast(d);
        }
        throw new AssertionError("no " + type.getSimpleName() + " shown, but " + current(midlet));
    }

    /** What a canvas paints, as 0xRRGGBB pixels; painted on the event thread, in turn with its repaints */
    static int[] pixels(GenericCanvas canvas) throws InterruptedException
    {
        Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
        CountDownLatch painted = new CountDownLatch(1);
        // callSerially queues the paint on the event thread behind pending repaints, so it never
        // runs alongside them.
        Display.getDisplay(canvas.midlet).callSerially(() -> {
            canvas.paint(image.getGraphics());
            painted.countDown();
        });
        if (!painted.await(5, TimeUnit.SECONDS))
            throw new AssertionError("not painted");
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        // Drops the alpha byte so pixels compare with 0xRRGGBB constants, e.g. 0xff112233 becomes
        // 0x112233.
        for (int i = 0; i < rgb.length; i++)
            rgb[i] &= 0xffffff;
        return rgb;
    }

    static int count(int[] pixels, int colour)
    {
        int n = 0;
        for (int p : pixels)
            if (p == colour)
                n++;
        return n;
    }

    /** A private field of an object (or, given a class, a static one) */
    static Object field(Object owner, String name) throws Exception
    {
        // A Class owner means a static field, read with a null instance; only fields declared on
        // that exact class are found, not inherited ones.
        Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner instanceof Class ? null : owner);
    }
}
