import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * Test helpers: the server stand-in from stubs/ on a free loopback port, TcMIDlet started by
 * MicroEmulator as a phone starts it, keys and commands as a user gives them, and a second player
 * that posts requests to the stand-in the way the game does.
 */
class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static int port;
    static Process server;
    /** The first screen the MIDlet showed, and how long it stayed before the main menu. */
    static int firstScreen;
    static long splashMillis;

    /** Starts the stand-in and the MIDlet once per JVM (each test class runs in a JVM of its own). */
    static synchronized void start() throws Exception {
        if (TcMIDlet.midlet != null) {
            return;
        }
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "stubs/GameServer.java", String.valueOf(port)).inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        waitFor("server up", () -> {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return true;
            } catch (Exception e) {
                return false;
            }
        }, 30000);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        long started = System.currentTimeMillis();
        org.microemu.app.Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system",
                "--propertiesjad", "src/main/resources/TcMIDlet.jad", "TcMIDlet"});
        firstScreen = screenId();
        waitFor("main menu", () -> screenId() == 1, 10000);
        splashMillis = System.currentTimeMillis() - started;
    }

    static void waitFor(String what, Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            try {
                if (condition.call()) {
                    return;
                }
            } catch (RuntimeException e) {
                // not there yet
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + "; screen " + describe());
            }
            Thread.sleep(20);
        }
    }

    static String describe() {
        Object s = TcMIDlet.screen.screen;
        return (s == null ? "none" : s.getClass().getName() + " " + screenId()) + ", showing " + current();
    }

    /**
     * A key press and release, queued as the phone queues them between paints; returns once both
     * have been handled.
     */
    static void key(int code) throws Exception {
        org.microemu.DisplayAccess display = org.microemu.MIDletBridge.getMIDletAccess(TcMIDlet.midlet).getDisplayAccess();
        display.keyPressed(code);
        display.keyReleased(code);
        java.util.concurrent.CountDownLatch handled = new java.util.concurrent.CountDownLatch(1);
        display.getDisplay().callSerially(handled::countDown);
        handled.await(5, java.util.concurrent.TimeUnit.SECONDS);
    }

    static BaseScreen screen() {
        return TcMIDlet.screen.screen;
    }

    static void onlineMenu() throws Exception {
        waitFor("online menu", () -> screen() instanceof LobbyScreen && screenId() == 12, 5000);
    }

    /** Moves down the online menu to the item and selects it. */
    static void online(int item) throws Exception {
        onlineMenu();
        choose(item);
    }

    /** Moves down a LobbyScreen menu, which keeps its cursor, to the item and selects it. */
    static void choose(int item) throws Exception {
        while ((Integer) get(screen(), "selectedIndex") != item) {
            key(DOWN);
        }
        key(SELECT);
    }

    /** screenId of MenuScreen and LobbyScreen, mode of MechSelectScreen and BattleCanvas. */
    static int screenId() {
        Object s = TcMIDlet.screen.screen;
        if (s == null) {
            return -1;
        }
        for (String name : new String[]{"screenId", "mode"}) {
            try {
                return ((Number) get(s, name)).intValue();
            } catch (RuntimeException e) {
                // the other name
            }
        }
        return -1;
    }

    static Displayable current() {
        return Display.getDisplay(TcMIDlet.midlet).getCurrent();
    }

    static Object get(Object owner, String name) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Presses the command with this label on the form or text box being shown. */
    static void command(String label) throws Exception {
        command(current(), label);
    }

    static void command(Displayable d, String label) throws Exception {
        for (Field f : d.getClass().getDeclaredFields()) {
            f.setAccessible(true);
            if (f.get(d) instanceof Command && ((Command) f.get(d)).getLabel().equals(label)) {
                ((CommandListener) d).commandAction((Command) f.get(d), d);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + d);
    }

    /** Dismisses the alert being shown, as its Done key does. */
    static void dismiss() throws Exception {
        Displayable alert = current();
        Field listener = Displayable.class.getDeclaredField("listener");
        listener.setAccessible(true);
        ((CommandListener) listener.get(alert)).commandAction(javax.microedition.lcdui.Alert.DISMISS_COMMAND, alert);
    }

    /** Registers through the signup form and logs in with Play Online: ends on the online menu. */
    static void registerAndLogIn(String name) throws Exception {
        key(SELECT);
        waitFor("Unregistered screen", () -> screenId() == 3, 5000);
        key(SELECT);
        waitFor("registration intro", () -> current() instanceof AccountForm, 5000);
        command("Next");
        waitFor("signup form", () -> form() == 20, 5000);
        fill(name, "pw");
        command("Done");
        waitFor("registered", () -> screenId() == 8, 10000);
        key(SELECT);
        waitFor("main menu", () -> screenId() == 1 && current() == TcMIDlet.screen, 5000);
        key(SELECT);
        waitFor("message of the day", () -> screenId() == 2, 10000);
        key(SELECT);
        onlineMenu();
    }

    /** formMode of the AccountForm being shown, or -1. */
    static int form() {
        return current() instanceof AccountForm ? (Integer) get(current(), "formMode") : -1;
    }

    /** Play Online with no account on the phone, then Log in on the Unregistered screen. */
    static void openLoginForm() throws Exception {
        key(SELECT);
        waitFor("Unregistered screen", () -> screenId() == 3, 5000);
        key(DOWN);
        key(SELECT);
    }

    /** Fills in the login form being opened and presses Done: ends on the main menu. */
    static void logInByForm(String name, String password) throws Exception {
        waitFor("login form", () -> form() == 21, 5000);
        fill(name, password);
        command("Done");
        waitFor("main menu", () -> screenId() == 1 && current() == TcMIDlet.screen, 5000);
    }

    /** Types into the name and password fields of the form being shown. */
    static void fill(String name, String password) {
        fill(current(), name, password);
    }

    static void fill(Displayable form, String name, String password) {
        ((javax.microedition.lcdui.TextField) get(form, "nameField")).setString(name);
        ((javax.microedition.lcdui.TextField) get(form, "passwordField")).setString(password);
    }

    /** The other player's phone: posts a request as Protocol.sendRequest does and returns the body. */
    static DataInputStream post(String name, int req, String... fields) throws Exception {
        StringBuilder body = new StringBuilder("nam=" + name + "&pwd=pw&plf=400&ver=1.0.0&pgr=1&bmc=C&");
        for (int i = 0; i < fields.length; i += 2) {
            body.append(fields[i]).append('=').append(fields[i + 1]).append('&');
        }
        body.append("req=").append(req).append("&tid=2");
        HttpURLConnection c = (HttpURLConnection) new URL("http://requests.example/tincan/MobRequestServlet").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes("ISO-8859-1"));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
        }
        DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(bytes.toByteArray()));
        if (in.readShort() != 2 || in.readByte() == 60) {
            throw new AssertionError("request " + req + " refused");
        }
        return in;
    }

    /** The other player registers, as its signup form posts with no mobile number. */
    static void registerOnServer(String name) throws Exception {
        post(name, 70, "mob", "", "nws", "0");
    }

    /**
     * Reply 51 for the other player, one line each: "player ID NAME DETAILS", "node KIND SENDER-ID
     * SENDER TEXT", and "game" when a game state follows (left unread in the returned stream).
     */
    static java.util.List<String> poll(String name, String term, DataInputStream[] game) throws Exception {
        DataInputStream in = post(name, 51, "stm", term, "gid", "0");
        java.util.List<String> lines = new java.util.ArrayList<String>();
        if (in.readBoolean()) {
            in.readInt();
            for (int n = in.readInt(); n > 0; n--) {
                int id = in.readInt();
                in.readUTF();
                lines.add("player " + id + " " + in.readUTF() + " " + in.readUTF());
            }
        }
        in.readBoolean();
        for (int n = in.readInt(); n > 0; n--) {
            lines.add("node " + in.readByte() + " " + in.readInt() + " " + in.readUTF() + " " + in.readUTF());
        }
        if (in.readBoolean()) {
            lines.add("game");
            if (game != null) {
                game[0] = in;
            }
        }
        return lines;
    }

    static String hexText(String text) {
        return GameCanvas.toHex(GameCanvas.encodeUtf(text));
    }
}
