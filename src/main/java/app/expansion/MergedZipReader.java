/*
 * Indexes the entries of one or more ZIP archives by name so uncompressed (stored) entries can be
 * handed out as file slices. loadArchive finds the End of Central Directory record near the file's
 * end, maps the central directory, and walks its records. For each record it reads the entry's
 * local header to find where the data starts. All loaded archives share one name-to-entry map.
 * openEntry then looks up a name and builds a descriptor over the raw bytes of that entry's
 * archive file.
 */
package app.expansion;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.zip.ZipEntry;

import strings.cipher.runtime.StringCipher;

public class MergedZipReader {
    /**
     * Keyed by entry name across every loaded archive; a later load overwrites an existing key.
     */
    private HashMap<String, Entry> entries = new HashMap<>();
    /**
     * ZIP record signatures and field offsets, each offset relative to the start of the record it
     * names; all multi-byte fields are little-endian.
     */
    private static final int ZIP_ENTRY_LOCAL_MAGIC = 67324752;
    private static final int ZIP_ENTRY_DIRECTORY_MAGIC = 33639248;
    private static final int ZIP_ENTRY_EOCD_MAGIC = 101010256;
    private static final int ZIP_EOCD_REC_SIZE = 22;
    private static final int ZIP_MAX_COMMENT_LEN = 0xffff;
    private static final int ZIP_EOCD_CENT_DIR_OFS_OFF = 16;
    private static final int ZIP_EOCD_CENT_DIR_TOTAL_SIZE_OFF = 12;
    private static final int ZIP_EOCD_ENTRIES_TOTAL_OFF = 8;
    private static final int ZIP_CENTDIR_MAX_FILENAME_LEN = 0xffff;
    private static final int ZIP_CENTDIR_ENTRY_MIN_FILE_NAME_LEN_OFF = 28;
    private static final int ZIP_CENTDIR_ENTRY_XTRA_LEN_OFF = 30;
    private static final int ZIP_CENTDIR_ENTRY_CMT_LEN_OFF = 32;
    private static final int ZIP_CENTDIR_MOD_TIME_OFF = 12;
    private static final int ZIP_CENTDIR_COMPRESSED_SIZE_OFF = 20;
    private static final int ZIP_CENTDIR_UNCOMPRESSED_SIZE_OFF = 24;
    private static final int ZIP_CENTDIR_LOCAL_HEADER_OFF_OFF = 42;
    private static final int ZIP_CENTDIR_COMP_METHOD_OFF = 10;
    private static final int ZIP_CENTDIR_CRC_OFF = 16;
    private static final int ZIP_CENTDIR_MIN_SIZE = 46;
    private static final int ZIP_LOCAL_HDR_SIZE = 30;

    public MergedZipReader(String file) throws IOException {
        loadArchive(file);
    }

