/*
 * Lazily walks Bluetooth LE advertisement data, a run of length-prefixed structures, and yields
 * the payload of each manufacturer specific data structure (type 0xFF) with its two-byte company
 * id removed. parseRecords returns an Iterable, and every iterator it hands out wraps the same
 * array in a new buffer starting at offset zero, so separate iterations do not disturb each other.
 * Each iterator looks ahead one record through advance and caches the outcome in a three-state
 * flag, so hasNext and next can be called in any mix.
 */
package net.dalsalix.mc.ble;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class AdvertisementParser {
    /**
     * Iterates over the manufacturer specific data fields of the advertisement data,
     * each without its company id.
     */
    public static Iterable<byte[]> parseRecords(byte[] advertisementData) {
        return new Iterable<byte[]>() {
            @Override
            public Iterator<byte[]> iterator() {
                return new Iterator<byte[]>() {
                    private byte[] nextRecord;
                    // null means no look-ahead has been done yet; TRUE or FALSE is the cached
                    // result of advance, so repeated hasNext calls do not skip records.
                    private Boolean hasNextCached;
                    // Little-endian order only affects the company id read, which is discarded.
                    private ByteBuffer buffer = ByteBuffer.wrap(advertisementData)
                            .order(ByteOrder.LITTLE_ENDIAN);

                    private boolean advance() {
                        while (buffer.remaining() > 2) {
                            // Each structure starts with a length byte that counts the type byte
                            // plus the data. Example: bytes 06 FF AA BB 01 02 03 give length 6,
                            // type 0xFF, a two-byte company id and a 3-byte record (6 - 3),
                            // consuming 7 bytes in all.
                            int segmentLength = buffer.get() & 0xFF;
                            if (segmentLength == 0) { // end of packet already.
                                return false;
                            }
                            // A length that runs past the end of the array ends the iteration
                            // instead of reading out of bounds.
                            if (segmentLength > buffer.remaining()) {
                                break;
                            }
                            // get returns a signed byte, so type 0xFF reads as -1. Other types are
                            // skipped by moving past their remaining length - 1 bytes.
                            // Manufacturer structures shorter than 4, which cannot hold a company
                            // id plus one data byte, are skipped the same way.
                            int segmentType = buffer.get();
                            // 0xFF: manufacturer specific data
                            if (segmentType != -1 || segmentLength < 4) {
                                ((Buffer) buffer).position(buffer.position() + segmentLength - 1);
                                continue;
                            }
                            buffer.getShort(); // company id
                            byte[] out = new byte[segmentLength - 3];
                            buffer.get(out);
                            nextRecord = out;
                            return true;
                        }
                        nextRecord = null;
                        return false;
                    }

                    // Backs next. It runs the look-ahead if none is cached and throws
                    // NoSuchElementException at the end. It then resets the cache, so the
                    // following call advances past the returned record.
                    public byte[] takeNext() {
                        if (hasNextCached == null)
                            hasNextCached = advance();
                        if (!hasNextCached)
                            throw new NoSuchElementException();
                        byte[] rvalue = nextRecord;
                        nextRecord = null;
                        hasNextCached = null;
                        return rvalue;
                    }

                    @Override
                    public boolean hasNext() {
                        if (hasNextCached == null)
                            hasNextCached = advance();
                        return hasNextCached.booleanValue();
                    }

                    @Override
                    public byte[] next() {
                        return takeNext();
                    }
                };
            }
        };
    }
}
