/*
 * Tests SerialPort, UartDevice, Scanner and BRScanner against SerialLines, where each attached
 * line is the far end of a named port that the test reads and writes. engine plays a scan engine
 * for one command: it waits for a 13-byte frame and answers it. frame builds the framed layout
 * those answers use. Tests that wait on listener callbacks use ServiceTest.await.
 */
package com.landicorp.android.eptapi.device;

import static com.landicorp.android.eptapi.ServiceTest.PKG;
import static com.landicorp.android.eptapi.ServiceTest.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.landicorp.android.eptapi.utils.BytesBuffer;
import com.landicorp.android.eptapi.utils.BytesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import standin.SerialLines;

@RunWith(RobolectricTestRunner.class)
public class SerialDevicesTest {
    private static final byte[] HELLO = {'h', 'e', 'l', 'l', 'o'};
    private static final byte STX = 0x02;
    private static final byte ETX = 0x03;
    private static final byte ACK = 0x05;
    private static final byte NAK = 0x15;

    @Test
    public void serialPortEveryMethod() throws Exception {
        SerialLines.Line line = SerialLines.attach("ttyS1");
        SerialPort port = new SerialPort("ttyS1");
        assertEquals(SerialPort.ERROR_NONE, port.open());
        assertEquals(SerialPort.ERROR_NONE, port.init(SerialPort.BPS_115200, SerialPort.PAR_NOPAR, SerialPort.DBS_8));
        // write returns the count sent; with offset 1 and length 3 it sends "ell".
        assertEquals(5, port.write(HELLO, 100));
        assertEquals(3, port.write(HELLO, 1, 3, 100));
        assertEquals(2, port.writeMs(new byte[]{'!', '?'}, 100));
        // The far end receives the three writes back to back as ten bytes.
        assertEquals("helloell!?", new String(line.receive(10, 1000), "ISO-8859-1"));

        byte[] buffer = new byte[8];
        // With nothing sent, read waits out its 20 ms and returns 0.
        assertEquals("nothing came", 0, port.read(buffer, 20));
        line.send(HELLO);
        assertFalse(port.isBufferEmpty(false));
        assertEquals(5, port.read(buffer, 100));
        assertArrayEquals(HELLO, Arrays.copyOf(buffer, 5));
        line.send(new byte[]{'x', 'y', 'z'});
        // Offset 4 and length 2 take only "xy" into indices 4 and 5; "z" stays in the input buffer
        // until it is cleared.
        assertEquals(2, port.read(buffer, 4, 2, 100));
        assertArrayEquals(new byte[]{'h', 'e', 'l', 'l', 'x', 'y', 0, 0}, buffer);
        assertEquals(SerialPort.ERROR_NONE, port.clearInputBuffer());
        assertTrue(port.isBufferEmpty(false));
        line.send(HELLO);
        BytesBuffer gathered = new BytesBuffer();
        // readMs returns the count and puts exactly the bytes it read into the BytesBuffer.
        assertEquals(5, port.readMs(20, gathered, 100));
        assertArrayEquals(HELLO, gathered.getData());

        assertEquals(SerialPort.ERROR_NONE, port.close());
        assertEquals("closed", -1, port.read(buffer, 10));
    }

    @Test
    public void serialPortRefusals() {
        assertEquals("nothing attached", SerialPort.ERROR_DEVICE_DISABLE, new SerialPort("ttyNone").open());
        SerialLines.attach("ttyS2");
        SerialPort port = new SerialPort("ttyS2");
        port.open();
        // Baud code 11 is not accepted.
        assertEquals(SerialPort.ERROR_ERRPARAM, port.init(11, SerialPort.PAR_EVEN, SerialPort.DBS_7));
        byte[] data = new byte[8];
        // Offset 6 plus length 3 runs past the end of the 8-byte array, and a zero length is
        // refused even at a valid offset.
        assertEquals(SerialPort.ERROR_ERRPARAM, port.read(data, 6, 3, 10));
        assertEquals(SerialPort.ERROR_ERRPARAM, port.read(data, 8, 0, 10));
        // A negative timeout and an empty array are both refused for writing.
        assertEquals(SerialPort.ERROR_ERRPARAM, port.write(data, 0, 4, -1));
        assertEquals(SerialPort.ERROR_ERRPARAM, port.write(new byte[0], 0, 0, 10));
        port.close();
    }

