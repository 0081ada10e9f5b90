/*
 * Tests a converter that turns TMS9900 object text into a 65536-byte ROM image (.bin) and, through
 * a private method reached by reflection, splits a memory block into TIFILES disk files. Tests
 * that convert input write it as game.obj in a fresh temporary directory and read back the single
 * .bin found there. Tests that open Swing windows run Loader.main on their own thread, poll the
 * open windows for the chooser or error pane, act on it on the event thread, then join the loader
 * thread with a ten-second limit.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

// A broken job can leave a modal dialog open; the timeout turns that into a failure.
@Timeout(value = 30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class LoaderTest {

    /**
     * JUnit gives each test method a new empty directory, so the file counts below start from
     * zero.
     */
    @TempDir
    Path dir;

    /**
     * Always the same name, so a second call in one test overwrites the first input.
     */
    private File write(final String text) throws IOException {
        return Files.writeString(dir.resolve("game.obj"), text).toFile();
    }

    /** The ROM image (.bin): the only .bin file next to the input. */
    private byte[] romImage() throws IOException {
        // Asserting exactly one .bin means a second conversion in the same test must replace the
        // first image rather than add another.
        final File[] bins = dir.toFile().listFiles((d, name) -> name.endsWith(".bin"));
        assertEquals(1, bins.length);
        return Files.readAllBytes(bins[0].toPath());
    }

    private static byte[] at(final byte[] image, final int offset, final int length) {
        return Arrays.copyOfRange(image, offset, offset + length);
    }

    /** Waits for a showing window holding a component of the given type, and returns that component. */
    private static <T extends Component> T find(final Class<T> type) throws InterruptedException {
        // Polls up to 100 times with 100 ms sleeps, about ten seconds, because the dialog appears
        // asynchronously on the loader thread.
        for (int tries = 0; tries < 100; ++tries) {
            for (final Window window : Window.getWindows()) {
                final T found = window.isShowing() ? search(window, type) : null;
                if (found != null) {
                    return found;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no " + type.getSimpleName() + " shown");
    }

    /**
     * Depth-first search returning the first match, or null when no descendant has the type.
     */
    private static <T extends Component> T search(final Component component, final Class<T> type) {
        if (type.isInstance(component)) {
            return type.cast(component);
        }
        if (component instanceof Container) {
            for (final Component child : ((Container) component).getComponents()) {
                final T found = search(child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static final String BANKS = "00000GAME    F\n"
            + "P00009A000B1234B5678F\n"
            + "P00009C000BABCDBEF01F\n"
            + ":\n";

    @Test
    void convertsFileNamedOnCommandLine() throws Exception {
        // The call with a path returns only after the image is written, so it can be read at once.
        Loader.main(new String[] {write(BANKS).getPath()});
        final byte[] rom = romImage();
        assertEquals(65536, rom.length);
        assertArrayEquals(new byte[] {0x12, 0x34, 0x56, 0x78}, at(rom, 0x0100, 4));
        // The second 'P' record's words sit exactly >2000 bytes after the first's.
        assertArrayEquals(new byte[] {(byte) 0xAB, (byte) 0xCD, (byte) 0xEF, 0x01}, at(rom, 0x2100, 4));
        // A word before the first 'P' lands in bank 0; a 'C' word lands as a 'B' word would, so past >FFFF
        // it is dropped.
        Loader.main(new String[] {write("96000B1234P00009A000B0460C0010A6100C0020F\n").getPath()});
        final byte[] plain = romImage();
        assertArrayEquals(new byte[] {0x12, 0x34}, at(plain, 0, 2));
        // The expected >A010 at >0102 comes from the C0010 field, not the literal 0010.
        assertArrayEquals(new byte[] {0x04, 0x60, (byte) 0xA0, 0x10}, at(plain, 0x0100, 4));
    }

    @Test
    void convertsFileChosenInChooser() throws Exception {
        final File obj = write(BANKS);
        final Thread loader = new Thread(() -> Loader.main(new String[0]));
        loader.start();
        final JFileChooser chooser = find(JFileChooser.class);
        assertEquals("TMS9900 Object files", chooser.getFileFilter().getDescription());
        // Selection and approval run on the event thread; approveSelection closes the dialog and
        // lets the loader continue.
        SwingUtilities.invokeAndWait(() -> {
            chooser.setSelectedFile(obj);
            chooser.approveSelection();
        });
        loader.join(10000);
        assertFalse(loader.isAlive());
        assertArrayEquals(new byte[] {0x12, 0x34}, at(romImage(), 0x0100, 2));
    }

    private String errorShownFor(final String text) throws Exception {
        final String path = write(text).getPath();
        final Thread loader = new Thread(() -> Loader.main(new String[] {path}));
        loader.start();
        final JOptionPane pane = find(JOptionPane.class);
        // The option pane sits inside a JDialog, whose title identifies the error message.
        final JDialog dialog = (JDialog) SwingUtilities.getWindowAncestor(pane);
        assertEquals("Loader error", dialog.getTitle());
        // Disposing the modal dialog unblocks the loader thread, which then ends.
        SwingUtilities.invokeAndWait(dialog::dispose);
        loader.join(10000);
        assertFalse(loader.isAlive());
        return (String) pane.getMessage();
    }

    @Test
    void badInputShowsLoaderError() throws Exception {
        // Positions count fields from 1: A0000 is 1, B1234 is 2, BXYZW is 3.
        assertEquals("Invalid word at line 2 position 3.", errorShownFor("00000GAME    F\nA0000B1234BXYZWF\n"));
        assertEquals("Invalid load address at line 1 position 2.", errorShownFor("A0000AXYZWB1234F\n"));
    }

    @Test
    void recordAndFileEndsStopReading() throws Exception {
        // B1111 and B3333 are read; B2222 follows 'F' on its line, and B4444 and B5555 follow ':'.
        Loader.main(new String[] {write("P00009A000B1111FB2222\nB3333:B4444\nB5555F\n").getPath()});
        // Words after 'F' on its line, and after ':' anywhere, would land from >0102 on.
        assertArrayEquals(new byte[] {0x11, 0x11, 0x33, 0x33, 0, 0}, at(romImage(), 0x0100, 6));
    }

    /** Checks one TIFILES file: its sector count and end-of-file byte, its E/A 5 header and its data. */
    private void assertTIFile(final String name, final int sectors, final int eof, final int[] ea5, final byte[] data)
            throws IOException {
        final byte[] file = Files.readAllBytes(dir.resolve(name));
        // 128-byte TIFILES header, then the 6-byte E/A 5 header of three big-endian words, then
        // the data.
        assertEquals(128 + 6 + data.length, file.length);
        assertEquals("TIFILES", new String(file, 1, 7, "US-ASCII"));
        // Sector count is the big-endian word at bytes 8 and 9; the end-of-file offset is byte 12.
        assertArrayEquals(new int[] {sectors, eof}, new int[] {(file[8] & 0xff) << 8 | file[9] & 0xff, file[12] & 0xff});
        for (int i = 0; i < 3; ++i) {
            assertEquals(ea5[i], (file[128 + 2 * i] & 0xff) << 8 | file[129 + 2 * i] & 0xff);
        }
        assertArrayEquals(data, at(file, 134, data.length));
    }

    @Test
    void savesBlockAsEA5Files() throws Exception {
        final Constructor<Loader> constructor = Loader.class.getDeclaredConstructor(String[].class);
        constructor.setAccessible(true);
        // The cast stops the empty array being spread as varargs.
        final Loader loader = constructor.newInstance((Object) new String[0]);
        final Method saveTIFiles = Loader.class.getDeclaredMethod("saveTIFiles",
                String.class, String.class, int.class, byte[].class, int.class, int.class, boolean.class);
        saveTIFiles.setAccessible(true);
        final byte[] ram = new byte[65536];
        for (int i = 0; i < ram.length; ++i) {
            // Mixing in i / 256 makes every 256-byte page differ, so data copied from a wrong
            // offset would not match.
            ram[i] = (byte) (i * 7 + i / 256);
        }
        // 10000 bytes from >A000 come back as two files, matching the two directory entries.
        assertEquals(2, saveTIFiles.invoke(loader, dir + File.separator, "game1", 0, ram, 0xA000, 10000, false));
        assertEquals(2, dir.toFile().list().length);
        // 8186 data bytes plus 6 header bytes make 8192, exactly 32 sectors of 256, so the
        // end-of-file byte is 0; the flag >FFFF marks a file that is followed by another.
        assertTIFile("game1", 32, 0, new int[] {0xFFFF, 0x1FFA, 0xA000}, at(ram, 0xA000, 8186));
        // The rest, 10000 - 8186 = 1814 (>0716) bytes, starts at >BFFA; 1820 bytes fill 7 sectors
        // and 28 bytes of an 8th, and flag 0 marks the last file.
        assertTIFile("game2", 8, 28, new int[] {0x0000, 0x0716, 0xBFFA}, at(ram, 0xBFFA, 1814));
    }
}