    /**
     * RandomAccessFile.readInt is big-endian, so the bytes are reversed to get the ZIP's
     * little-endian value.
     */
    private static int readLittleEndianInt(RandomAccessFile raf) throws IOException {
        return swapBytes(raf.readInt());
    }
    /**
     * Reverses byte order: 0x11223344 becomes 0x44332211. The four masked parts never overlap, so
     * adding them acts like OR.
     */
    private static int swapBytes(int i) {
        return ((i & 0x000000ff) << 24) +
                ((i & 0x0000ff00) <<  8) +
                ((i & 0x00ff0000) >>> 8) +
                ((i >>> 24) & 0x000000ff);
    }
    /**
     * Package-private so openArchives can merge further archives into an existing reader. Any
     * structural problem throws IOException; entries already indexed from this file before the
     * error stay in the map.
     */
    void loadArchive(String file) throws IOException {
        File archiveFile = new File(file);
        RandomAccessFile raf = new RandomAccessFile(archiveFile, "r");

        long length = raf.length();
        // This check runs before the try block, so the file is closed here by hand.
        if (length < ZIP_EOCD_REC_SIZE) {
            raf.close();
            throw new IOException();
        }

        try {
            // Pull the last 64k from the file
            long readAmount = Math.min(ZIP_EOCD_REC_SIZE + ZIP_MAX_COMMENT_LEN, length);
            raf.seek(0);

            int magic = readLittleEndianInt(raf);
            StringCipher.decrypt("8bdc87373d2b0ea00542a34860f2660a");
            if (magic == ZIP_ENTRY_EOCD_MAGIC)
            {
                StringCipher.decrypt("d9c5c1da59bb8099c54308fe041c3d17a5c7814f9ecb19e955b03c519fc0ec20d96daa17309175efb6fc06973dfaf22d");
                throw new IOException();
            }
            // The file must begin with a local header signature; a file that starts directly with
            // an EOCD record has no entries and is rejected first.
            if (magic != ZIP_ENTRY_LOCAL_MAGIC)
            {
                StringCipher.decrypt("3d51cb64224c1f3bbf764e420886272324850c8ee5b2eda5b90b9d807c741b5e");
                throw new IOException();
            }

            raf.seek(length - readAmount);
            ByteBuffer end = ByteBuffer.allocate((int)readAmount);
            byte[] buf = end.array();
            raf.readFully(buf);
            end.order(ByteOrder.LITTLE_ENDIAN);
            // Search from the end for the End of Central Directory magic.
            int eocdIdx;
            // Scans backward from the last position where a full 22-byte record fits. Checking the
            // byte for 'P' first (the first little-endian byte of the signature) avoids a 4-byte
            // read at most positions.
            for (eocdIdx = buf.length - ZIP_EOCD_REC_SIZE; eocdIdx >= 0;
                 eocdIdx--) {

                if (buf[eocdIdx] == 'P' && end.getInt(eocdIdx) == ZIP_ENTRY_EOCD_MAGIC) {
                    break;
                }
            }
            if (eocdIdx < 0) {
                String message = StringCipher.decrypt("f9d053b5803426718d8a117f7b60b1cc82a97ed41165c27997dda59fe5ac2b81") + file
                        + StringCipher.decrypt("d6c666a4276a067ce3d56a944d72c458");
                throw new IOException();
            }

            // Counts, sizes and offsets are unsigned in the format, so they are masked into wider
            // types. Because dirOffset and dirSize are non-negative longs, the bound check below
            // cannot overflow.
            int entries = end.getShort(eocdIdx + ZIP_EOCD_ENTRIES_TOTAL_OFF) & 0xffff;
            long dirSize = end.getInt(eocdIdx + ZIP_EOCD_CENT_DIR_TOTAL_SIZE_OFF) & 0xffffffffL;
            long dirOffset = end.getInt(eocdIdx + ZIP_EOCD_CENT_DIR_OFS_OFF) & 0xffffffffL;
            if (dirOffset + dirSize > length) {
                String message = StringCipher.decrypt("76a48b82c640825d0d521918c6f60d6220e2468f6f95c5bd06195727f5e0d79b") + dirOffset
                        + StringCipher.decrypt("deb0fb116ea35c74b7101257a7cef1a9") + dirSize
                        + StringCipher.decrypt("f197789bdffe8a46ee03cc512ae21d83") + eocdIdx + ")";
                throw new IOException();
            }

            if (entries == 0) {
                StringCipher.decrypt("2e521f0ac337d8358f0d5fd32c0422e4");
                throw new IOException();
            }
            {
                // Only the central directory is mapped; positions into it start at 0 for its first
                // record.
                MappedByteBuffer dir =
                        raf.getChannel().map(FileChannel.MapMode.READ_ONLY, dirOffset, dirSize);
                dir.order(ByteOrder.LITTLE_ENDIAN);

                // Sized to the largest value a 16-bit name length can hold, so any name fits; it
                // is reused across records.
                byte[] nameBuf = new byte[ZIP_CENTDIR_MAX_FILENAME_LEN];
                ByteBuffer hdrBuf = ByteBuffer.allocate(ZIP_LOCAL_HDR_SIZE);
                hdrBuf.order(ByteOrder.LITTLE_ENDIAN);
                int nextPos = 0;
                for (int i = 0; i < entries; i++) {

                    if (dir.getInt(nextPos) != ZIP_ENTRY_DIRECTORY_MAGIC) {
                        String message = StringCipher.decrypt("07ed443b0c72c254e9732833b92eae1b28af630d75767d8e52067c703577db23") + nextPos + ")";
                        throw new IOException();
                    }

                    // Record the information needed to access this entry's data
                    int fileNameLen = dir.getShort(nextPos
                            + ZIP_CENTDIR_ENTRY_MIN_FILE_NAME_LEN_OFF) & 0xffff;
                    int xtraLen = dir.getShort(nextPos
                            + ZIP_CENTDIR_ENTRY_XTRA_LEN_OFF) & 0xffff;
                    int commentLen = dir.getShort(nextPos
                            + ZIP_CENTDIR_ENTRY_CMT_LEN_OFF) & 0xffff;
                    // The name follows the 46-byte fixed part. The relative get moves the buffer
                    // position, which is reset afterwards; the other reads use absolute indexes.
                    dir.position(nextPos + ZIP_CENTDIR_MIN_SIZE);
                    dir.get(nameBuf, 0, fileNameLen);
                    dir.position(0);
                    String name = new String(nameBuf, 0, fileNameLen);

                    Entry entry = new Entry(file, archiveFile, name);
                    entry.compressionMethod = dir.getShort(nextPos
                            + ZIP_CENTDIR_COMP_METHOD_OFF) & 0xffff;
                    // Reads 8 bytes, but the mask keeps only the low 4, which are the 32-bit
                    // uncompressed size at offset 24.
                    entry.uncompressedSize = dir.getLong(nextPos
                            + ZIP_CENTDIR_UNCOMPRESSED_SIZE_OFF) & 0xffffffffL;
                    entry.localHeaderOffset = dir
                            .getInt(nextPos + ZIP_CENTDIR_LOCAL_HEADER_OFF_OFF) & 0xffffffffL;
                    hdrBuf.clear();
                    // Fills dataOffset; if the local header cannot be read or has the wrong
                    // signature, dataOffset stays -1 and the check below aborts the load.
                    entry.readLocalHeader(raf, hdrBuf);
                    if (entry.dataOffset < 0) {
                        throw new IOException();
                    }

                    // The entry's name is the key, so a duplicate name in this or a later archive
                    // replaces the stored entry.
                    this.entries.put(name, entry);

                    // skip to the next entry
                    nextPos += ZIP_CENTDIR_MIN_SIZE + fileNameLen + xtraLen
                            + commentLen;
                }
            }
        } finally {
            raf.close();
        }
    }

