import java.io.InputStream;

import javax.microedition.rms.RecordStore;

/**
 * Keeps the game's settings and one 767-byte save record in the record store "Z_DB", and reads
 * text and packed data from resource files.
 */
public final class SaveData
{
    private String recordStoreName;
    private SquadronGame state;
    private RecordStore recordStore = null;
    /**
     * Must never be longer than storedRecord, since load and save copy recordBuffer.length bytes
     * between the two.
     */
    byte[] recordBuffer;
    static byte[] storedRecord;
    // Key codes of the joystick and the soft keys
    static byte keyDown;
    static byte keyRightSoft;
    static byte keyLeftSoft;
    static byte keyFire;
    static byte keyLeft;
    static byte keyRight;
    static byte keyUp = -1;
    static int savedGame;
    int levelNumber;
    int maxLevel;
    static int savedLevel;
    boolean lightEnabled;
    static int RECORD_SIZE;
    byte[] resourceBuffer;
    boolean soundEnabled;
    static byte[] survivors;
    boolean vibroEnabled;

    static
    {
        keyDown = -2;
        keyLeft = -3;
        keyRight = -4;
        keyFire = -5;
        keyLeftSoft = -6;
        keyRightSoft = -7;
        savedLevel = 0;
        savedGame = 0;
        RECORD_SIZE = 1024;
        survivors = new byte[4];
        // Kept the same length as recordBuffer, 767 bytes, and holds the whole record between
        // loads and saves.
        storedRecord = new byte[767];
    }

    public SaveData(SquadronGame state)
    {
        recordStoreName = "Z_DB";
        maxLevel = 1;
        soundEnabled = true;
        vibroEnabled = true;
        lightEnabled = true;
        levelNumber = 1;
        resourceBuffer = new byte[RECORD_SIZE + 2];
        recordBuffer = new byte[767];
        
        this.state = state;
    }


    public SaveData()
    {            
        recordStoreName = "Z_DB";
        maxLevel = 1;
        soundEnabled = true;
        vibroEnabled = true;
        lightEnabled = true;
        levelNumber = 1;
        resourceBuffer = new byte[RECORD_SIZE + 2];
        recordBuffer = new byte[767];
    }

    /**
     * Returns true only when the store holds exactly one record. A record longer than recordBuffer
     * makes getRecord throw, and false is returned. A shorter record leaves the rest of
     * recordBuffer as it was.
     */
    private final boolean loadFromStore()
    {
        boolean result = false;
        try{ // Load from the record store
            recordStore = RecordStore.openRecordStore(recordStoreName, true);
            // Record IDs start at 1, so the single record is always ID 1.
            if (recordStore.getNumRecords() == 1){ // Get each record
                recordStore.getRecord(1, recordBuffer, 0);
                result = true;
            } // End If: Get each record

            recordStore.closeRecordStore();
        }catch (Exception e){ // Couldn't open the record store
            e.printStackTrace();
        } // Could open the record store
        return result;
    } 

    /**
     * Saves recordBuffer to the record store, replacing an existing record.
     */
    private final void saveToStore()
    {
        try{ // Save to the record store
            recordStore = RecordStore.openRecordStore(recordStoreName, true);
            // Record IDs are never reused within a store, so the whole store is deleted and made
            // again to give the new record ID 1, the one loadFromStore reads.
            if (recordStore.getNumRecords() == 1){ // Delete old save
                // The store has to be closed first, since deleteRecordStore fails on an open
                // store.
                recordStore.closeRecordStore();
                String[] names;
                names = RecordStore.listRecordStores();
                if (names != null){
                    RecordStore.deleteRecordStore(recordStoreName);
                }
                recordStore = RecordStore.openRecordStore(recordStoreName, true);
            }
            recordStore.addRecord(recordBuffer, 0, recordBuffer.length); // Save
        }catch (Exception e){ // Couldn't save to recordStore
            e.printStackTrace();
        }finally{ // Close the record store, saved or not
            // If opening failed, this close throws and the exception is ignored.
            try{
                recordStore.closeRecordStore();
            }catch (Exception e){ // It was not open
            }
        } // End try-catch: Could save to the record store
    } // End function: saveToStore
  