    @Test
    public void uartDeviceOverEveryChannel() throws Exception {
        // Indexed by channel ordinal: the same port name reaches a differently prefixed line for
        // each channel.
        String[] lines = {"ttyU", "BT/ttyU", "WIFI/ttyU"};
        for (Channel channel : Channel.values()) {
            SerialLines.Line line = SerialLines.attach(lines[channel.ordinal()]);
            UartDevice uart = UartDevice.getInstance(PKG, "ttyU");
            uart.init(channel);
            assertEquals(channel.name(), UartDevice.ERROR_NONE,
                    uart.open(UartDevice.BaudRate.BPS_9600, UartDevice.Parity.NONE, UartDevice.DataBit.DBS_8));
            assertEquals(5, uart.write(HELLO, 100));
            assertArrayEquals(HELLO, line.receive(5, 1000));
            line.send(HELLO);
            byte[] buffer = new byte[8];
            assertEquals(5, uart.read(buffer, 500));
            // The read took all five bytes, which leaves the receive buffer empty.
            assertTrue(uart.isRxEmpty());
            line.send(HELLO);
            assertFalse(uart.isRxEmpty());
            assertTrue(uart.clearRxBuffer());
            // After clearRxBuffer the read finds nothing and returns 0 once 20 ms have passed.
            assertEquals(0, uart.read(buffer, 2, 3, 20));
            assertEquals(UartDevice.ERROR_NONE, uart.close());
        }
    }

    /** Keeps what a scan reports. */
    static class Scans extends Scanner.OnScanListener {
        final List<String> results = new ArrayList<String>();

        @Override
        public void onScanSuccess(String barcode) {
            results.add(barcode);
        }

        @Override
        public void onScanFail(int error) {
            results.add("fail " + error);
        }
    }

