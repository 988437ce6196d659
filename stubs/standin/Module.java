/*
 * STAND-IN, not product code: one device behind the stand-in device service.
 */
package standin;

import android.os.Parcel;

interface Module {
    /** Whether the request code belongs to this device. */
    boolean owns(int code);

    /** Reads the request's payload in the order the library writes it and answers in the order it reads. */
    void request(String packageName, int code, Parcel data, Parcel reply);
}