    /**
     * Decodes the format of compressRle. A negative byte b stands for one copy of -b, and any
     * other byte is a value followed by its count. For example {5, 3, -7} gives {5, 5, 5, 7}.
     * Output over 4096 bytes throws, and a last value byte with no count is dropped.
     */
    public byte[] decompressRle(byte[] rleData)
    {
        int byteCount = rleData.length;
        byte[] tmpBuf = new byte[4096];
        int rleIndex = 0;
        int bufferOffset = 0;
        int offset = 0;

        while (rleIndex < byteCount){ // While there is data
            byte value = rleData[rleIndex];
            byte rleCount;
            if (value < 0){ // count is implied
                value = (byte) -value;
                rleIndex++;
                rleCount = 1;
            }else{ // Encoded as: valueByte | countByte
                rleIndex++;
                if (rleIndex >= byteCount){
                    break;
                }
                rleCount = rleData[rleIndex];
                rleIndex++;
            }
            offset = bufferOffset + rleCount;
            for (; bufferOffset < offset; bufferOffset++){
                tmpBuf[bufferOffset] = value;
            }
        } // End While: There is data
        byte[] buf = new byte[offset];
        for (int index = 0; index <  offset; index++){
            buf[index] = tmpBuf[index];
        }
        return buf;
    }  
  
  
    /**
     * Record layout: byte 0 is the highest level, 1 to 3 the sound, vibration and light flags, 4
     * the level to play, 8 the saved game, 9 the saved level, and 10 to 13 the survivors. Other
     * bytes pass through storedRecord unchanged. If no record can be read, the constructor
     * defaults are saved instead.
     */
    public final void load()
    {
        if (loadFromStore()){
            // Highest level reached
            maxLevel = recordBuffer[0];
            // Game settings
            soundEnabled = (recordBuffer[1] > 0);
            vibroEnabled = (recordBuffer[2] > 0);
            lightEnabled = (recordBuffer[3] > 0);
            // Level to play
            levelNumber = recordBuffer[4];
            // Whether a game is saved
            savedGame = recordBuffer[8];
            // Level of the saved game
            savedLevel = recordBuffer[9];
            for (int counter = 0; counter < 4; counter++){
                survivors[counter] = recordBuffer[counter + 10];
            }
            // Whole record

            for (int counter = 0; counter < recordBuffer.length; counter++){
                storedRecord[counter] = recordBuffer[counter];
            }
        }else{ // If the loading failed
            // Save the default settings
            save();
        }
    }

    /**
     * Copies storedRecord in first and then writes the fields over it, so bytes outside the layout
     * are kept. The other order would lose the field values. Values are cast to byte, so a level
     * above 127 is stored negative.
     */
    public final void save()
    {
        // Start from the stored record contents
        for (int counter = 0; counter < recordBuffer.length; counter++){
            recordBuffer[counter] = storedRecord[counter];
        }
        // Highest level reached
        recordBuffer[0] = (byte) maxLevel;
        // Game settings
        recordBuffer[1] = 0;
        if (soundEnabled){
            recordBuffer[1] = 1;
        }
        recordBuffer[2] = 0;
        if (vibroEnabled){
            recordBuffer[2] = 1;
        }
        recordBuffer[3] = 0;
        if (lightEnabled){
            recordBuffer[3] = 1;
        }
        // Level to play
        recordBuffer[4] = (byte) levelNumber;
        // Whether a game is saved
        recordBuffer[8] = (byte) savedGame;
        // Level of the saved game
        recordBuffer[9] = (byte) savedLevel;
        for (int counter = 0; counter < 4; counter++){
            recordBuffer[counter + 10] = survivors[counter];
        }

        saveToStore();
    }

  
    /**
     * Reads the first bytes of a resource file into resourceBuffer.
     * @param filename Name of the resource file
     */
    protected final void readResourceBytes(String filename)
    {
        InputStream is = null;
        // Two bytes past RECORD_SIZE are read but never copied. A missing resource throws inside
        // the try, so resourceBuffer keeps its old bytes. A short file leaves zeros after its end,
        // where readText stops.
        byte[] bytes = new byte[RECORD_SIZE + 2];
        try{
            is = this.getClass().getResourceAsStream("/" + filename);
            int offset = 0;
            int count;
            // A read may return fewer bytes than asked, so this loops until the buffer is full or
            // the stream ends.
            while (offset < bytes.length && (count = is.read(bytes, offset, bytes.length - offset)) > 0){ // Until full or at the end
                offset += count;
            }
            is.close();
            is = null;
      
            for (int counter = 0; counter < RECORD_SIZE; counter++){
                resourceBuffer[counter] = bytes[counter];
            }
        }catch (Exception e){ // Not a valid resource
        }
    }

