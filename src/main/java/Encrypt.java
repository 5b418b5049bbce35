/*
 * Packs every file under the listed game directories into one archive and masks all of it with a
 * rolling 32-bit key. doEncryption asks for the archive type, opens the output, writes the header
 * and then recurses through each directory that exists. For each file, encryptFile writes the
 * masked path length, the path bytes, the data length and the data. The key and both streams are
 * static fields shared by every method, so entries must be written one at a time.
 */
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.swing.JOptionPane;

public class Encrypt {
    
    /**
     * Byte place values for splitting and joining little-endian 32-bit words, plus the multiplier
     * and addend used by the key step.
     */
    private static int factor1 = 1,factor2 = 0x00000100,factor3 = 0x00010000,factor4 = 0x01000000,salt_multiplier = 7,salt_addition = 3;
    private static InputStream is;
    private static OutputStream os;
    private static long key;
    private static byte[] header = "RGSSAD\0\1".getBytes();
    /**
     * Paths relative to the working directory, scanned in this order; any that are absent are
     * skipped.
     */
    private static final String[] dirs = {"Data", "Graphics", "", "Plugins"};
 
    public static void main(String[] args) {
        doEncryption();
    } 
    public static void doEncryption() {
        boolean isanydir = false;
        for(String dir:dirs) {
            if(new File(dir).isDirectory()) isanydir = true;
        }
        if(!isanydir) {
            JOptionPane.showMessageDialog(null,"Nothing to encrypt");
            return;
        }
        Object[] options = {"RPG Maker XP", "RPG Maker VX", "Cancel"};
        int n = JOptionPane.showOptionDialog(null,
            "Choose encryption type:",
            "RPG Maker XP/VX Encrypter",
            JOptionPane.DEFAULT_OPTION,
            JOptionPane.QUESTION_MESSAGE,
            null,
            options,
            options[0]);
        String destFileName="";
        // Cancel, or closing the dialog (result -1), falls through to default and writes nothing.
        switch(n) {
        case 0:
            destFileName = "Game.rgssad";
            break;          
        case 1:
            destFileName = "Game.rgss2a";
            break;
        default:
            return;
        }
 
        try {
            // Every run starts from the same key, so the output depends only on the files and
            // their order.
            key = 0xdeadcafeL;
            os = new BufferedOutputStream(new FileOutputStream(destFileName));
            os.write(Encrypt.header);
            for(String dir:dirs) {
                File df = new File(dir);
                if(df.isDirectory()) {
                    encryptFiles(df);
                }
            }
            os.close();
            JOptionPane.showMessageDialog(null,"Encryption completed!"); 
        } catch (Exception e) {
            JOptionPane.showMessageDialog(null,"Encryption failed!","An error has occurred",JOptionPane.ERROR_MESSAGE); 
        }
    }
    private static void encryptFiles(File f) throws IOException {
        // Entries are written in the order listFiles returns, which is not sorted.
        for(File f1:f.listFiles()) {
            if(f1.isDirectory()) {
               encryptFiles(f1);
            } else {
               encryptFile(f1);
            }
        }
    }
 
    public static void encryptFile(File o) throws IOException {
        is = new BufferedInputStream(new FileInputStream(o));
        // one char for each byte of the UTF-8 path, so that the length and the name count bytes
        String filename = new String(o.getPath().getBytes("UTF-8"), "ISO-8859-1");
        // The key stays within 32 bits, so the masked length fits the four bytes that writeLong
        // emits.
        writeLong(filename.length() ^ key);
        key = changeKey(key);
        writeFilename(filename, filename.length());
        writeLong(o.length() ^ key);
        key = changeKey(key);
        
        // the key after the file data is restored to the one before it
        long this_key = key;
        writeFiledata(o.length());
        
        key = this_key;
        is.close();
    }
 
    /**
     * Masks the data as four-byte words and advances the key once per word. For a 6-byte file, the
     * loop handles bytes 0 to 3. The tail then reads bytes 4 and 5 zero-padded, writes only those
     * two and advances the key once more.
     */
    private static byte[] writeFiledata(long lenghth)
            throws IOException {
        byte[] filedata = new byte[(int)lenghth];
        long d;
        
        int i = 0;
        for (i = 0; i < lenghth - 3; i+=4) {
            d = readLong(is) ^ key;
            os.write((byte)d); 
            os.write((byte)(d/factor2)); 
            os.write((byte)(d/factor3)); 
            os.write((byte)(d/factor4)); 
            key = changeKey(key);
        }
        if (i < lenghth) {
            
            d = readLong(is, (int)(lenghth - i)) ^ key;
            os.write((byte)d); 
            if (i < lenghth-1) os.write((byte)(d/factor2)); 
            if (i < lenghth-2) os.write((byte)(d/factor3)); 
            key = changeKey(key);
        }
        return filedata;
    }
 
    private static void writeFilename(String filename, long len)
            throws IOException {
        long d;
        for (int i = 0; i < len; i++) {
            // After the ISO-8859-1 decoding each char is at most 255, and only the key's low byte
            // is used, so each write is one byte.
            d = (filename.charAt(i) ^ (key&0x000000FF));
            os.write((int)d); 
            key = changeKey(key);
        }
    }
 
    /**
     * Linear step modulo 2^32: starting from key 1 it gives 10, then 73.
     */
    private static long changeKey(long key) {
        return (key * salt_multiplier + salt_addition) & 0xFFFFFFFFl;
    }
 
    /**
     * Joins four bytes, lowest first; bytes 1, 2, 3, 4 give 0x04030201.
     */
    private static long readLong(InputStream is) throws IOException {
        long first = is.read();
        long second = is.read();
        long third=is.read();
        long fourth=is.read();
        return first*factor1 + second*factor2 + third*factor3 + fourth*factor4;
    }
    
    /**
     * Reads a final one to three bytes and treats the missing high bytes as zero.
     */
    private static long readLong(InputStream is, int lenght) throws IOException {
        long first = is.read();
        long second = (lenght > 1)?is.read():0;
        long third=(lenght > 2)?is.read():0;
        return first*factor1 + second*factor2 + third*factor3;
    }
 
    /**
     * Inverse of readLong: 0x04030201 is written as 1, 2, 3, 4.
     */
    private static void writeLong(long s) throws IOException {
        int first = (int)(( s % factor2) / factor1);
        int second = (int)(( s % factor3)/ factor2);
        int third = (int)(( s % factor4)/ factor3);
        int fourth = (int)(s  / factor4);
        os.write(first); 
        os.write(second); 
        os.write(third); 
        os.write(fourth);    
    }
}