    @Test
    public void scannerDecodesWhatTheFarEndTypes() throws Exception {
        final Scans scans = new Scans();
        Scanner scanner = new Scanner(PKG, "ttyScan");
        scanner.setOnScanListener(scans);
        scanner.scan();
        // The failure has already reached the listener when scan returns, as its first result.
        assertEquals("not open", "fail " + Scanner.ERROR_FAIL, scans.results.get(0));
        assertEquals(Scanner.ERROR_DEVICE_NOT_EXIST, scanner.open());

        SerialLines.Line line = SerialLines.attach("ttyScan");
        assertEquals(Scanner.ERROR_NONE, scanner.open());
        scanner.setDecoder(Scanner.Decoder.GBK);
        scanner.scan();
        // Waiting until the scanner blocks in a read makes each send arrive as its own read, so
        // the pieces really are split across reads.
        assertTrue(line.awaitReader(2000));
        // CR ends this code; the LF sent next by itself must not start a second, empty one.
        line.send("条码-123\r".getBytes(Charset.forName("GBK")));
        assertTrue(line.awaitReader(2000));
        line.send("\n".getBytes("ISO-8859-1"));
        assertTrue(line.awaitReader(2000));
        byte[] split = "码69012".getBytes(Charset.forName("GBK"));
        // Only the first byte of the two-byte GBK character goes out here, so the decoder must
        // hold it until the second byte arrives.
        line.send(Arrays.copyOf(split, 1));
        assertTrue(line.awaitReader(2000));
        line.send(Arrays.copyOfRange(split, 1, split.length));
        assertTrue(line.awaitReader(2000));
        line.send("34\n".getBytes("ISO-8859-1"));
        // Three results: the earlier failure and two codes.
        assertTrue(await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return scans.results.size() == 3;
            }
        }));
        assertEquals("条码-123", scans.results.get(1));
        assertEquals("a lone LF is no barcode; a split character stays whole", "码6901234", scans.results.get(2));
        scanner.close();
        // Closing the scanner closes its port at the far end.
        assertFalse(line.isOpen());
    }

    private static byte[] frame(byte[] data) {
        // Six framing bytes: STX, two length bytes low first, then after the data two checksum
        // bytes low first, and ETX.
        byte[] frame = new byte[data.length + 6];
        frame[0] = STX;
        frame[1] = (byte) data.length;
        frame[2] = (byte) (data.length >> 8);
        System.arraycopy(data, 0, frame, 3, data.length);
        short sum = 0;
        // The checksum adds signed bytes in a short, so bytes of 0x80 and above subtract and the
        // total wraps at 16 bits; the data {1, 2} frames as 02 02 00 01 02 03 00 03.
        for (byte b : data) {
            sum += b;
        }
        frame[data.length + 3] = (byte) sum;
        frame[data.length + 4] = (byte) (sum >> 8);
        frame[data.length + 5] = ETX;
        return frame;
    }

    /** The engine's answer to the next command frame: ACK and the command echoed, or NAK, or a bad echo. */
    private static Thread engine(final SerialLines.Line line, final String answer) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Takes the command's data from between its 3-byte head and 3-byte tail and
                    // frames it again as the echo.
                    byte[] command = line.receive(13, 3000);
                    byte[] echo = frame(Arrays.copyOfRange(command, 3, command.length - 3));
                    if (answer.equals("NAK")) {
                        line.send(new byte[]{NAK});
                        return;
                    }
                    if (answer.equals("BADSUM")) {
                        // echo.length - 2 is the checksum's high byte, so the echo no longer
                        // checks.
                        echo[echo.length - 2]++;
                    }
                    line.send(new byte[]{ACK});
                    line.send(echo);
                    // Waits for the scanner's one-byte answer to the echo before the thread ends,
                    // so join means the handshake is over.
                    line.receive(1, 3000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        });
        thread.start();
        return thread;
    }

    @Test
    public void brScannerStartsReportsDecodedCodeAndStops() throws Exception {
        SerialLines.Line line = SerialLines.attach("ttyBR");
        BRScanner scanner = BRScanner.getInstance(PKG, "ttyBR");
        final List<String> codes = new ArrayList<String>();
        Thread engine = engine(line, "ACK");
        assertTrue(scanner.startScan(new BRScanner.OnScanListener() {
            @Override
            public void onScanSuccess(byte[] code) {
                codes.add(new String(code));
            }

            @Override
            public void onScanFail(int error) {
                codes.add("fail " + error);
            }
        }));
        // join ensures the start handshake has finished before the decode frame is sent.
        engine.join();

        // An engine's frame for "BR-20931-ZX": its checksum FA6F, low byte first, makes every byte before it sum to 0.
        byte[] decode = BytesUtil.hexString2Bytes("FFF4000BF4000000" + "42522D32303933312D5A58" + "6FFA03");
        line.send(decode);
        assertTrue(await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !codes.isEmpty();
            }
        }));
        assertEquals("BR-20931-ZX", codes.get(0));
        // After a good decode the scanner sends these six bytes back.
        assertArrayEquals("decode data answered", new byte[]{0x04, (byte) 0xD0, 0x04, 0x00, (byte) 0xFF, 0x28}, line.receive(6, 1000));
        // Index 17 lies in the code part, bytes 8 to 18, so the bytes no longer sum to 0.
        decode[17] = 'Q';
        line.send(decode);
        assertTrue(await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return codes.size() > 1;
            }
        }));
        assertEquals("a corrupted frame fails", "fail " + BRScanner.OnScanListener.ERROR_FAIL, codes.get(1));
        // Takes the scanner's answer to the bad frame off the line, so the next engine reads only
        // the stop command.
        line.receive(6, 1000);

        engine = engine(line, "ACK");
        // stopScan goes through the same ACK and echo handshake, and afterwards the port is
        // closed.
        assertTrue(scanner.stopScan());
        engine.join();
        assertFalse(line.isOpen());
    }

    @Test
    public void brScannerStartFailsOnNakOrBadChecksum() throws Exception {
        SerialLines.Line line = SerialLines.attach("ttyBR2");
        BRScanner scanner = BRScanner.getInstance(PKG, "ttyBR2");
        Thread engine = engine(line, "NAK");
        // A NAK fails the start, and so does an echo with a wrong checksum; after both, the port
        // is closed.
        assertFalse(scanner.startScan(null));
        engine.join();
        engine = engine(line, "BADSUM");
        assertFalse(scanner.startScan(null));
        engine.join();
        assertFalse(line.isOpen());
    }
}
