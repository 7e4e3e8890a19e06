/*
 * Loads every tune and sound effect from one packed resource and hands the data to up to eleven
 * players. Play, resume and stop requests then go to the player slot named by each item's type
 * byte. create must run first, since it stores the player array and parses the resource, and every
 * playing or stopping method indexes that array. Problems come back as small int codes, with 0 for
 * success. The music and sfx switches turn play requests into successful no-ops.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

public class Log {
    private int numTunes;
    private int numSfx;
    private byte[][] tuneData;
    private byte[][] sfxData;
    private byte[] tuneTypes;
    private byte[] sfxTypes;
    public static byte status = 0;
    private byte[] sfxPriorities;
    private byte[] rawData;
    private int dataSize;
    /**
     * Holds the index of the tune last played or resumed successfully, or -1 when there is none;
     * resumeTune uses it to skip a restart.
     */
    private int currentTune;
    private int currentSfx;
    private boolean musicEnabled;
    private boolean sfxEnabled;
    private boolean disabled;
    /**
     * Indexed by type byte, 0 to 10. Every loop walks eleven slots, so the array needs at least
     * eleven entries; null slots are skipped.
     */
    public PlayerBase[] players;


    /**
     * Both logging hooks are empty, so every message built for them is discarded.
     */
    public static void log(String message) {
    }

    public static void logException(Exception e) {
    }

    public Log() {
        this.disabled = false;
        this.players = null;
        this.numTunes = 0;
        this.numSfx = 0;
        this.currentSfx = -1;
        this.currentTune = -1;
        this.musicEnabled = true;
        this.sfxEnabled = true;
    }

    public boolean getMusicEnabled() {
        return this.musicEnabled;
    }

    public boolean getSfxEnabled() {
        return this.sfxEnabled;
    }

    /**
     * Acts only on a real change. Turning music off calls stop with tunes set, which also
     * forgets the current tune so a later resumeTune restarts it. It needs create to have
     * run, because stop reads players.
     */
    public void setMusicEnabled(boolean enabled) {
        if (enabled != this.musicEnabled) {
            this.musicEnabled = enabled;
            if (!enabled) {
                this.stop(true, false);
            }
        }

    }

    /**
     * Turning effects off stops all players with sounds set alone, which keeps tune tracking, so
     * resumeTune still treats the current tune as playing.
     */
    public void setSfxEnabled(boolean enabled) {
        if (enabled != this.sfxEnabled) {
            this.sfxEnabled = enabled;
            if (!enabled) {
                this.stop(false, true);
            }
        }

    }

    /**
     * Each non-null player is initialized with the item counts and then given all tunes and all
     * samples. A failing player does not stop the loop, and the code returned is the last nonzero
     * one, so 0 means every load succeeded. If loadData fails, its code is returned before any
     * player is touched.
     */
    public int create(PlayerBase[] playerList, Class resourceClass) {
        int result = 0;
        int playerResult = 0;
        log("crlSound.create() : entry");
        this.players = playerList;
        result = this.loadData();
        if (result != 0) {
            return result;
        }

        for(int i = 0; i < 11; ++i) {
            if (null != this.players[i]) {
                log(new StringBuffer().append("crlSound.create() : creating player ").append(i).toString());
                this.players[i].init(this.numTunes, this.numSfx);
                playerResult = this.players[i].loadTunes(this.tuneData, tuneTypes, resourceClass);
                if (playerResult != 0) {
                    result = playerResult;
                }

                playerResult = this.players[i].loadSamples(this.sfxData, sfxTypes, resourceClass);
                if (playerResult != 0) {
                    result = playerResult;
                }
            }
        }

        log("crlSound.create() : exit");
        return result;
    }

    public void destroy() {
        log("crlSound.destroy() : enter");

        for(int i = 0; i < 11; ++i) {
            if (null != this.players[i]) {
                this.players[i].release();
            }
        }

        log("crlSound.destroy() : exit");
    }

    /**
     * Stops the tunes, the effects or both on every player and returns the last nonzero code.
     * tunes also clears currentTune and currentSfx even when a player reported a failure.
     */
    public int stop(boolean tunes, boolean sounds) {
        int playerResult = 0;
        int result = 0;
        log("crlSound.stop() : entry");

        for(int i = 0; i < 11; ++i) {
            if (null != this.players[i]) {
                playerResult = this.players[i].stop(tunes, sounds);
                if (playerResult != 0) {
                    result = playerResult;
                }
            }
        }

        if (tunes) {
            this.currentTune = -1;
            this.currentSfx = -1;
        }

        log("crlSound.stop() : exit");
        return result;
    }

    /**
     * Returns 0 without playing when music is off or disabled is set. Otherwise the tune's type
     * byte picks the player. 67 means the index is out of range, 75 means no player fills that
     * slot, and any other value comes from the player.
     */
    public int playTune(int tuneIndex) {
        int result = 0;
        log("crlSound.playTune() : enter");
        if (this.musicEnabled && !this.disabled) {
            if (tuneIndex >= this.numTunes || tuneIndex < 0) {
                log(new StringBuffer().append("crlSound.playTune() : invalid index").append(tuneIndex).toString());
                return 67;
            }

            log(new StringBuffer().append("crlSound.playTune() : trying to play tune ").append(tuneIndex).append(" on player ").append(tuneTypes[tuneIndex]).toString());
            if (null == this.players[tuneTypes[tuneIndex]]) {
                log(new StringBuffer().append("crlSound.playTune() : players[").append(tuneTypes[tuneIndex]).append("] = null").toString());
                return 75;
            }

            log(new StringBuffer().append("crlSound.playTune() : playing tune ").append(tuneIndex).append(" on player ").append(tuneTypes[tuneIndex]).toString());
            result = this.players[tuneTypes[tuneIndex]].playTune(tuneIndex);
            if (result == 0) {
                // Only a success records the tune, which lets resumeTune recognise it later.
                this.currentTune = tuneIndex;
            }
        }

        log("crlSound.playTune() : exit");
        return result;
    }

    /**
     * Follows the same pattern as playTune, with its own codes: 68 for a bad index, 69 for a type
     * outside 1 to 10, and 70 for an empty slot. Slot 0 is never used for effects.
     */
    public int playSfx(int sfxIndex) {
        if (this.sfxEnabled && !this.disabled) {
            if (sfxIndex >= this.numSfx || sfxIndex < 0) {
                return 68;
            }

            if (sfxTypes[sfxIndex] >= 1 && sfxTypes[sfxIndex] < 11) {
                if (null == this.players[sfxTypes[sfxIndex]]) {
                    return 70;
                }

                return this.players[sfxTypes[sfxIndex]].playSfx(sfxIndex);
            }

            return 69;
        } else {
            return 0;
        }
    }

    /**
     * Returns 0 at once when the requested tune is the one recorded as current. Otherwise it asks
     * the owning player to resume; 67 and 75 mean the same as in playTune.
     */
    public int resumeTune(int tuneIndex) {
        int result = 0;
        log("crlSound.resumeTune() : enter");
        if (this.musicEnabled) {
            if (this.currentTune == tuneIndex) {
                return 0;
            }

            if (tuneIndex < this.numTunes && tuneIndex >= 0) {
                log(new StringBuffer().append("crlSound.resumeTune() : trying to play tune ").append(tuneIndex).append(" on player ").append(tuneTypes[tuneIndex]).toString());
                if (null == this.players[tuneTypes[tuneIndex]]) {
                    log(new StringBuffer().append("crlSound.resumeTune() : players[").append(tuneTypes[tuneIndex]).append("] = null").toString());
                    return 75;
                }

                log(new StringBuffer().append("crlSound.resumeTune() : playing tune ").append(tuneIndex).append(" on player ").append(tuneTypes[tuneIndex]).toString());
                result = this.players[tuneTypes[tuneIndex]].resumeTune(tuneIndex);
                if (result == 0) {
                    this.currentTune = tuneIndex;
                } else {
                    // Resume failed: reload the tune and play it from the start
                    log(new StringBuffer().append("crlSound.resumeTune() : reloading tune ").append(tuneIndex).append(" on player ").append(tuneTypes[tuneIndex]).toString());
                    // tuneData is kept after loading so that this reload is possible.
                    this.players[tuneTypes[tuneIndex]].loadTune(this.tuneData, tuneTypes, tuneIndex);
                    result = this.players[tuneTypes[tuneIndex]].playTune(tuneIndex);
                    if (result == 0) {
                        this.currentTune = tuneIndex;
                    }
                }
            } else {
                log(new StringBuffer().append("crlSound.resumeTune() : invalid index").append(tuneIndex).toString());
                return 67;
            }
        }

        log("crlSound.resumeTune() : exit");
        return result;
    }

    /**
     * Reads the resource into rawData and splits it into per-item arrays. It returns 65 when the
     * resource is missing or a read fails, and 66 when the magic differs; in both cases the item
     * arrays stay unallocated.
     */
    private int loadData() {
        byte[] header = new byte[16];

        DataInputStream stream;
        try {
            InputStream input = this.getClass().getResourceAsStream("/res/crabdata.bin");
            if (null == input) {
                log("crlSound.loadData() : input == null");
                return 65;
            }

            stream = new DataInputStream(input);
            if (null == stream) {
                log("crlSound.loadData() : stream == null");
                return 65;
            }

            try {
                // Header: magic, total size, unused int, tune count, sfx count (little endian)
                stream.readFully(header, 0, 16);

                String magic = new String(header, 0, 4);
                if (!magic.equals("CRAB")) {
                    log(new StringBuffer().append("crlSound.loadData() : not a Crab File ").append(magic).toString());
                    return 66;
                }

                this.dataSize = this.readInt(header, 4);
                this.readInt(header, 8);
                this.numTunes = this.readShort(header, 12);
                this.numSfx = this.readShort(header, 14);
                this.rawData = new byte[this.dataSize];
                // rawData is sized to the whole file but filled from offset 16, so offsets into
                // rawData equal file offsets. If the stream holds fewer than dataSize - 16 bytes,
                // readFully throws and 65 is returned.
                stream.readFully(this.rawData, 16, this.dataSize - 16);
            } catch (Exception e) {
                logException(e);
                return 65;
            } finally {
                stream.close();
            }
        } catch (Exception e) {
            logException(e);
            return 65;
        }

        this.tuneData = new byte[this.numTunes][];
        this.sfxData = new byte[this.numSfx][];
        tuneTypes = new byte[this.numTunes];
        sfxTypes = new byte[this.numSfx];
        this.sfxPriorities = new byte[this.numSfx];
        log(new StringBuffer().append("dataSize = ").append(this.dataSize).toString());
        log(new StringBuffer().append("numTunes = ").append(this.numTunes).toString());
        log(new StringBuffer().append("numSfx   = ").append(this.numSfx).toString());
        int sizeOffset = 16;
        // After the header comes one 4-byte size per tune and then per effect, followed by the
        // items in the same order. For 2 tunes and 3 effects, data starts at 16 + 8 + 12 = 36.
        int dataOffset = sizeOffset + (this.numTunes << 2) + (this.numSfx << 2);

        int index;
        for(index = 0; index < this.numTunes; ++index) {
            int size = this.readInt(this.rawData, sizeOffset);
            log(new StringBuffer().append("DataSize Tune ").append(index).append(" = ").append(size).toString());
            // Each tune is a type byte followed by its data. For a size of 100 at offset 36, the
            // type sits at 36, the data at 37 to 136, and the next item starts at 137.
            tuneTypes[index] = this.rawData[dataOffset++];
            log(new StringBuffer().append("DataType Tune ").append(index).append(" = ").append(tuneTypes[index]).toString());
            this.tuneData[index] = new byte[size];
            System.arraycopy(this.rawData, dataOffset, this.tuneData[index], 0, size);
            sizeOffset += 4;
            dataOffset += size;
        }

        for(index = 0; index < this.numSfx; ++index) {
            int size = this.readInt(this.rawData, sizeOffset);
            log(new StringBuffer().append("DataSize Sfx  ").append(index).append(" = ").append(size).toString());
            // Effects carry two leading bytes, type then priority, before their data.
            sfxTypes[index] = this.rawData[dataOffset++];
            this.sfxPriorities[index] = this.rawData[dataOffset++];
            log(new StringBuffer().append("sfxTypes[").append(index).append("] = ").append(sfxTypes[index]).toString());
            log(new StringBuffer().append("sfxPriorities[").append(index).append("] = ").append(this.sfxPriorities[index]).toString());
            this.sfxData[index] = new byte[size];
            System.arraycopy(this.rawData, dataOffset, this.sfxData[index], 0, size);
            sizeOffset += 4;
            dataOffset += size;
        }

        // Every item now has its own copy, so the large buffer is dropped.
        this.rawData = null;
        return 0;
    }

    /**
     * Reads 16 bits little-endian, so bytes 0x34, 0x12 give 0x1234. The cast to short makes values
     * of 0x8000 and above negative.
     */
    private short readShort(byte[] data, int offset) {
        return (short)((data[offset] & 255) + ((data[offset + 1] & 255) << 8));
    }

    /**
     * Reads 32 bits little-endian. Each byte is masked to 0..255 before shifting so its sign does
     * not spread; bytes 0x10, 0, 0, 0 give 16.
     */
    private int readInt(byte[] data, int offset) {
        return (data[offset] & 255) + ((data[offset + 1] & 255) << 8) + ((data[offset + 2] & 255) << 16) + ((data[offset + 3] & 255) << 24);
    }
}