    /**
     * Loads the record and copies it and its settings to the state.
     */
    public final void copyToState()
    {
        // Loads first. If that fails, the defaults are saved and then copied.
        load();
        // Record contents
        state.saveBuffer = new byte[recordBuffer.length];
        // state.saveBuffer is sized by recordBuffer and filled from storedRecord. Both are 767
        // bytes.
        for (int counter = 0; counter < storedRecord.length; counter++){
            state.saveBuffer[counter] = storedRecord[counter];
        }
        // Highest level reached
        state.maxLevel = maxLevel;
        // Level to play
        state.levelNumber = levelNumber;
        // Game settings
        state.soundEnabled = soundEnabled;
        state.vibroEnabled = vibroEnabled;
        state.lightEnabled = lightEnabled;
    }

    /**
     * Reads a resource file of the given size.
     * @param filename Name of the resource file
     * @param size Number of bytes to read
     * @return The bytes read
     */
    protected final byte[] readResource(String filename, int size)
    {
        InputStream is = null;
        // A missing resource gives an all-zero array of the given size, and a shorter file leaves
        // zeros at the end.
        byte[] bytes = new byte[size];
        try{
            is = this.getClass().getResourceAsStream("/" + filename);
            int offset = 0;
            int count;
            while (offset < size && (count = is.read(bytes, offset, size - offset)) > 0){ // Until full or at the end
                offset += count;
            }
            is.close();
            is = null;
        }catch (Exception e){ // Not a valid resource
        }
        return bytes;
    }

    protected final byte[] readPack()
    {
        // Only the first 7119 bytes are read, and a shorter file is padded with zeros.
        return readResource("pck.png", 7119);
    }

    /**
     * Returns the text of a resource file that follows the given number
     * of '=' signs, up to the next '='.
     * @param filename Name of the resource file
     * @param fieldIndex Number of '=' signs before the field
     * @return The field, or an empty string
     */
    public final String readField(String filename, int fieldIndex)
    {
        // Fields are split by '='. For "a=b=c", index 0 gives "a", 1 gives "b" and 2 gives "c",
        // the last running to the end of the text. An index past the last '=' gives "".
        String field = "";
        String text = readText(filename);
        int length = text.length();
        int start = -1;
        int end = -1;
        int separators = 0;
        if (fieldIndex == 0){
            start = 0;
        }
        int position;
        for (position = 0; position < length; position++){
            // separators counts only '=' signs, since the increment runs only after the first test
            // passes.
            if (text.charAt(position) == '=' && ++separators >= fieldIndex){
                if (start < 0){
                    start = position + 1;
                }else if (end < 0){
                    end = position;
                }
            }
        }
        if ((start >= 0) & (end < 0)){
            end = position;
        }
        if ((start >= 0) & (end > 0)){
            field = text.substring(start, end);
        }
        return field;
    }

