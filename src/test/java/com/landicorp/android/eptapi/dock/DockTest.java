/*
 * Tests the docking-base API. BTDocker and WifiDocker hand out DockPort serial ports and
 * DockEthernet network handles by name. Serial traffic runs over a SerialLines line attached under
 * "BT/" plus the port name, and the test works its far end; opening the port pairs the base and
 * closing it unpairs it. Ethernet calls answer through listeners that append to the shared results
 * list, and awaitResults waits for a running total, so each test indexes that list in callback
 * order.
 */
package com.landicorp.android.eptapi.dock;

import static com.landicorp.android.eptapi.ServiceTest.PKG;
import static com.landicorp.android.eptapi.ServiceTest.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.landicorp.android.eptapi.utils.BytesBuffer;
import com.landicorp.android.eptapi.utils.IntegerBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import standin.SerialLines;

@RunWith(RobolectricTestRunner.class)
public class DockTest {
    private static final byte[] HELLO = {'h', 'e', 'l', 'l', 'o'};

    @Test
    public void basePortsAndStatus() throws Exception {
        BTDocker bt = BTDocker.getInstance(PKG);
        IntegerBuffer status = new IntegerBuffer();
        DockPort port = bt.getDockPort(Docker.BASECOM0);
        // With no line attached under this port's name, open reports ERROR_DEVICE_DISABLE.
        assertEquals("nothing attached", DockPort.ERROR_DEVICE_DISABLE, port.open(DockPort.BPS_9600, DockPort.PAR_NONE, DockPort.DBS_8));
        // The "BT/" prefix ties this line to the BTDocker's BASECOM0 port.
        SerialLines.Line line = SerialLines.attach("BT/" + Docker.BASECOM0);
        // Attaching a line alone leaves the base unpaired; status turns paired only once the port
        // opens.
        assertEquals(Docker.ERROR_NONE, bt.getDockStatus(status));
        assertEquals(Docker.STATUS_UNPAIRED, status.getData());

        assertEquals(DockPort.ERROR_NONE, port.open(DockPort.BPS_9600, DockPort.PAR_NONE, DockPort.DBS_8));
        bt.getDockStatus(status);
        assertEquals(Docker.STATUS_PAIRED, status.getData());
        // Pairing is per docker: the WifiDocker still reports unpaired.
        WifiDocker.getInstance(PKG).getDockStatus(status);
        assertEquals("the other base", Docker.STATUS_UNPAIRED, status.getData());
        assertEquals(DockPort.ERROR_NONE, port.updateConfig(DockPort.BPS_115200, DockPort.PAR_EVEN, DockPort.DBS_7));
        // 'X' as parity makes updateConfig return ERROR_PARAM.
        assertEquals(DockPort.ERROR_PARAM, port.updateConfig(DockPort.BPS_115200, 'X', DockPort.DBS_7));
        assertEquals(DockPort.ERROR_NONE, port.write(HELLO, 100));
        // What the port writes arrives on the line; receive waits for 5 bytes, up to 1000.
        assertArrayEquals(HELLO, line.receive(5, 1000));
        line.send(HELLO);
        assertFalse(port.isBufferEmpty());
        BytesBuffer read = new BytesBuffer();
        // Reading 3 of the 5 sent bytes leaves 2, which clearBuffer then removes.
        assertEquals(DockPort.ERROR_NONE, port.read(3, read, 100));
        assertArrayEquals(new byte[]{'h', 'e', 'l'}, read.getData());
        assertEquals(DockPort.ERROR_NONE, port.clearBuffer());
        assertTrue(port.isBufferEmpty());
        assertEquals(DockPort.ERROR_NONE, port.close());
        bt.getDockStatus(status);
        assertEquals(Docker.STATUS_UNPAIRED, status.getData());
        // After close, write gives ERROR_FAIL, and the status has gone back to unpaired.
        assertEquals("closed", DockPort.ERROR_FAIL, port.write(HELLO, 100));
    }

    /** Keeps every callback's result. */
    private final List<Object> results = new ArrayList<Object>();

