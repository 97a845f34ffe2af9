package app.download

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Callable
import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * Each instance owns one worker thread, so its tasks run one at a time in submission order.
 * Results come back through the main looper.
 */
class CallbackExecutor {
    private val executor: Executor = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())

    // A generic method that can be used for different types of callbacks
    fun <R> execute(callable: Callable<R>, onComplete: (R) -> Unit) {
        executor.execute { runInBackground(callable, this@CallbackExecutor, onComplete) }
    }

    // The background thread will run here
    private fun <R> runInBackground(callable: Callable<R>, callbackExecutor: CallbackExecutor, onComplete: (R) -> Unit) {
        // If call() throws, nothing is posted and onComplete is never called.
        val result = callable.call()
        // Send the result back to the main thread using the provided callback
        callbackExecutor.mainHandler.post { postResult(onComplete,result) }
    }
    private fun <R> postResult(onComplete: (R) -> Unit, result: R) {
        onComplete(result)
    }
}
