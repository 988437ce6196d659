/*
 * Drives Sim4442Driver against cards inserted into the service's slots. It covers power, password
 * verification, reads and writes at offsets, key change and locking, and the error code each
 * misuse returns.
 */
package com.landicorp.android.eptapi.card;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.landicorp.android.eptapi.ServiceTest;
import com.landicorp.android.eptapi.device.factory.CardDriverFactory;
import com.landicorp.android.eptapi.utils.BooleanBuffer;
import com.landicorp.android.eptapi.utils.BytesBuffer;
import com.landicorp.android.eptapi.utils.IntegerBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Sim4442DriverTest extends ServiceTest {
    private static final byte[] PASSWORD = {0x12, 0x34, 0x56, 0x78};

    /**
     * The factory keeps one driver per slot and card type, so each call within a test returns the
     * same object.
     */
    private Sim4442Driver driver() {
        return (Sim4442Driver) CardDriverFactory.getInstance(PKG).createInsertCardDriver("USERCARD", "SIM4442");
    }

    @Test
    public void powerUpVerifyWriteReadPowerDown() throws Exception {
        service.cards().insert("USERCARD", PASSWORD);
        Sim4442Driver card = driver();
        BytesBuffer atr = new BytesBuffer();
        assertEquals(Sim4442Driver.ERROR_NONE, card.powerUp(Sim4442Driver.VOL_5, atr));
        assertEquals(4, atr.getData().length);
        BytesBuffer back = new BytesBuffer();
        assertEquals("reading needs the password", Sim4442Driver.ERROR_NOVERIFY, card.read(0x68, 4, back));
        IntegerBuffer count = new IntegerBuffer();
        assertEquals(Sim4442Driver.ERROR_NONE, card.verify(PASSWORD, count));
        // The error counter reads 0xFF after a right password; the next test shows wrong ones take
        // it to 0xFE, 0xFC and then 0x00.
        assertEquals(0xFF, count.getData());

        byte[] written = {1, 2, 3, 4, 5, 6};
        // Offset 1 and length 6 write only the bytes 1 to 6, leaving out the 9 at each end of the
        // array.
        assertEquals(Sim4442Driver.ERROR_NONE, card.write(0x80, new byte[]{9, 1, 2, 3, 4, 5, 6, 9}, 1, 6));
        byte[] read = new byte[10];
        // Offset 2 and length 6 fill indices 2 to 7 of the array; the two bytes on each side keep
        // their zeros.
        assertEquals(Sim4442Driver.ERROR_NONE, card.read(0x80, read, 2, 6));
        assertArrayEquals(new byte[]{0, 0, 1, 2, 3, 4, 5, 6, 0, 0}, read);
        assertEquals(Sim4442Driver.ERROR_NONE, card.read(0x80, 6, back));
        assertArrayEquals(written, back.getData());

        byte[] newKey = {1, 1, 1, 1};
        assertEquals(Sim4442Driver.ERROR_NONE, card.changeKey(newKey));
        // After changeKey the byte at 0x60 equals the new key's first byte 1, and no longer the
        // old 0x12.
        assertEquals(Sim4442Driver.ERROR_NONE, card.checkData(0x60, (byte) 1));
        assertEquals(Sim4442Driver.ERROR_FAILED, card.checkData(0x60, (byte) 0x12));
        BooleanBuffer writable = new BooleanBuffer();
        assertEquals(Sim4442Driver.ERROR_NONE, card.readStatus(0x80, writable));
        assertTrue(writable.getData());
        assertEquals(Sim4442Driver.ERROR_NONE, card.lockCard());
        assertEquals(Sim4442Driver.ERROR_NONE, card.readStatus(0x80, writable));
        assertFalse("locked cards are read-only", writable.getData());
        // Locking also takes away key changes.
        assertEquals(Sim4442Driver.ERROR_CHGDISABLE, card.changeKey(PASSWORD));
        assertEquals("locked cards can still be read", Sim4442Driver.ERROR_NONE, card.read(0x80, 6, back));
        assertArrayEquals(written, back.getData());

        assertEquals(Sim4442Driver.ERROR_NONE, card.powerDown());
        // Power-down ends the session: reads now fail for lack of power rather than for lack of
        // the password.
        assertEquals(Sim4442Driver.ERROR_NOPOWER, card.read(0x80, 6, back));
    }

    @Test
    public void wrongPasswordsCountDownAndLock() throws Exception {
        service.cards().insert("USERCARD", PASSWORD);
        Sim4442Driver card = driver();
        card.powerUp(Sim4442Driver.VOL_DEFAULT, new BytesBuffer());
        IntegerBuffer count = new IntegerBuffer();
        byte[] wrong = {0, 0, 0, 0};
        // verify reports ERROR_NONE even for a wrong password; only the count shows that it
        // failed.
        assertEquals(Sim4442Driver.ERROR_NONE, card.verify(wrong, count));
        assertEquals(0xFE, count.getData());
        // A failed verify does not unlock writing, and the counter itself can't be read without
        // verification.
        assertEquals(Sim4442Driver.ERROR_NOVERIFY, card.write(0x80, new byte[]{1}));
        assertEquals(Sim4442Driver.ERROR_NOVERIFY, card.readErrorCount(count));
        card.verify(wrong, count);
        assertEquals(0xFC, count.getData());
        card.verify(wrong, count);
        // The third wrong try clears every bit at once.
        assertEquals(0x00, count.getData());
        assertEquals("locked for good", Sim4442Driver.ERROR_FAILED, card.verify(PASSWORD, count));
        assertEquals(Sim4442Driver.ERROR_NOVERIFY, card.changeKey(PASSWORD));
    }

    @Test
    public void argumentsAndCardChecks() throws Exception {
        Sim4442Driver card = driver();
        BytesBuffer buffer = new BytesBuffer();
        // Before any card is in the slot, powerUp reports NOCARD.
        assertEquals(Sim4442Driver.ERROR_NOCARD, card.powerUp(Sim4442Driver.VOL_3, buffer));
        service.cards().insert("USERCARD", PASSWORD);
        // A card that is inserted but not powered refuses verify.
        assertEquals(Sim4442Driver.ERROR_NOPOWER, card.verify(PASSWORD, new IntegerBuffer()));
        // Voltage code 7 is not accepted.
        assertEquals(Sim4442Driver.ERROR_ERRPARAM, card.powerUp(7, buffer));
        card.powerUp(Sim4442Driver.VOL_3, buffer);
        assertEquals("below the data area", Sim4442Driver.ERROR_ERRPARAM, card.read(0x60, 4, buffer));
        // 0xFC plus 8 bytes ends at 0x104.
        assertEquals("past its end", Sim4442Driver.ERROR_ERRPARAM, card.read(0xFC, 8, buffer));
        // The password must be 4 bytes; 3 are refused.
        assertEquals(Sim4442Driver.ERROR_ERRPARAM, card.verify(new byte[3], new IntegerBuffer()));
        byte[] small = new byte[4];
        // Offset 2 plus length 4 needs 6 bytes, more than the array's 4, so both read and write
        // refuse.
        assertEquals(Sim4442Driver.ERROR_ERRPARAM, card.read(0x80, small, 2, 4));
        assertEquals(Sim4442Driver.ERROR_ERRPARAM, card.write(0x80, small, 2, 4));
    }

    @Test
    public void factoryDriversSeeTheCardInTheirSlot() throws Exception {
        CardDriverFactory factory = CardDriverFactory.getInstance(PKG);
        InsertDriver at24 = factory.createInsertCardDriver("SAM1", "AT24C02");
        // exists follows the card in the named slot, whatever card type the driver was made for.
        assertFalse(at24.exists());
        service.cards().insert("SAM1", PASSWORD);
        assertTrue(at24.exists());
        assertFalse("another slot", factory.createInsertCardDriver("USERCARD", "CPU").exists());

        Sim4442Driver sim = (Sim4442Driver) factory.createInsertCardDriver("SAM1", "SIM4442");
        sim.powerUp(Sim4442Driver.VOL_5, new BytesBuffer());
        // Both drivers share slot SAM1, so halting one powers the card down for the other as well.
        at24.halt();
        assertEquals("halt powered it down", Sim4442Driver.ERROR_NOPOWER, sim.readErrorCount(new IntegerBuffer()));
        service.cards().remove("SAM1");
        assertFalse(at24.exists());
    }
}
