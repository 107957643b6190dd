/*
 * Checks CollectorRegistry's contract. collect runs the consumer on the given executor with the
 * flow's current and later values. A repeated collect for the same consumer adds no second
 * collector, and cancelCollect stops delivery until the consumer is collected again. Each value is
 * tagged with the name of the delivering thread, so "collector" proves the executor was used.
 */
package app.flow;

import static org.junit.Assert.*;

import androidx.core.util.Consumer;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Under the app's host: kotlinx.coroutines finds the Android classes and uses them.
@RunWith(RobolectricTestRunner.class)
public class CollectorRegistryTest {

    @Test
    public void collectsOnceAConsumerOnTheExecutorUntilCancelled() throws Exception {
        // The thread is named so the consumer can tell whether it runs on this executor.
        ExecutorService executor = Executors.newSingleThreadExecutor(r -> new Thread(r, "collector"));
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        Consumer<Integer> consumer = value ->
            received.add((Thread.currentThread().getName().startsWith("collector") ? "collector " : "elsewhere ") + value);
        MutableStateFlow<Integer> flow = StateFlowKt.MutableStateFlow(1);
        CollectorRegistry registry = new CollectorRegistry();

        registry.collect(executor, consumer, flow);
        assertEquals("collector 1", received.poll(5, TimeUnit.SECONDS));
        // A second collect of the same consumer is ignored: each value arrives once.
        registry.collect(executor, consumer, flow);
        flow.setValue(2);
        assertEquals("collector 2", received.poll(5, TimeUnit.SECONDS));
        // Waits briefly to prove that no duplicate of 2 arrives from a second collector.
        assertNull(received.poll(200, TimeUnit.MILLISECONDS));

        registry.cancelCollect(consumer);
        flow.setValue(3);
        // The value set while cancelled must not be delivered.
        assertNull(received.poll(200, TimeUnit.MILLISECONDS));
        // A fresh collect starts from the flow's current value, 3, which was set while the
        // consumer was cancelled.
        registry.collect(executor, consumer, flow);
        assertEquals("collector 3", received.poll(5, TimeUnit.SECONDS));
        executor.shutdownNow();
    }
}
