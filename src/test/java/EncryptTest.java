import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

// runs in target/game, the working directory that pom.xml gives the tests
class EncryptTest {

    // lengths 8, 5, 6, 7 and bytes above 0x7F
    private static final Map<String, String> GAME = Map.of(
        "Data/a", "\u00ff\u0080\u0001abcd\u00fe",
        "Data/b", "\u00c0abcd",
        "Data/c", "\u00e9\u00e9\u00e9\u00e9\u0000\u00ff",
        "Data/s\u00fcb/\u52c7\u8005", "1234567",
        "Graphics/e", "png",
        "Plugins/f", "rb");

    @BeforeEach
    void clear() throws IOException {
        for (String name : new String[] {"Data", "Graphics", "Plugins", "Game.rgssad", "Game.rgss2a"}) {
            if (Files.exists(Path.of(name))) {
                try (Stream<Path> paths = Files.walk(Path.of(name))) {
                    paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
                }
            }
        }
    }

    @Test
    void xpArchiveReadsBackToTheGameFiles() throws Exception {
        makeGame();
        assertEquals("Encryption completed!", run("RPG Maker XP"));
        assertEquals(GAME, readBack("Game.rgssad"));
    }

    @Test
    void vxArchiveReadsBackToTheGameFiles() throws Exception {
        makeGame();
        assertEquals("Encryption completed!", run("RPG Maker VX"));
        assertEquals(GAME, readBack("Game.rgss2a"));
    }

    @Test
    void noFoldersCancelAndUnwritableArchive() throws Exception {
        assertEquals("Nothing to encrypt", run(null));
        makeGame();
        assertEquals(null, run("Cancel"));
        assertFalse(new File("Game.rgssad").exists() || new File("Game.rgss2a").exists());
        new File("Game.rgssad").mkdir();
        assertEquals("Encryption failed!", run("RPG Maker XP"));
    }

    private static void makeGame() throws IOException {
        for (Map.Entry<String, String> file : GAME.entrySet()) {
            Files.createDirectories(Path.of(file.getKey()).getParent());
            Files.writeString(Path.of(file.getKey()), file.getValue(), StandardCharsets.ISO_8859_1);
        }
    }

    // starts the program, presses choice (if given) and then OK; returns the message that OK closed
    private static String run(String choice) throws Exception {
        Thread program = new Thread(() -> Encrypt.main(new String[0]));
        program.start();
        String message = null;
        if (choice != null) press(choice);
        if (!"Cancel".equals(choice)) message = press("OK");
        program.join(10000);
        assertFalse(program.isAlive());
        return message;
    }

    private static String press(String label) throws Exception {
        for (int tries = 0; tries < 200; tries++) {
            for (Window window : Window.getWindows()) {
                AbstractButton button = window.isShowing() ? find(window, label) : null;
                if (button != null) {
                    // the dialog resets its answer when its shown event is handled: let that come first
                    Thread.sleep(200);
                    SwingUtilities.invokeAndWait(button::doClick);
                    return String.valueOf(((JOptionPane) SwingUtilities.getAncestorOfClass(JOptionPane.class, button)).getMessage());
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog shows " + label);
    }

    private static AbstractButton find(Container container, String label) {
        for (Component child : container.getComponents()) {
            if (child instanceof AbstractButton && label.equals(((AbstractButton) child).getText())) return (AbstractButton) child;
            AbstractButton found = child instanceof Container ? find((Container) child, label) : null;
            if (found != null) return found;
        }
        return null;
    }

    // the archive's layout as Encrypt writes it
    private static Map<String, String> readBack(String archive) throws IOException {
        ByteBuffer in = ByteBuffer.wrap(Files.readAllBytes(Path.of(archive))).order(ByteOrder.LITTLE_ENDIAN);
        byte[] header = new byte[8];
        in.get(header);
        assertArrayEquals("RGSSAD\0\1".getBytes(), header);
        Map<String, String> files = new HashMap<>();
        int key = 0xDEADCAFE;
        while (in.hasRemaining()) {
            byte[] name = new byte[in.getInt() ^ key];
            key = key * 7 + 3;
            for (int i = 0; i < name.length; i++) {
                name[i] = (byte) (in.get() ^ key);
                key = key * 7 + 3;
            }
            byte[] data = new byte[in.getInt() ^ key];
            key = key * 7 + 3;
            int dataKey = key;
            for (int i = 0; i < data.length; i++) {
                data[i] = (byte) (in.get() ^ dataKey >>> 8 * (i % 4));
                if (i % 4 == 3) dataKey = dataKey * 7 + 3;
            }
            files.put(new String(name, StandardCharsets.UTF_8), new String(data, StandardCharsets.ISO_8859_1));
        }
        return files;
    }
}
