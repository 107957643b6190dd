/*
 * Keeps one coroutine Job per Consumer. That job collects a Flow on the given Executor and passes
 * each emitted value to the consumer. collect starts a job only when the consumer has none yet,
 * and cancelCollect cancels that job and drops it from the map. One ReentrantLock guards the map
 * for both calls.
 */
package app.flow

import androidx.core.util.Consumer

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

import java.util.LinkedHashMap
import java.util.concurrent.Executor
import java.util.concurrent.locks.ReentrantLock

import kotlin.concurrent.withLock

class CollectorRegistry {

    private val lock = ReentrantLock()
    private val consumers = LinkedHashMap<Consumer<*>, Job>()

    fun <T> collect(executor: Executor, consumer: Consumer<T>, flow: Flow<T>) {
        lock.withLock {
            // A consumer that is already registered keeps its running job, and the new flow and
            // executor are ignored until cancelCollect removes it.
            if (consumers[consumer] == null) {
                val scope = CoroutineScope(executor.asCoroutineDispatcher())
                consumers[consumer] = scope.launch {
                    flow.collect(ConsumerCollector(consumer))
                }
            }
        }
    }

    fun cancelCollect(consumer: Consumer<*>) {
        lock.withLock {
            consumers[consumer]?.cancel()
            consumers.remove(consumer)
        }
    }

    /**
     * Adapts a Consumer to FlowCollector, so accept runs inside the coroutine dispatched on the
     * executor.
     */
    private class ConsumerCollector<T>(
        private val consumer: Consumer<T>
    ) : FlowCollector<T> {
        override suspend fun emit(value: T) {
            consumer.accept(value)
        }
    }
}
