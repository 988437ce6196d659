/*
 * Tests the USB CDC, USB HID and base serial port wrappers against the test service. The CDC link
 * and the serial port hand back whatever was written to them. Each wrapper is opened, then written
 * and read through BytesBuffer and IntegerBuffer out-parameters, and each call reports an ERROR_
 * code. Calls made before open give ERROR_HANDLE. VBTSerialPort is constructed directly by name,
 * after the application has logged in through MasterController.
 */
package com.landicorp.android.eptapi.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.landicorp.android.eptapi.ServiceTest;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.utils.BytesBuffer;
import com.landicorp.android.eptapi.utils.IntegerBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UsbAndBaseSerialTest extends ServiceTest {
    private static final byte[] HELLO = {'h', 'e', 'l', 'l', 'o'};

    @Test
    public void cdcLinkGivesBackWhatIsWritten() {
        UsbCdcDevice cdc = UsbCdcDevice.getInstance(PKG);
        IntegerBuffer len = new IntegerBuffer();
        assertEquals("before open", UsbCdcDevice.ERROR_HANDLE, cdc.write(HELLO, len, 100));
        // open(0) must succeed before any write; the earlier write only got ERROR_HANDLE.
        assertEquals(UsbCdcDevice.ERROR_NONE, cdc.open(0));
        assertEquals(UsbCdcDevice.ERROR_NONE, cdc.write(HELLO, len, 100));
        assertEquals(5, len.getData());
        BytesBuffer read = new BytesBuffer();
        // Reading 3 of the 5 looped-back bytes leaves 2 waiting, so ifRxEmpty reports 0 until
        // clearRx drops them and it reports 1.
        assertEquals(UsbCdcDevice.ERROR_NONE, cdc.read(3, read, 100));
        assertArrayEquals(new byte[]{'h', 'e', 'l'}, read.getData());
        IntegerBuffer empty = new IntegerBuffer();
        // ifRxEmpty gives its answer through the IntegerBuffer, not the return value.
        cdc.ifRxEmpty(empty);
        assertEquals(0, empty.getData());
        assertEquals(UsbCdcDevice.ERROR_NONE, cdc.clearRx());
        cdc.ifRxEmpty(empty);
        assertEquals(1, empty.getData());
        assertEquals(UsbCdcDevice.ERROR_NONE, cdc.close());
    }

    @Test
    public void hidLinkReportsWrittenLengthAndKeepsMode() {
        UsbHidDevice hid = UsbHidDevice.getInstance(PKG);
        assertEquals(UsbHidDevice.ERROR_NONE, hid.open(0));
        IntegerBuffer len = new IntegerBuffer();
        assertEquals(UsbHidDevice.ERROR_NONE, hid.write(HELLO, len, 100));
        assertEquals(5, len.getData());
        assertEquals(UsbHidDevice.ERROR_NONE, hid.setMode(UsbHidDevice.ModeType.HID_SEND_MODE, UsbHidDevice.ModeValue.CHINESE_MODE_TO_UNICODE));
        // The service keeps one mode value per mode type, and the assertion reads it back by the
        // type's numeric code.
        assertEquals(Integer.valueOf(0x05), service.usb().hidMode(0x01));
        assertEquals(UsbHidDevice.ERROR_NONE, hid.close());
    }

    @Test
    public void usbDevicesByTypeHaveTheirOwnLinks() {
        UsbDevice cdc = UsbDevice.getInstance(PKG, UsbDevice.UsbType.CDC);
        UsbDevice bidir = UsbDevice.getInstance(PKG, UsbDevice.UsbType.HIDBIDIR);
        assertEquals(UsbDevice.ERROR_NONE, cdc.open(0));
        assertEquals("HIDBIDIR is not open", UsbDevice.ERROR_HANDLE, bidir.write(HELLO, new IntegerBuffer(), 0));
        assertEquals(UsbDevice.ERROR_NONE, bidir.open(0));
        assertEquals(UsbDevice.ERROR_NONE, cdc.write(HELLO, new IntegerBuffer(), 0));
        BytesBuffer read = new BytesBuffer();
        // Bytes written on the CDC link do not appear on HIDBIDIR: with timeout 0 its read gives
        // ERROR_TIMEOUT, while the CDC read still returns all 5.
        assertEquals(UsbDevice.ERROR_TIMEOUT, bidir.read(5, read, 0));
        assertEquals(UsbDevice.ERROR_NONE, cdc.read(5, read, 0));
        assertArrayEquals(HELLO, read.getData());
        cdc.close();
        bidir.close();
    }

    @Test
    public void baseSerialPortLoopsBackWhileOpen() throws Exception {
        // The test application logs in before the port is built or used.
        MasterController.getInstance().login(RuntimeEnvironment.getApplication());
        VBTSerialPort port = new VBTSerialPort("BASECOM0");
        assertEquals("write before open", VBTSerialPort.ERROR_HANDLE, port.write(HELLO, 0));
        assertEquals("close before open", VBTSerialPort.ERROR_HANDLE, port.close());
        // Before open the base reports BTBASE_DISCONNECT; a successful open turns it into
        // BTBASE_CONNECTED.
        assertEquals(VBTSerialPort.BTBASE_DISCONNECT, port.getBaseState());
        // 'X' is not a parity constant, so open is refused with BTBASE_ERROR_PARAM and the valid
        // open below still works.
        assertEquals(VBTSerialPort.BTBASE_ERROR_PARAM, port.open(VBTSerialPort.BPS_9600, 'X', VBTSerialPort.DBS_8));
        assertEquals(VBTSerialPort.ERROR_NONE, port.open(VBTSerialPort.BPS_9600, VBTSerialPort.PAR_NONE, VBTSerialPort.DBS_8));
        assertEquals(VBTSerialPort.BTBASE_CONNECTED, port.getBaseState());
        assertEquals(VBTSerialPort.ERROR_NONE, port.write(HELLO, 100));
        assertFalse(port.isBufferEmpty());
        BytesBuffer read = new BytesBuffer();
        assertEquals(VBTSerialPort.ERROR_NONE, port.read(5, read, 100));
        assertArrayEquals(HELLO, read.getData());
        port.write(new byte[]{'x', 'y', 'z'}, 100);
        assertEquals("0 asks for what is available", VBTSerialPort.ERROR_NONE, port.read(0, read, 100));
        assertArrayEquals(new byte[]{'x', 'y', 'z'}, read.getData());
        port.write(HELLO, 100);
        // clearBuffer drops the five unread bytes, which isBufferEmpty then confirms.
        assertEquals(VBTSerialPort.ERROR_NONE, port.clearBuffer());
        assertTrue(port.isBufferEmpty());
        assertEquals(VBTSerialPort.ERROR_NONE, port.close());
    }
}
