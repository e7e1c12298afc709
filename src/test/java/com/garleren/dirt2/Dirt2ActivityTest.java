/*
 * Runs Dirt2Activity under Robolectric to check that launch loads its native libraries in order,
 * that it tracks attached physical keyboards and mice, and that its text prompt answers a worker
 * thread. Devices go into the shadow input manager and are then announced by tell. Calls that must
 * come from another thread go through fromWorker, which keeps stepping the main looper so a dialog
 * the activity posts can appear and be answered.
 */
package com.garleren.dirt2;

import static android.os.Looper.getMainLooper;
import static android.view.InputDevice.*;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.hardware.input.InputManager;
import android.hardware.input.InputManagerGlobal;
import android.widget.EditText;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInputManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class Dirt2ActivityTest {
    /**
     * Built but not yet created, so devices attached before a test calls setup are already present
     * at launch.
     */
    private final ActivityController<Dirt2Activity> controller = Robolectric.buildActivity(Dirt2Activity.class);
    private final Dirt2Activity activity = controller.get();
    private final ShadowInputManager inputs = shadowOf(activity.getSystemService(InputManager.class));

    // Calls from another thread, as the native game does, while the main looper runs its posts.
    private static <T> T fromWorker(final Callable<T> call, final Consumer<AlertDialog> answer) throws Exception {
        final FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        // Polls up to 500 rounds of 10 ms, about five seconds, running pending main-thread posts
        // each round so a dialog posted for the worker can show.
        for (int i = 0; i < 500 && !task.isDone(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
            final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // Runs every round the dialog stays showing, so the answer must close it or it runs
            // again; a null answer works only when no dialog ever shows.
            if (dialog != null && dialog.isShowing()) {
                answer.accept(dialog);
            }
        }
        // With a zero timeout, a worker still running by now fails with TimeoutException instead
        // of blocking, and an exception thrown by the worker comes out wrapped in
        // ExecutionException.
        return task.get(0, SECONDS);
    }

    private boolean physical() throws Exception {
        return fromWorker(activity::hasPhysicalKeyboardOrMouse, null);
    }

    private String prompt(final String initialText, final Consumer<AlertDialog> answer) throws Exception {
        // Uses controller.get(), not the field, so after recreate the prompt goes to the current
        // instance.
        return fromWorker(() -> controller.get().promptText("Name", "Driver", initialText), answer);
    }

    private void attach(final int id, final int sources, final int keyboardType) {
        inputs.addInputDevice(new Builder()
                .setId(id).setSources(sources).setKeyboardType(keyboardType).build());
    }

    // The system's messages: 1 added, 2 removed, 3 changed.
    private static void tell(final int what, final int id) {
        // Reaches InputManagerGlobal's private dispatch by reflection so registered listeners hear
        // of the device; idling then delivers what they post.
        ReflectionHelpers.callInstanceMethod(InputManagerGlobal.getInstance(),
                "sendMessageToInputDeviceListenersLocked",
                ClassParameter.from(int.class, what), ClassParameter.from(int.class, id));
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void launchLoadsLibrariesScansDevicesThenCloses() throws Exception {
        // Attached before setup, so only the scan at launch can find this mouse.
        attach(4, SOURCE_MOUSE, KEYBOARD_TYPE_NONE);
        controller.setup();
        // The stub SDLActivity logs each name from getLibraries under tag SDL, so this checks the
        // activity's list and its order.
        assertEquals(List.of("c++_shared", "SDL3", "dirt2"),
                ShadowLog.getLogsForTag("SDL").stream().map(log -> log.msg).toList());
        assertEquals("com.garleren.dirt2", activity.getPackageName());
        assertTrue(physical());
        controller.pause().stop().destroy();
    }

    @Test
    public void followsDevicesButVirtualOnesAndGamepadKeysUntilDestroyed() throws Exception {
        controller.setup();
        // Never announced, and with id -1 this alphabetic keyboard is expected not to count.
        attach(-1, SOURCE_KEYBOARD, KEYBOARD_TYPE_ALPHABETIC);
        // A gamepad with only non-alphabetic keys must not count either.
        attach(3, SOURCE_GAMEPAD, KEYBOARD_TYPE_NON_ALPHABETIC);
        tell(1, 3);
        assertFalse(physical());
        attach(7, SOURCE_KEYBOARD, KEYBOARD_TYPE_ALPHABETIC);
        tell(1, 7);
        assertTrue(physical());
        inputs.removeInputDevice(7);
        tell(2, 7);
        assertFalse(physical());
        attach(8, SOURCE_MOUSE, KEYBOARD_TYPE_NONE);
        // A change message alone, with no add, is enough to pick up the mouse.
        tell(3, 8);
        assertTrue(physical());
        // After destroy the activity stops listening, so the removal below goes unheard and the
        // mouse still counts.
        controller.pause().stop().destroy();
        inputs.removeInputDevice(8);
        tell(2, 8);
        assertTrue(physical());
    }

    @Test
    public void promptReturnsTypedText() throws Exception {
        controller.setup();
        assertEquals("Ken", prompt("Colin", dialog -> {
            assertEquals("Name", shadowOf(dialog).getTitle());
            assertEquals("Driver", shadowOf(dialog).getMessage());
            final EditText field = (EditText) shadowOf(dialog).getView();
            assertEquals("Colin", field.getText().toString());
            // The whole five-letter initial text starts selected, so typing replaces it.
            assertEquals(5, field.getSelectionEnd() - field.getSelectionStart());
            field.setText("Ken");
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }));
    }

    @Test
    public void promptGivesNullOnCancelOrBack() throws Exception {
        controller.setup();
        assertNull(prompt("", dialog -> dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()));
        assertNull(prompt("", AlertDialog::onBackPressed));
    }

    @Test
    public void promptGivesNullAtOnceWhenInterruptedFinishingOrDestroyed() throws Exception {
        controller.setup();
        assertTrue(fromWorker(() -> {
            // With the interrupt flag set before the call, the prompt must give null and leave the
            // flag set.
            Thread.currentThread().interrupt();
            return activity.promptText("Name", "Driver", "") == null
                    && Thread.currentThread().isInterrupted();
        }, AlertDialog::dismiss));
        // A rotation destroys the first instance without finishing it.
        controller.recreate();
        // The field still holds the destroyed first instance, and fail() makes any dialog it shows
        // fail the test.
        assertNull(fromWorker(() -> activity.promptText("Name", "Driver", ""), dialog -> fail()));
        controller.get().finish();
        // prompt reaches the new instance, now finishing, which must also answer null without
        // showing a dialog.
        assertNull(prompt("", dialog -> fail()));
    }
}