    public static final class Entry {
        public final File file;

        public Entry(String archivePath, File file, String entryName){
            this.file = file;
        }

        public long getDataOffset() {
            return dataOffset;
        }

        /**
         * The local header's name and extra lengths can differ from the central record's, which is
         * why the header itself is read. For example, offset 100, name 10 and extra 4 give a data
         * offset of 144. Any I/O error is swallowed and leaves dataOffset unchanged.
         */
        public void readLocalHeader(RandomAccessFile raf, ByteBuffer hdrBuf)
        {
            long offset = localHeaderOffset;
            try {
                raf.seek(offset);
                raf.readFully(hdrBuf.array());
                int magic = hdrBuf.getInt(0);
                if (magic != ZIP_ENTRY_LOCAL_MAGIC) {
                    StringCipher.decrypt("8bdc87373d2b0ea00542a34860f2660a");
                    StringCipher.decrypt("54ace46d5f8d96a4fa32526b00a5b6c52b14b4f090219c266946322b9534ca659bb3147baefafb792de97be2cee5ba3c");
                    throw new IOException();
                }
                dataOffset = offset
                        + ZIP_LOCAL_HDR_SIZE
                        + (hdrBuf.getShort(26) & 0xffff)
                        + (hdrBuf.getShort(28) & 0xffff);
            } catch (FileNotFoundException e) {
                // Errors are ignored here
            } catch (IOException e) {
            }
        }

        /**
         * Only stored entries have their bytes laid out verbatim in the archive, so any other
         * method yields null. The descriptor covers uncompressedSize bytes from dataOffset in the
         * entry's archive file.
         */
        public AssetFileDescriptor openDescriptor() {
            if (compressionMethod != ZipEntry.STORED)
                return null;
            try {
                ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file,
                        ParcelFileDescriptor.MODE_READ_ONLY);
                return new AssetFileDescriptor(pfd, getDataOffset(),uncompressedSize);
            } catch (FileNotFoundException e) {
                return null;
            }
        }

        public int compressionMethod;
        public long uncompressedSize;

        public long localHeaderOffset;
        public long dataOffset = -1;
    }

    /**
     * Returns null both for an unknown name and for an entry that cannot be opened as a
     * descriptor.
     */
    public AssetFileDescriptor openEntry(String fileName) {
        Entry entry = entries.get(fileName);
        if (entry != null) {
            return entry.openDescriptor();
        }
        return null;
    }
}
