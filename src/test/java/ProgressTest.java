/*
 * Checks that progress survives a save and reload: Phone.start boots the game with an in-memory
 * record store, two saves are made in a row, and the one load must return the second save's values
 * while the store holds just one record.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ProgressTest {
    @Test
    public void progressIsWrittenOverOneRecordAndReadBack() throws Exception {
        Phone.start();
        assertEquals("nothing saved yet", 0, GameUtil.loadProgress());
        GameUtil.levelIndex = 3;
        GameUtil.baseScore = 123456;
        GameUtil.saveProgress();
        GameUtil.levelIndex = 2;
        GameUtil.baseScore = 70000;
        GameUtil.saveProgress();
        // Zeroing the fields first means the asserted 2 and 70000 can only come back from the
        // stored record.
        GameUtil.levelIndex = 0;
        GameUtil.baseScore = 0;
        assertEquals(1, GameUtil.loadProgress());
        assertEquals(2, GameUtil.levelIndex);
        assertEquals(70000, GameUtil.baseScore);
        RecordStore store = RecordStore.openRecordStore("BLUETOOTH11", false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
    }
}
