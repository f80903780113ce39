/*
 * Unpairs a Bluetooth device by calling its removeBond method through reflection.
 */
package com.garlelix.busserialarm.uitls;

import android.bluetooth.BluetoothDevice;

import java.lang.reflect.Method;

public class BluetoothUtils {

    /**
     * 解除配对，removeBond 是隐藏方法，只能通过反射调用
     */
    public static boolean removePaired(BluetoothDevice device) {
        try {
            Method removeBond = device.getClass().getMethod("removeBond");
            // Any failure, including a missing method or a null result being unboxed, is caught
            // and reported as false.
            return (Boolean) removeBond.invoke(device);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
