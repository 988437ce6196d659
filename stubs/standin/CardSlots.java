/*
 * STAND-IN, not product code: the terminal's contact card slots, each of which may hold an
 * SLE4442 card that the device side inserts (with its password) and removes. Requests 771 and 772
 * serve every insert driver; 785-794 follow the rules of Sim4442Driver's Javadoc.
 */
package standin;

import android.os.Parcel;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class CardSlots implements Module {
    static final int NONE = 0;
    static final int FAILED = 1;
    static final int CHGDISABLE = 68;
    static final int ERRPARAM = 139;
    static final int NOPOWER = 227;
    static final int NOVERIFY = 231;
    static final int NOCARD = 251;

    /** The answer to reset of an SLE4442 card. */
    private static final byte[] ATR = {(byte) 0xA2, 0x13, 0x10, (byte) 0x91};
    private static final int PASSWORD = 0x60;
    private static final int ERROR_COUNTER = 0x64;
    private static final int LOCK = 0x65;
    private static final int DATA = 0x68;
    private static final int SIZE = 0x100;

    /** An SLE4442 card: 256 bytes, with its power and verification state. */
    public static class Card {
        final byte[] memory = new byte[SIZE];
        boolean powered;
        boolean verified;

        Card(byte[] password) {
            Arrays.fill(memory, (byte) 0xFF);
            System.arraycopy(password, 0, memory, PASSWORD, 4);
        }

        public byte[] memory() {
            return memory.clone();
        }

        boolean isLocked() {
            return memory[LOCK] == 0;
        }
    }

    private final Map<String, Card> slots = new HashMap<String, Card>();

    // ---- device side -----------------------------------------------------------------------

    /** Inserts a fresh card with a 4-byte password into the named slot. */
    public synchronized Card insert(String slot, byte[] password) {
        Card card = new Card(password);
        slots.put(slot, card);
        return card;
    }

    public synchronized void remove(String slot) {
        slots.remove(slot);
    }

    // ---- requests ----------------------------------------------------------------------------

    @Override
    public boolean owns(int code) {
        return code == 771 || code == 772 || (code >= 785 && code <= 794);
    }

    @Override
    public synchronized void request(String packageName, int code, Parcel data, Parcel reply) {
        Card card = slots.get(new String(data.createByteArray(), Charset.forName("GBK")));
        if (code == 771) {
            reply.writeInt(card != null ? 1 : 0);
            return;
        }
        if (card == null) {
            reply.writeInt(NOCARD);
            reply.writeInt(0);
            return;
        }
        switch (code) {
            case 772:
            case 786:
                card.powered = false;
                card.verified = false;
                reply.writeInt(NONE);
                break;
            case 785:
                powerUp(card, data.readInt(), reply);
                break;
            default:
                if (!card.powered) {
                    reply.writeInt(NOPOWER);
                    reply.writeInt(0);
                } else {
                    poweredRequest(card, code, data, reply);
                }
        }
    }

    private static void powerUp(Card card, int vol, Parcel reply) {
        if (vol != 0 && vol != 1) {
            reply.writeInt(ERRPARAM);
            return;
        }
        card.powered = true;
        card.verified = false;
        reply.writeInt(NONE);
        reply.writeByteArray(ATR);
    }

    private static void poweredRequest(Card card, int code, Parcel data, Parcel reply) {
        byte[] memory = card.memory;
        switch (code) {
            case 787: // verify
                verify(card, data.createByteArray(), reply);
                break;
            case 788: { // change key
                byte[] key = data.createByteArray();
                int ret = key == null || key.length != 4 ? ERRPARAM
                        : !card.verified ? NOVERIFY : card.isLocked() ? CHGDISABLE : NONE;
                if (ret == NONE) {
                    System.arraycopy(key, 0, memory, PASSWORD, 4);
                }
                reply.writeInt(ret);
                break;
            }
            case 789: // read error count
                reply.writeInt(card.verified ? NONE : NOVERIFY);
                reply.writeInt(memory[ERROR_COUNTER] & 0xFF);
                break;
            case 790: // lock
                if (card.verified) {
                    memory[LOCK] = 0;
                }
                reply.writeInt(card.verified ? NONE : FAILED);
                break;
            case 791: { // read
                int offset = data.readInt();
                int len = data.readInt();
                if (!inDataArea(offset, len)) {
                    reply.writeInt(ERRPARAM);
                } else if (!card.verified) {
                    reply.writeInt(NOVERIFY);
                } else {
                    reply.writeInt(NONE);
                    reply.writeByteArray(Arrays.copyOfRange(memory, offset, offset + len));
                }
                break;
            }
            case 792: { // write
                int offset = data.readInt();
                byte[] bytes = data.createByteArray();
                int ret = bytes == null || !inDataArea(offset, bytes.length) ? ERRPARAM
                        : !card.verified ? NOVERIFY : card.isLocked() ? FAILED : NONE;
                if (ret == NONE) {
                    System.arraycopy(bytes, 0, memory, offset, bytes.length);
                }
                reply.writeInt(ret);
                break;
            }
            case 793: { // read status of an 8-byte block: writable or not
                int offset = data.readInt();
                int ret = offset % 8 != 0 || !inDataArea(offset, 1) ? ERRPARAM : card.verified ? NONE : NOVERIFY;
                reply.writeInt(ret);
                reply.writeInt(ret == NONE && !card.isLocked() ? 1 : 0);
                break;
            }
            default: { // 794 check data
                int offset = data.readInt();
                int value = data.readInt();
                reply.writeInt(offset < 0 || offset >= SIZE ? ERRPARAM : !card.verified ? NOVERIFY
                        : offset >= DATA || (memory[offset] & 0xFF) == value ? NONE : FAILED);
            }
        }
    }

    /**
     * A right password resets the counter to 0xFF; each wrong one clears a bit (0xFE, 0xFC, then
     * 0x00, where the card stays locked).
     */
    private static void verify(Card card, byte[] password, Parcel reply) {
        byte[] memory = card.memory;
        int counter = memory[ERROR_COUNTER] & 0xFF;
        if (password == null || password.length != 4) {
            reply.writeInt(ERRPARAM);
        } else if (counter == 0) {
            reply.writeInt(FAILED);
        } else {
            boolean right = Arrays.equals(password, Arrays.copyOfRange(memory, PASSWORD, PASSWORD + 4));
            counter = right ? 0xFF : counter == 0xFC ? 0 : (counter << 1) & 0xFF;
            memory[ERROR_COUNTER] = (byte) counter;
            card.verified = right;
            reply.writeInt(NONE);
        }
        reply.writeInt(counter);
    }

    private static boolean inDataArea(int offset, int len) {
        return offset >= DATA && len >= 0 && offset + len <= SIZE;
    }
}
