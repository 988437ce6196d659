/*
 * Checks CardDriverFactory's caching without a running service: one factory per package, one
 * driver per device and driver name, and null for names it does not know.
 */
package com.landicorp.android.eptapi.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.landicorp.android.eptapi.card.InsertDriver;
import com.landicorp.android.eptapi.card.MifareDriver;
import com.landicorp.android.eptapi.card.Sim4442Driver;
import com.landicorp.android.eptapi.device.factory.CardDriverFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CardDriverFactoryTest {

    @Test
    public void driversAreKeptPerDeviceAndName() {
        CardDriverFactory factory = CardDriverFactory.getInstance("com.example.pos");
        assertSame(factory, CardDriverFactory.getInstance("com.example.pos"));

        InsertDriver sim = factory.createInsertCardDriver("USERCARD", "SIM4442");
        assertTrue(sim instanceof Sim4442Driver);
        assertSame(sim, factory.createInsertCardDriver("USERCARD", "SIM4442"));

        InsertDriver at24 = factory.createInsertCardDriver("SAM1", "AT24C16");
        assertSame(at24, factory.createInsertCardDriver("SAM1", "AT24C16"));
        // The same card type in another slot is a different driver.
        assertNotSame(at24, factory.createInsertCardDriver("USERCARD", "AT24C16"));
        assertEquals("SAM1", at24.getDeviceName());
        // The driver name is the card type with an INSERT_ prefix, and the device name is the
        // slot.
        assertEquals("INSERT_AT24C16", at24.getDriverName());

        // RF drivers are cached the same way, and S70 yields a MifareDriver.
        assertTrue(factory.createRFCardDriver("RF1", "S70") instanceof MifareDriver);
        assertSame(factory.createRFCardDriver("RF1", "S70"), factory.createRFCardDriver("RF1", "S70"));
    }

    @Test
    public void unknownNamesGiveNullEveryTime() {
        CardDriverFactory factory = CardDriverFactory.getInstance("com.example.pos");
        assertNull(factory.createInsertCardDriver("USERCARD", "SIM9999"));
        // The second call gives null too, so asking again never turns an unknown name into a
        // driver.
        assertNull(factory.createInsertCardDriver("USERCARD", "SIM9999"));
        assertNull(factory.createRFCardDriver("RF1", "FELICA"));
    }
}
