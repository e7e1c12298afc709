/*
 * Runs the game as an SDL activity that loads its native libraries, keeps a flag telling whether a
 * non-virtual mouse or alphabetic keyboard is attached, and offers a blocking text prompt. A
 * device listener is registered in onCreate and removed in onDestroy. Every device event rescans
 * all devices and rewrites the flag, which hasPhysicalKeyboardOrMouse reads. promptText hands
 * dialog building to the UI thread and parks its caller on a latch until the dialog is dismissed.
 */
package com.garleren.dirt2;

import android.app.AlertDialog;
import android.content.Context;
import android.hardware.input.InputManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.InputDevice;
import android.view.WindowManager;
import android.widget.EditText;

import java.util.concurrent.CountDownLatch;

import org.libsdl.app.SDLActivity;

public final class Dirt2Activity extends SDLActivity {
    private InputManager inputManager;
    /**
     * Each callback ignores deviceId and rescans everything, so the flag always reflects the full
     * current device set.
     */
    private final InputManager.InputDeviceListener inputListener = new InputManager.InputDeviceListener() {
        @Override
        public void onInputDeviceAdded(final int deviceId) {
            refreshPhysicalInput();
        }

        @Override
        public void onInputDeviceRemoved(final int deviceId) {
            refreshPhysicalInput();
        }

        @Override
        public void onInputDeviceChanged(final int deviceId) {
            refreshPhysicalInput();
        }
    };

    /**
     * Volatile so a reader on another thread sees the latest scan written on the main thread.
     */
    private volatile boolean physicalKeyboardOrMouse;

    // Looks for any non-virtual mouse or alphabetic keyboard.
    private void refreshPhysicalInput() {
        boolean found = false;
        for (final int deviceId : InputDevice.getDeviceIds()) {
            final InputDevice device = InputDevice.getDevice(deviceId);
            if (device == null || device.isVirtual()) {
                continue;
            }
            // Requires every bit of SOURCE_MOUSE, so a touchscreen, which shares only the pointer
            // class bit, does not count.
            final boolean mouse = (device.getSources() & InputDevice.SOURCE_MOUSE) == InputDevice.SOURCE_MOUSE;
            final boolean keyboard = device.getKeyboardType() == InputDevice.KEYBOARD_TYPE_ALPHABETIC;
            if (mouse || keyboard) {
                found = true;
                break;
            }
        }
        // Stays false when no devices exist or all are virtual.
        physicalKeyboardOrMouse = found;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inputManager = (InputManager) getSystemService(Context.INPUT_SERVICE);
        if (inputManager != null) {
            // Callbacks are posted to the main looper, so rescans run on the UI thread.
            inputManager.registerInputDeviceListener(inputListener, new Handler(Looper.getMainLooper()));
        }
        // The listener reports only changes, so one scan here covers devices already attached.
        refreshPhysicalInput();
    }

    @Override
    protected void onDestroy() {
        if (inputManager != null) {
            inputManager.unregisterInputDeviceListener(inputListener);
        }
        super.onDestroy();
    }

    public boolean hasPhysicalKeyboardOrMouse() {
        return physicalKeyboardOrMouse;
    }

    @Override
    protected String[] getLibraries() {
        // Listed in load order, with the shared C++ runtime first.
        return new String[] {
                "c++_shared",
                "SDL3",
                "dirt2",
        };
    }

    // Blocks the calling thread until the dialog is dismissed; returns null unless confirmed.
    public String promptText(final String title, final String message, final String initialText) {
        final CountDownLatch latch = new CountDownLatch(1);
        // An array lets the lambdas store the text, and the latch makes that write visible after
        // await returns.
        final String[] result = new String[1];
        runOnUiThread(() -> {
            // Releases the caller at once with null rather than leaving it blocked on an activity
            // that is going away.
            if (isFinishing() || isDestroyed()) {
                latch.countDown();
                return;
            }

            final EditText input = new EditText(this);
            input.setSingleLine(true);
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            input.setText(initialText);
            input.setSelectAllOnFocus(true);

            // Only OK stores text, so Cancel, back or an outside tap dismisses with null.
            final AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(title)
                    .setMessage(message)
                    .setView(input)
                    .setPositiveButton(android.R.string.ok, (d, which) -> result[0] = input.getText().toString())
                    .setNegativeButton(android.R.string.cancel, (d, which) -> {
                    })
                    .create();
            dialog.setOnDismissListener(d -> latch.countDown());
            // Shows the soft keyboard immediately.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            dialog.show();
            input.requestFocus();
        });

        try {
            latch.await();
        } catch (final InterruptedException e) {
            // Restores the interrupt flag and treats the interruption as a cancel.
            Thread.currentThread().interrupt();
            return null;
        }
        return result[0];
    }
}
