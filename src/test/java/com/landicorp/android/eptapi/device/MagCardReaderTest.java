/*
 * Swipes tracks through the service's magnetic stripe and checks what each listener form of
 * MagCardReader receives. It covers enabled tracks, raw bytes, auth data from track 2, ioctl
 * settings, and the rule that only one search runs at a time. Each search reports a single swipe,
 * so the tests call searchCard again before the next swipe.
 */
package com.landicorp.android.eptapi.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.landicorp.android.eptapi.ServiceTest;
import com.landicorp.android.eptapi.card.data.MagAuthKey;
import com.landicorp.android.eptapi.card.data.MagAuthMode;
import com.landicorp.android.eptapi.utils.BytesBuffer;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MagCardReaderTest extends ServiceTest {
    private static final String T1 = "B6225880112345678^ZHANG/SAN^2512101";
    private static final String T2 = "6225880112345678=25122011234567";
    private static final String T3 = "996225880112345678=1561560000000000000003000000114000025120=000000000000=000000000000=000000000";

    /** Keeps what a plain search reports. */
    static class Search extends MagCardReader.OnSearchListener {
        final List<String> results = new ArrayList<String>();

        @Override
        public void onCardStriped(boolean[] hasTrack, String[] track) {
            // Records the flags and tracks as one line, so a null track shows as "null" and an
            // empty one as nothing.
            results.add(hasTrack[0] + "," + hasTrack[1] + "," + hasTrack[2] + ":" + track[0] + "|" + track[1] + "|" + track[2]);
        }

        @Override
        public void onFail(int errorCode) {
            results.add("fail " + errorCode);
        }
    }

    @Test
    public void swipeReachesTheSearchWithTheEnabledTracks() throws Exception {
        MagCardReader reader = MagCardReader.getInstance(PKG);
        Search search = new Search();
        reader.searchCard(search);
        service.magStripe().swipe(T1, T2, null);
        idle();
        // The disabled track 1 arrives as an empty string even though it was swiped. Track 3,
        // enabled but not swiped, arrives as null.
        assertEquals("track 1 is off by default", "false,true,false:|" + T2 + "|null", search.results.get(0));

        reader.enableTrack(MagCardReader.TRK1);
        // Disabling track 3 hides it even when the swipe carries it.
        reader.disableTrack(MagCardReader.TRK3);
        reader.searchCard(search);
        service.magStripe().swipe(T1, T2, T3);
        idle();
        assertEquals("true,true,false:" + T1 + "|" + T2 + "|", search.results.get(1));
        reader.searchCard(search);
        // Builds the event by hand: the result code, then for each track a presence flag and its
        // text.
        Parcel invalid = Parcel.obtain();
        invalid.writeInt(MagCardReader.OnSearchListener.ERROR_INVALID);
        for (String track : new String[]{T1, T2, T3}) {
            invalid.writeInt(1);
            invalid.writeString(track);
        }
        // Sends the parcel straight to PKG as a service event, bypassing swipe.
        service.sendEvent(PKG, 0x101, invalid);
        idle();
        assertEquals("ERROR_INVALID with good tracks", "true,true,false:" + T1 + "|" + T2 + "|", search.results.get(2));
        // Restores the default tracks before the test ends.
        reader.enableTrack(MagCardReader.TRK3);
        reader.disableTrack(MagCardReader.TRK1);
    }

    @Test
    public void rawAndTrackListenersGetTheirForms() throws Exception {
        MagCardReader reader = MagCardReader.getInstance(PKG);
        final List<Object> seen = new ArrayList<Object>();
        reader.searchCard(new MagCardReader.OnSearchRawTrackListener() {
            @Override
            public void onCardStriped(int[] flags, byte[][] track) {
                // The flags as digits: 0 for the missing track 1, and 1 for tracks 2 and 3.
                seen.add(flags[0] + "" + flags[1] + flags[2]);
                seen.add(track[1]);
            }

            @Override
            public void onFail(int errorCode) {
            }
        });
        service.magStripe().swipe(null, T2, T3);
        idle();
        assertEquals("011", seen.get(0));
        // Raw tracks are the text's bytes, one per character, as in ISO-8859-1.
        assertArrayEquals(T2.getBytes("ISO-8859-1"), (byte[]) seen.get(1));

        reader.searchCard(new MagCardReader.OnSearchTrackListener() {
            @Override
            public void onCardStriped(int[] flags, String[] track) {
                // In this form an absent track 1 is an empty string, not null.
                seen.add(track[0] + "|" + track[2]);
            }

            @Override
            public void onFail(int errorCode, String[] track) {
            }
        });
        service.magStripe().swipe(null, T2, T3);
        idle();
        assertEquals("|" + T3, seen.get(2));
    }

    @Test
    public void authSearchGivesCardNumberAndExpiry() throws Exception {
        final List<Object> seen = new ArrayList<Object>();
        MagCardReader.getInstance(PKG).searchAuthCard(new MagAuthKey(3), new MagAuthMode(1), new MagCardReader.OnAuthSearchListener() {
            @Override
            public void onCardStriped(int[] trackState, String[] track, MagCardReader.Track2Data track2Data) {
                seen.add(track2Data);
                seen.add(trackState[0]);
            }

            @Override
            public void onFail(int errorCode) {
                seen.add(errorCode);
            }
        });
        service.magStripe().swipe(null, T2, null);
        idle();
        MagCardReader.Track2Data data = (MagCardReader.Track2Data) seen.get(0);
        // The card number is the digits before '=', and the expiry is the four digits after it.
        // The service code 201 that follows starts with 2.
        assertEquals("6225880112345678", data.getCardNo());
        assertEquals("2512", data.getExpiredDate());
        assertEquals("service code 2xx: a chip card", 1, data.getIcFlag());
        // Track 1 was not swiped, so its state is TRACK_STATE_NULL.
        assertEquals(MagCardReader.OnAuthSearchListener.TRACK_STATE_NULL, seen.get(1));
    }

    @Test
    public void ioctlKeepsWhatIsSet() throws Exception {
        MagCardReader reader = MagCardReader.getInstance(PKG);
        BytesBuffer out = new BytesBuffer();
        // ioctl and magIOControl share one setting: what the first stores, the second reads back.
        assertEquals(0, reader.ioctl(MagCardReader.CMD_SET_ENCRYPT_TRACK, new byte[]{MagCardReader.TRK2}, out));
        assertEquals(0, reader.magIOControl(MagCardReader.CMD_GET_ENCRYPT_TRACK, null, out));
        assertArrayEquals(new byte[]{MagCardReader.TRK2}, out.getData());
        // An unknown command is refused with its own code rather than 0.
        assertEquals(MagCardReader.ERROR_CMD_NOSUPPORT, reader.ioctl(0x12345678, null, out));
    }

    @Test
    public void oneSearchAtATimeAndStopOnlyWhilePending() throws Exception {
        MagCardReader reader = MagCardReader.getInstance(PKG);
        Search first = new Search();
        Search second = new Search();
        reader.searchCard(first);
        reader.searchCard(second);
        // The second search fails at once with code 1, before any looper run, and the first stays
        // pending.
        assertEquals("fail 1", second.results.get(0));

        reader.stopSearch();
        // stopSearch ends the pending search at the service.
        assertFalse(service.magStripe().isSearching(PKG));
        int requests = service.requests().size();
        reader.stopSearch();
        assertEquals("nothing pending: no stop sent", requests, service.requests().size());

        // After a stop a new search is accepted again; the final stop keeps it from outliving the
        // test.
        reader.searchCard(second);
        assertTrue(service.magStripe().isSearching(PKG));
        reader.stopSearch();
    }
}