    /**
     * Reads the text of a resource file. The file starts with "_^" or
     * "_&" and the text ends at the first zero byte.
     * @param filename Name of the resource file
     * @return The text, or an empty string
     */
    public final String readText(String filename)
    {
        // After the two header bytes, each byte becomes one char, and 192 becomes 1040 (U+0410).
        // Bytes 128 to 191 keep the same code point. Reading stops at a zero byte or after
        // RECORD_SIZE bytes, and a bad header gives "".
        String text = "";
        readResourceBytes(filename);
        int index = 0;
        while (index < RECORD_SIZE){
            int value = resourceBuffer[index];
            if (value < 0){
                value = 256 + value;
            }
            if ((value >= 192) & (value <= 255)){ // Windows-1251 letters to Unicode Cyrillic
                value += 848;
            }
            if (value == 0){
                break;
            }
            if (index != 0){
                text = text + (char) value;
                index++;
                continue;
            }
            // Header: '_' followed by '^' or '&'
            if (value != 95){
                break;
            }
            if (resourceBuffer[1] == 94){
                index = 2;
                continue;
            }
            if (resourceBuffer[1] != 38){
                break;
            }
            // Both headers are handled alike, and the text starts at byte 2.
            index = 2;
        }
        return text;
    }

    /**
     * Run-length encodes the data; negative bytes are cleared to 0 first.
     */
    public byte[] compressRle(byte[] data)
    {
        // Changes the caller's array by clearing its negative bytes.
        int length = data.length;
        // The worst case is two bytes per input byte, when every byte is a lone zero.
        byte[] buffer = new byte[2 * length + 7];
        int bufferOffset = 0;
        int bufferIndex = 0;
        byte value = 0;
        int count = 0;
        for (int index = 0; index < length; index++){ // Clear the extended ASCII
            if (data[index] < 0){
                data[index] = 0;
            }
        }
        while ((bufferIndex < length) & (count < length)){ // While there is data
            value = data[bufferIndex];
            // Runs stop at 126 so the count fits in a positive byte.
            while ((count < length) & ((count - bufferIndex) < 126) && 
                    (value == data[count])){ // While it is the same
                count++;
            } // End While: While it is the same
            // Zero is always written as a pair, since -0 would be read back as a value byte. So is
            // any run longer than 1. For example {5, 5, 5, 7} gives {5, 3, -7}.
            if ((count - bufferIndex) > 1 || value == 0){ // Encoded as: valueByte | countByte
                buffer[bufferOffset] = value;
                bufferOffset++;
                buffer[bufferOffset] = (byte) (count - bufferIndex);
                bufferOffset++;
            }else{ // Count = 1, so count is implied
                buffer[bufferOffset] = (byte) -value;
                bufferOffset++;
            }
            bufferIndex = count;
        } // End While: While there is data
        // Shrink the array to the smallest size it can be to hold all bytes.
        byte[] compressedData = new byte[bufferOffset];
        for (int index = 0; index <  bufferOffset; index++){
            compressedData[index] = buffer[index];
        }
        return compressedData;
    }
  
    /**
     * Copies the state's record and settings here and saves them.
     */
    public final void copyFromState()
    {
        // Record contents
        recordBuffer = new byte[state.saveBuffer.length];
        // state.saveBuffer must hold exactly 767 bytes. Fewer makes this copy throw, and more
        // makes save read past storedRecord.
        for (int counter = 0; counter < storedRecord.length; counter++){
            storedRecord[counter] = state.saveBuffer[counter];
        }
        // Highest level reached
        maxLevel = state.maxLevel;
        // Level to play
        levelNumber = state.levelNumber;
        // Game settings
        soundEnabled = state.soundEnabled;
        vibroEnabled = state.vibroEnabled;
        lightEnabled = state.lightEnabled;

        // savedGame, savedLevel and survivors are not taken from the state, and save writes their
        // current values.
        save();
    }
}
