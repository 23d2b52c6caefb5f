/*
 * Drives CVController through a Guava EventBus without loading its view. A private helper reads
 * the controller's private fields. Through it the test puts one CV entry in the decoder list and
 * sets isRunningProperty to mark a read in progress, then posts a POM read reply. A default
 * EventBus delivers on the posting thread, so the assertions right after post see the handler's
 * effect: the value is stored, the status is Completed and the running flag is cleared.
 */
package org.openjfx.programmerfx.models;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.google.common.eventbus.EventBus;

import java.lang.reflect.Field;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.openjfx.programmerfx.controller.CVController;

/**
 * An event posted on the bus reaches the @Subscribe method of CVController, the CV view of a
 * LoDi-Rektor.
 */
class EventModelTest {

    @BeforeAll
    static void startToolkit() {
        try {
            // startup throws IllegalStateException when the toolkit is already running, for
            // example when another test class started it first.
            Platform.startup(() -> { });
        } catch (IllegalStateException e) {
            // already started
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object o, String name) throws Exception {
        // getDeclaredField finds only fields declared in the object's own class, not inherited
        // ones.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(o);
    }

    @Test
    void pomReadEventCompletesTheWaitingCv() throws Exception {
        CVController controller = new CVController();
        DecoderModel cv29 = new DecoderModel();
        cv29.setCv(29);
        this.<List<DecoderModel>>field(controller, "decoder").add(cv29);
        BooleanProperty running = field(controller, "isRunningProperty");
        running.set(true);
        EventBus bus = new EventBus();
        bus.register(controller);

        // 0xC5 POM read reply: loco 3, CV 28 (0-based), value 42
        bus.post(new EventModel((byte) 1, (byte) 1, "LoDiRektor", EventModel.Type.EVT, (byte) 0xC5,
                new byte[] {0x01, 0x03, 0x00, 0x02, 0x1C, 0x00, 0x2A}));

        assertEquals(42, cv29.getNewValue());
        assertEquals(DecoderModel.Status.Completed, cv29.getStatus());
        assertFalse(running.get());
    }
}
