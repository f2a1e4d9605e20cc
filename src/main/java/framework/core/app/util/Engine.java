package framework.core.app.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The game's platform facade: screen size, images, settings, views, sounds, vibration and the clip.
 * Settings are the values saved in the record store "settings" over the config resource, whose
 * values are looked up in the selected [section], then outside any section.
 */
public final class Engine {
    public static int screenWidth;
    public static int screenHeight;
    // The id of no view: selecting it keeps the current screen
    public static int defaultContext = 0;
    private static final String CONFIG = "/config.txt";
    private static final String SETTINGS = "settings";
    private static final Hashtable images = new Hashtable();
    private static final Hashtable views = new Hashtable();
    private static final Hashtable config = new Hashtable();
    private static final Hashtable saved = new Hashtable();
    private static final Random randomizer = new Random();
    private static String section = "";
    private static Display display;
    private static Player effect;

    private Engine() {
    }

    /**
     * Takes the MIDlet's display, reads the config resource and the saved settings.
     */
    public static void setUp(MIDlet midlet) throws IOException {
        display = Display.getDisplay(midlet);
        InputStream in = Engine.class.getResourceAsStream(CONFIG);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int b = in.read(); b != -1; b = in.read()) {
            bytes.write(b);
        }
        in.close();
        String text = new String(bytes.toByteArray(), "UTF-8");
        String group = "";
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end == -1) {
                end = text.length();
            }
            // trim also drops a '\r' left by CRLF line ends.
            String line = text.substring(start, end).trim();
            start = end + 1;
            int equals = line.indexOf('=');
            // A [name] line opens a section; [] returns to the keys outside any section.
            if (line.startsWith("[") && line.endsWith("]")) {
                group = line.substring(1, line.length() - 1);
            } else if (equals > 0 && !line.startsWith("#")) {
                // Stored as "section/key": for example, max=3 under [$menu] becomes "$menu/max",
                // and outside any section "/max".
                config.put(group + "/" + line.substring(0, equals).trim(), line.substring(equals + 1).trim());
            }
        }
        // Cleared, so a repeated setUp keeps no stale values.
        saved.clear();
        byte[] data = readStore(SETTINGS);
        if (data != null) {
            DataInputStream settings = new DataInputStream(new ByteArrayInputStream(data));
            // The format putString writes: a count, then key and value pairs in UTF.
            for (int n = settings.readInt(); n > 0; n--) {
                saved.put(settings.readUTF(), settings.readUTF());
            }
        }
    }

    public static void registerView(int id, Displayable screen) {
        views.put(new Integer(id), screen);
    }

    /**
     * Puts the screen registered for the view id on the display; with none, the current one stays.
     */
    public static void selectView(int id) {
        Displayable screen = (Displayable) views.get(new Integer(id));
        if (screen != null) {
            display.setCurrent(screen);
        }
    }

    public static void selectSection(String name) {
        section = name;
    }

    public static String getString(String key, String def) {
        // Saved values win over the config; the selected section wins over keys outside any
        // section.
        String value = (String) saved.get(key);
        if (value == null) {
            value = (String) config.get(section + "/" + key);
        }
        if (value == null) {
            value = (String) config.get("/" + key);
        }
        return value == null ? def : value;
    }

    public static int getInt(String key, int def) {
        String value = getString(key, null);
        // A value that is not a number throws NumberFormatException.
        return value == null ? def : Integer.parseInt(value);
    }

    public static void putString(String key, String value, boolean save) {
        // With save false, the value lives in memory only, until setUp reloads the settings.
        saved.put(key, value);
        if (!save) {
            return;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // The whole set is rewritten on every save.
            out.writeInt(saved.size());
            for (Enumeration keys = saved.keys(); keys.hasMoreElements();) {
                String name = (String) keys.nextElement();
                out.writeUTF(name);
                out.writeUTF((String) saved.get(name));
            }
            writeStore(SETTINGS, bytes.toByteArray());
        } catch (IOException e) {
        }
    }

    /**
     * The image of that resource name, loaded once unless reload is set; null when it is missing.
     */
    public static Image loadImage(String name, boolean reload) {
        // With reload, a new load replaces the cached one; when it fails, null is returned and the
        // old entry stays.
        Image image = reload ? null : (Image) images.get(name);
        if (image == null) {
            try {
                image = Image.createImage(name);
                images.put(name, image);
            } catch (IOException e) {
            }
        }
        return image;
    }

    /**
     * Plays the WAV resource that the setting key names, when the sound is on.
     */
    public static void playEffect(String key) {
        String name = getString(key, null);
        if (name != null && isSoundOn()) {
            try {
                // the effect before is closed, so players do not pile up
                if (effect != null) {
                    effect.close();
                    effect = null;
                }
                effect = Manager.createPlayer(Engine.class.getResourceAsStream(name), "audio/x-wav");
                effect.start();
            } catch (Exception e) {
                // a sound that cannot play never stops the game
            }
        }
    }

    public static boolean isSoundOn() {
        // Any value but "off" counts as on, and on is the default.
        return !"off".equals(getString("sound", "on"));
    }

    public static void vibrate(int ms) {
        display.vibrate(ms);
    }

    /**
     * Flips about every 300 ms.
     */
    public static boolean isBlinkOn() {
        // For example, 650 ms gives 650 / 300 = 2, which is even: on; 300 to 599 ms give 1: off.
        return System.currentTimeMillis() / 300 % 2 == 0;
    }

    public static void setClip(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    public static void resetClip(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    public static int random(int n) {
        // A value from 0 to n - 1; n has to be positive.
        return randomizer.nextInt(n);
    }

    public static void deleteStore(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }
    }

    /**
     * The one record of the record store, or null when there is none.
     */
    public static byte[] readStore(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            // writeStore deletes the store before adding, so its only record always has id 1.
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Replaces the record store's content by this one record.
     */
    public static void writeStore(String name, byte[] data) {
        // Deleting first makes the new record get id 1 again; if the add fails, no store is left.
        deleteStore(name);
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            store.addRecord(data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }
}
