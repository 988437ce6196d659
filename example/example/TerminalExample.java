package example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.landicorp.android.eptapi.card.Sim4442Driver;
import com.landicorp.android.eptapi.device.MagCardReader;
import com.landicorp.android.eptapi.device.Scanner;
import com.landicorp.android.eptapi.device.factory.CardDriverFactory;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.utils.BytesBuffer;
import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.eptapi.utils.IntegerBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicInteger;

import standin.DeviceService;
import standin.SerialLines;

/**
 * What an app on the terminal does with the library: log in, work an SLE4442 card, read a
 * magnetic card and a barcode, log out. The terminal's side is played by the stand-ins in stubs/:
 * the device service with a card in its slot, a customer swiping, a scanner on a serial line.
 */
@RunWith(RobolectricTestRunner.class)
public class TerminalExample {
    private static final byte[] PASSWORD = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
    private final AtomicInteger callbacks = new AtomicInteger();

    @Test
    public void run() throws Exception {
        DeviceService service = DeviceService.start();
        service.cards().insert("USERCARD", PASSWORD);
        SerialLines.Line scannerLine = SerialLines.attach("ttyS3");

        Context context = RuntimeEnvironment.getApplication();
        MasterController controller = MasterController.getInstance();
        print("login as " + context.getPackageName() + ": " + controller.login(context));

        Sim4442Driver card = (Sim4442Driver) CardDriverFactory.getInstance().createInsertCardDriver("USERCARD", "SIM4442");
        BytesBuffer atr = new BytesBuffer();
        print("SLE4442 power up: " + card.powerUp(Sim4442Driver.VOL_5, atr) + ", ATR " + BytesUtil.bytes2HexString(atr.getData()));
        IntegerBuffer errorCounter = new IntegerBuffer();
        print("SLE4442 verify: " + card.verify(PASSWORD, errorCounter) + ", error counter " + Integer.toHexString(errorCounter.getData()));
        print("SLE4442 write at 0x80: " + card.write(0x80, BytesUtil.toBytes("HELLO CARD")));
        BytesBuffer data = new BytesBuffer();
        print("SLE4442 read at 0x80: " + card.read(0x80, 10, data) + ", \"" + BytesUtil.fromBytes(data.getData()) + "\"");
        print("SLE4442 power down: " + card.powerDown());

        MagCardReader.getInstance().searchCard(new MagCardReader.OnSearchListener() {
            @Override
            public void onCardStriped(boolean[] hasTrack, String[] track) {
                print("magnetic card: track 2 " + track[1] + ", track 3 " + track[2]);
                callbacks.incrementAndGet();
            }

            @Override
            public void onFail(int errorCode) {
                print("magnetic card failed: " + errorCode);
                callbacks.incrementAndGet();
            }
        });
        service.magStripe().swipe(null, "6225880112345678=25122011234567", "996225880112345678=15615600000000");
        awaitCallbacks(1);

        Scanner scanner = new Scanner("ttyS3");
        scanner.setOnScanListener(new Scanner.OnScanListener() {
            @Override
            public void onScanSuccess(String barcode) {
                print("barcode: " + barcode);
                callbacks.incrementAndGet();
            }

            @Override
            public void onScanFail(int error) {
                print("barcode failed: " + error);
                callbacks.incrementAndGet();
            }
        });
        print("scanner open: " + scanner.open());
        scanner.scan();
        scannerLine.awaitReader(2000);
        scannerLine.send(BytesUtil.toBytes("6901234567892\r\n"));
        awaitCallbacks(2);
        scanner.close();

        print("logout: " + controller.logout());
    }

    /** Runs the main looper, where the listeners are called, until enough callbacks came. */
    private void awaitCallbacks(int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 3000;
        while (callbacks.get() < count && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static void print(String line) {
        System.out.println(line);
    }
}