    /**
     * Counts are cumulative within a test: awaitResults(n) returns once n callbacks in total have
     * landed, so the n-th result is results.get(n - 1).
     */
    private void awaitResults(final int count) throws Exception {
        assertTrue(await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return results.size() >= count;
            }
        }));
    }

    /**
     * Success adds the config map and failure adds the Integer code, so the type of a result shows
     * which path ran.
     */
    private DockEthernet.GetEthernetConfigListener configListener() {
        return new DockEthernet.GetEthernetConfigListener() {
            @Override
            public void onSuccess(Map<String, String> objMap) {
                results.add(objMap);
            }

            @Override
            public void onError(int error) {
                results.add(error);
            }
        };
    }

    /**
     * Success adds the marker "applied" and failure adds the error code.
     */
    private DockEthernet.ApplyEthernetConfigListener applyListener() {
        return new DockEthernet.ApplyEthernetConfigListener() {
            @Override
            public void onSuccess() {
                results.add("applied");
            }

            @Override
            public void onError(int error) {
                results.add(error);
            }
        };
    }

    @Test
    public void baseEthernetInfoAndConfigRoundTrip() throws Exception {
        DockEthernet eth = WifiDocker.getInstance(PKG).getDockEthernet(Docker.ETH);
        // The Ethernet handle comes from the WifiDocker and must be opened before setting or
        // reading info.
        assertEquals(DockEthernet.ERROR_NONE, eth.open());
        EthernetInfo info = new EthernetInfo();
        info.setMode(1);
        info.setIp("192.0.2.20");
        info.setNetmask("255.255.255.0");
        info.setGateway("192.0.2.1");
        info.setDns1("192.0.2.53");
        // The set completes asynchronously; its "set" or error code becomes results.get(0).
        eth.setEthernetInfo(info, new DockEthernet.SetEthernetInfoListener() {
            @Override
            public void onSuccess() {
                results.add("set");
            }

            @Override
            public void onError(int error) {
                results.add(error);
            }
        });
        awaitResults(1);
        eth.getEthernetInfo(new DockEthernet.GetEthernetInfoListener() {
            @Override
            public void onSuccess(EthernetInfo ethernetInfo) {
                results.add(ethernetInfo);
            }

            @Override
            public void onError(int error) {
                results.add(error);
            }
        });
        awaitResults(2);
        // Index 1 is the second callback: the info read back after the set.
        EthernetInfo back = (EthernetInfo) results.get(1);
        assertEquals(1, back.getMode());
        assertEquals("192.0.2.20", back.getIp());
        assertEquals("255.255.255.0", back.getNetmask());
        assertEquals("192.0.2.53", back.getDns1());
        // The second DNS was never set and comes back as an empty string.
        assertEquals("", back.getDns2());

        // setConfig only stages the value: the query before applyConfig still returns the IP given
        // to setEthernetInfo.
        assertEquals(DockEthernet.ERROR_NONE, eth.setConfig(DockEthernet.CONFIG_WAN0_IP, "192.0.2.30"));
        // create then join names two keys, and the reply map holds exactly those two.
        DockEthernet.Query query = DockEthernet.Query.create(DockEthernet.CONFIG_WAN0_IP).join(DockEthernet.CONFIG_WAN0_MODE);
        eth.getConfig(query, configListener());
        awaitResults(3);
        assertEquals("staged until applied", "192.0.2.20", ((Map<?, ?>) results.get(2)).get(DockEthernet.CONFIG_WAN0_IP));
        eth.applyConfig(applyListener());
        awaitResults(4);
        eth.getConfig(query, configListener());
        awaitResults(5);
        Map<String, String> expected = new HashMap<String, String>();
        expected.put(DockEthernet.CONFIG_WAN0_IP, "192.0.2.30");
        expected.put(DockEthernet.CONFIG_WAN0_MODE, "1");
        // After applyConfig the staged IP is live, and the mode set to 1 earlier reads back as the
        // string "1".
        assertEquals(expected, results.get(4));
        assertEquals(DockEthernet.ERROR_NONE, eth.close());
    }

    @Test
    public void ethernetCallsBeforeOpenAndTruncatedConfig() throws Exception {
        // ETH2 names no device on the base, so open fails and the calls after it return
        // ERROR_FAIL.
        DockEthernet eth = WifiDocker.getInstance(PKG).getDockEthernet("ETH2");
        assertEquals(DockEthernet.ERROR_DEVICE_DISABLE, eth.open());
        assertEquals(DockEthernet.ERROR_FAIL, eth.setConfig(DockEthernet.CONFIG_WAN0_IP, "192.0.2.30"));
        assertEquals(DockEthernet.ERROR_FAIL, eth.applyConfig(applyListener()));
        // On an unopened handle onError runs during the call itself, so results.get(0) can be
        // checked with no wait.
        eth.getEthernetInfo(new DockEthernet.GetEthernetInfoListener() {
            @Override
            public void onSuccess(EthernetInfo ethernetInfo) {
            }

            @Override
            public void onError(int error) {
                results.add(error);
            }
        });
        assertEquals("at once", DockEthernet.ERROR_FAIL, results.get(0));

        // two items announced, the second cut inside its value
        byte[] data = {0, 0, 0, 2, 0, 2, 'K', '1', 0, 1, 'v', 0, 2, 'K', '2', 0, 5, 'v', 'a'};
        // Calling onEvent directly feeds raw bytes to the listener's parser: the count 2 comes
        // first, then each key and value follows its own length. K2's value announces 5 bytes but
        // only 2 follow, so only K1 reaches onSuccess.
        configListener().onEvent(DockEthernet.ERROR_NONE, data);
        // The count is 2 because the earlier error already fills results.get(0).
        awaitResults(2);
        Map<String, String> expected = new HashMap<String, String>();
        expected.put("K1", "v");
        assertEquals(expected, results.get(1));
    }
}
