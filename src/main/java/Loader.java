/*
 * Reads a tagged, hex-encoded object file line by line and builds memory images from it, then
 * writes the result out. Each tag is one character followed by fixed-width fields, words as four
 * hex digits and names as 6 or 8 characters, consumed by readWord and readString. run carries the
 * shared state: the load address, the pseg base, the current ROM bank and the lowest and highest
 * RAM addresses written. Data words go either into a 64K RAM image or into a 64K image of 8K ROM
 * banks. At the end either the whole ROM image is written as one binary, or the RAM ranges are
 * split into header-prefixed files by saveTIFiles and saveTIFile.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Built only by main, which passes the command-line arguments and runs the load on the calling
 * thread.
 */
public class Loader implements Runnable {

    /**
     * When true, the ROM image is written as one binary; when false, the RAM ranges are saved as
     * header-prefixed program files instead.
     */
    public static final boolean MAKE_CART = true;

    public static void main(final String[] args) {
        new Loader(args).run();
    }

    /**
     * The first element, if present, is the object file path and bypasses the file chooser.
     */
    private String[] args;

    private Loader(final String[] args) {
        this.args = args;
    }

    @Override
    public void run() {
        // The path is made absolute so that getParentFile at the path step below returns a
        // directory, not null, for a bare file name.
        File file = args.length > 0 ? new File(args[0]).getAbsoluteFile() : null;
        JFileChooser jFileChooser = new JFileChooser(".");
        // filter the files
        jFileChooser.setFileFilter(new FileNameExtensionFilter("TMS9900 Object files", "obj"));
        // select the file
        if (file != null || jFileChooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
            // Reached with the argument file or after the user approves a choice; cancelling the
            // dialog skips all loading.
            if (file == null) {
                file = jFileChooser.getSelectedFile();
            }
            try {
                // All output files go into the same directory as the input file.
                String path = file.getParentFile().getPath() + File.separator;
                // Indexed directly by the 16-bit load address.
                byte[] ram = new byte[65536];
                // Base for every relative offset in tags 2, 3, 5, A and C; nothing in the loop
                // changes it.
                int pseg = 0xA000; // Cartridge start area
                // -1 means no 'P' tag seen yet; the first 'P' makes it 0, so words before and
                // after the first 'P' share bank 0.
                int currentROMBank = -1;
                int load = pseg;
                int autoStart = load;
                // The start bounds begin above any address and the end bounds at 0, so the first
                // stored word sets both. The end bounds hold the address of the last word's first
                // byte, hence the +2 when lengths are computed.
                int lowRAMStart = 0x10000;
                int lowRAMEnd = 0;
                int himemStart = 0x10000;
                int himemEnd = 0;
                // Bank n occupies bytes n << 13 to (n << 13) + 0x1FFF of this array.
                final byte[] rom = new byte[0x10000];
                BufferedReader fileReader = new BufferedReader(new FileReader(file));
                boolean eof = false;
                String line = fileReader.readLine();
                int lineNo = 1;
                while (line != null && !eof) {
                    StringReader lineReader = new StringReader(line);
                    boolean eol = false;
                    // Each tag is a single character; its fields are consumed right after it, so
                    // the next read lands on the next tag.
                    int tag = lineReader.read();
                    // Counts tags, not characters: it rises once per tag, so error positions give
                    // the tag's index in the line.
                    int linePosition = 1;
                    // An 'F' tag ends the line early, and a ':' tag ends the whole file.
                    while (tag != -1 & !eol & !eof) {
                        switch (tag) {
                            case '0': {
                                // The size and name are only printed.
                                final int size = readWord(lineReader);
                                String name = readString(lineReader, 8).trim();
                                System.out.println("Name: " + (name.length() > 0 ? name : "n/a"));
                                System.out.println("Size: " + size);
                                break;
                            }
                            case '1': {
                                autoStart = readWord(lineReader);
                                System.out.println("Auto start address set to: " + hexWord(autoStart));
                                break;
                            }
                            case '2': {
                                int offset = readWord(lineReader);
                                // Relative start, e.g. offset 0x0010 gives >A010.
                                autoStart = pseg + offset;
                                System.out.println("Auto start address set to offset " + hexWord(offset) + ": " + hexWord(autoStart));
                                break;
                            }
                            case '3': {
                                int offset = readWord(lineReader);
                                String name = readString(lineReader, 6).trim();
                                // REF and DEF records (tags 3 to 6) are only reported; no address
                                // is patched.
                                System.out.println("REF " + name + " offset " + hexWord(offset) + ": " + hexWord(pseg + offset));
                                break;
                            }
                            case '4': {
                                int address = readWord(lineReader);
                                String name = readString(lineReader, 6).trim();
                                System.out.println("REF " + name + ": " + hexWord(address));
                                break;
                            }
                            case '5': {
                                int offset = readWord(lineReader);
                                String name = readString(lineReader, 6).trim();
                                System.out.println("DEF " + name + " offset " + hexWord(offset) + ": " + hexWord(pseg + offset));
                                break;
                            }
                            case '6': {
                                int address = readWord(lineReader);
                                String name = readString(lineReader, 6).trim();
                                System.out.println("DEF " + name + ": " + hexWord(address));
                                break;
                            }
                            case '7': {
                                // Tags 7 and 8 read and discard their word so the reader stays
                                // aligned on the next tag.
                                readWord(lineReader);
                                break;
                            }
                            case '8': {
                                readWord(lineReader);
                                break;
                            }
                            case '9': {
                                load = readWord(lineReader);
                                // readWord returns -1 for a short or non-hex field, so -1 is
                                // rejected before any remapping.
                                if (load != -1) {
                                    if (load >= 0xA000 && load < 0xC000) {
                                        // Example: 0xA100 - 16128 gives 0x6200, which lies in
                                        // 0x6000 to 0x7FFF, so the following 'B' words go into the
                                        // ROM image.
                                        load -= 16128;
                                    } else if (load >= 0xC000 && load < 0x10000) {
                                        load -= 24320;
                                    }
                                    System.out.println("Load address set to: " + hexWord(load));
                                } else {
                                    throw new Exception("Invalid load address at line " + lineNo + " position " + linePosition + ".");
                                }
                                break;
                            }
                            case 'A': {
                                final int offset = readWord(lineReader);
                                // Relative load, e.g. offset 0x0100 gives 0xA100, which 'B' stores
                                // in the RAM image, unlike the same address given absolutely to
                                // tag 9.
                                load = pseg + offset;
                                if (offset != -1) {
                                    System.out.println("Load address set to offset " + hexWord(offset) + ": " + hexWord(load));
                                } else {
                                    throw new Exception("Invalid load address at line " + lineNo + " position " + linePosition + ".");
                                }
                                break;
                            }
                            case 'B': {
                                final int word = readWord(lineReader);
                                if (word != -1) {
                                    // Words at addresses outside these ranges and outside 0x6000
                                    // to 0x7FFF are dropped, but load still advances past them.
                                    if ((load >= 0x2000 && load < 0x4000) || load >= 0xA000 && load < 0x10000) {
                                        // Low RAM and high memory
                                        if (load >= 0x2000 && load < 0x4000) {
                                            if (load < lowRAMStart) {
                                                lowRAMStart = load;
                                            }
                                            if (load > lowRAMEnd) {
                                                lowRAMEnd = load;
                                            }
                                        } else {
                                            if (load < himemStart) {
                                                himemStart = load;
                                            }
                                            if (load > himemEnd) {
                                                himemEnd = load;
                                            }
                                        }
                                        // Big-endian: the high byte goes to the lower address.
                                        ram[load] = (byte) ((word & 0xff00) >>> 8);
                                        ram[load + 1] = (byte) (word & 0xff);
                                    } else if (load >= 0x6000 && load < 0x8000) {
                                        // Banked ROM Area, 8K per bank; bank 0 until the first 'P'
                                        final int romAddress = (Math.max(currentROMBank, 0) << 13) + (load - 0x6000); // remove offset
                                        // Example: bank 2 and load 0x6004 give 0x4000 + 0x0004 =
                                        // 0x4004.
                                        rom[romAddress] = (byte) ((word & 0xff00) >>> 8);
                                        rom[romAddress + 1] = (byte) (word & 0xff);
                                    }
                                    load += 2;
                                    // Keeps load within 16 bits, so 0xFFFE + 2 wraps to 0.
                                    load &= 0xffff;
                                } else {
                                    throw new Exception("Invalid word at line " + lineNo + " position " + linePosition + ".");
                                }
                                break;
                            }
                            case 'C': {
                                final int word = readWord(lineReader);
                                if (word != -1) {
                                    System.out.println("PSEG word offset " + hexWord(word) + ": " + hexWord(pseg + word));

                                    int addr = pseg + word;
                                    // The stored value is the relocated address, masked to 16
                                    // bits, e.g. offset 0x6000 gives 0x10000, which masks to
                                    // 0x0000.
                                    addr &= 0xffff;

                                    // Placed like a 'B' word.
                                    if ((load >= 0x2000 && load < 0x4000) || load >= 0xA000 && load < 0x10000) {
                                        if (load >= 0x2000 && load < 0x4000) {
                                            lowRAMStart = Math.min(lowRAMStart, load);
                                            lowRAMEnd = Math.max(lowRAMEnd, load);
                                        } else {
                                            himemStart = Math.min(himemStart, load);
                                            himemEnd = Math.max(himemEnd, load);
                                        }
                                        ram[load] = (byte) ((addr & 0xff00) >>> 8);
                                        ram[load + 1] = (byte) (addr & 0xff);
                                    } else if (load >= 0x6000 && load < 0x8000) {
                                        final int romAddress = (Math.max(currentROMBank, 0) << 13) + (load - 0x6000);
                                        rom[romAddress] = (byte) ((addr & 0xff00) >>> 8);
                                        rom[romAddress + 1] = (byte) (addr & 0xff);
                                    }
                                    load += 2;
                                    load &= 0xffff;
                                } else {
                                    throw new Exception("Invalid word at line " + lineNo + " position " + linePosition + ".");
                                }
                                break;
                            }
                            case 'F': {
                                eol = true;
                                break;
                            }
                            case 'P': {
                                final int offset = readWord(lineReader);
                                System.out.println("CSEG: " + hexWord(offset));
                                // The segment offset is only printed; each 'P' simply moves to the
                                // next 8K bank.
                                currentROMBank++;
                                System.out.println("ROM bank is now " + currentROMBank);
                                break;
                            }
                            case ':': {
                                eof = true;
                                break;
                            }
                            default: {
                                // An unknown tag's fields are not consumed, so its following
                                // characters are read as further tags.
                                System.out.println("Unknown tag '" + Character.toString((char) tag) + "' at line " + lineNo + " position " + linePosition + ".");
                                break;
                            }
                        }
                        tag = lineReader.read();
                        ++linePosition;
                    }
                    line = fileReader.readLine();
                    ++lineNo;
                }
                fileReader.close();
                if (MAKE_CART) {
                    // The whole 64K ROM image is written, including banks never filled.
                    FileOutputStream fos = new FileOutputStream(path + "sabrewulf3.bin");
                    fos.write(rom);
                    fos.close();
                } else {
                    // High memory first: E/A 5 starts the program at the first file's load address.
                    final String name = file.getName().replace(".obj", "1");
                    // The name swaps ".obj" for "1", e.g. "game.obj" becomes "game1". High memory
                    // is flagged as continuing only if low RAM was written. With no high memory
                    // words the length is 2 - 0x10000, which is negative, so nothing is saved and
                    // the index stays 0.
                    final int fileIndex = saveTIFiles(path, name, 0, ram, himemStart, himemEnd + 2 - himemStart, lowRAMEnd > 0);
                    // Numbering continues from where the high memory files stopped.
                    saveTIFiles(path, name, fileIndex, ram, lowRAMStart, lowRAMEnd + 2 - lowRAMStart, false);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // The dialog shows only the message; the full trace goes to standard error.
                JOptionPane.showMessageDialog(null, e.getMessage(), "Loader error", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Reads exactly four characters and parses them as hex, giving 0 to 0xFFFF. A short read or
     * non-hex text gives -1, which callers treat as invalid. "FFFF" parses to 65535, not -1.
     */
    private int readWord(final Reader reader) throws IOException {
        final char[] buf = new char[4];
        if (reader.read(buf) == 4) {
            try {
                return Integer.parseInt(new String(buf), 16);
            } catch (final NumberFormatException e) {
                return -1;
            }
        }
        return -1;
    }

    /**
     * If the line ends early, the unread tail stays '\0'; callers' trim removes it because trim
     * strips characters up to U+0020.
     */
    private String readString(final Reader reader, final int length) throws IOException {
        final char[] buf = new char[length];
        reader.read(buf);
        return new String(buf);
    }

    /**
     * Zero-pads to four digits with a ">" prefix, e.g. 0xA010 gives ">A010"; longer values are not
     * cut.
     */
    private String hexWord(int word) {
        String s = Integer.toHexString(word).toUpperCase();
        while (s.length() < 4) {
            s = "0" + s;
        }
        return ">" + s;
    }

    /**
     * Splits the range into chunks of at most 0x1FFA (8186) bytes. Every chunk but the last is
     * marked as followed by another file, and the last uses the caller's flag. Example: length
     * 10000 gives 8186 bytes flagged, then 1814 bytes; the return value is the next free index.
     */
    private int saveTIFiles(String path, String name, int fileIndex, byte[] memory, int address, int length, boolean more) throws IOException {
        final int maxFileLength = 0x1ffa;
        while (length > 0) {
            saveTIFile(path, name, fileIndex, memory, address, Math.min(maxFileLength, length), more || length > maxFileLength);
            address += maxFileLength;
            length -= maxFileLength;
            ++fileIndex;
        }
        return fileIndex;
    }

    private void saveTIFile(final String path, String name, final int fileIndex, final byte[] memory, final int address,
                            final int length, final boolean more) throws IOException {
        // Adds the index to the name's last character, e.g. "game1" with index 2 becomes "game3".
        name = name.substring(0, name.length() - 1) + (char) (name.charAt(name.length() - 1) + fileIndex);
        System.out.println("Saving " + path + name);
        final FileOutputStream fos = new FileOutputStream(path + name);
        // Byte 0 holds the signature's length, 7, before its text; bytes 8 and 9 hold the sector
        // count big-endian, byte 10 is set to 1, and byte 12 holds the bytes used in the last
        // sector.
        final byte[] tiFilesHeader = new byte[128];
        tiFilesHeader[0] = 7;
        for (int i = 0; i < 7; ++i) {
            tiFilesHeader[i + 1] = (byte) "TIFILES".charAt(i);
        }
        // The 6 extra bytes are the program header written after the 128-byte header.
        final int fullLength = length + 6;
        // Example: 8186 data bytes give fullLength 8192, sectors 32 and an end-of-file byte of 0
        // (the last sector full).
        final int sectors = (fullLength + 255) / 256;
        tiFilesHeader[8] = (byte) ((sectors & 0xff00) >>> 8);
        tiFilesHeader[9] = (byte) (sectors & 0xff);
        tiFilesHeader[10] = 1;
        final int eof = fullLength % 256;
        tiFilesHeader[12] = (byte) (eof & 0xff);
        fos.write(tiFilesHeader);
        final byte[] ea5header = new byte[6];
        // Both bytes 0xFF mark that another file follows; 0 marks the last one.
        ea5header[0] = (byte) (more ? 0xff : 0);
        ea5header[1] = (byte) (more ? 0xff : 0);
        ea5header[2] = (byte) ((length & 0xff00) >>> 8);
        ea5header[3] = (byte) (length & 0xff);
        ea5header[4] = (byte) ((address & 0xff00) >>> 8);
        ea5header[5] = (byte) (address & 0xff);
        fos.write(ea5header);
        // The data copied is exactly length bytes of the image, starting at the load address.
        fos.write(memory, address, length);
        fos.close();
    }

}
