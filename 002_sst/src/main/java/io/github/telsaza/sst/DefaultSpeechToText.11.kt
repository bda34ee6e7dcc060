/*
 * Maps a target object and a start index to an int by calling a call site named "typeSwitch" that
 * is linked on first use from bootstrapHandle(), callSiteType() and a fixed list of SpeechOutcome,
 * ModelSelection or SpeechModelResolution classes. Each switch method owns one cell of a shared
 * AtomicReferenceArray, so linking runs once per cell. Later calls reuse the stored CallSite or
 * rethrow the stored LinkageError. Anything the call site throws reaches the caller unchanged
 * through pass.
 */
package io.github.telsaza.sst

import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.WrongMethodTypeException
import java.util.concurrent.atomic.AtomicReferenceArray

class DefaultSpeechToText : SpeechToText {

    // Lazily linked "typeSwitch" call sites, each cached in its own cell.
    private companion object {
        /**
         * The first caller links cell 5 and stores the result. If two threads race, both may link,
         * but keep returns whichever result reached the cell first.
         */
        fun outcomeSwitch(target: Any?, index: Int): Int {
            val linked = CallSiteLinkage.cells.get(5) ?: try {
                CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "typeSwitch", callSiteType(), SpeechOutcome.Failure::class.java, SpeechOutcome.Success::class.java), null)
            } catch (error: LinkageError) {
                // Only LinkageError is cached, which includes the BootstrapMethodError that site
                // wraps other failures in, so a failed link is never retried. Other Error types
                // pass through uncached.
                CallSiteLinkage.keep(5, null, error)
            }
            // Calling get() inside the try means a cached linkage error is also rethrown as it is,
            // not wrapped.
            return try { (linked.get() as CallSite).target.invokeExact(target, index) as Int } catch (thrown: Throwable) { throw CallSiteLinkage.pass<RuntimeException>(thrown) }
        }

        /**
         * This repeats the same class list as outcomeSwitch but uses its own cell, 6, so it is
         * linked separately.
         */
        fun secondOutcomeSwitch(target: Any?, index: Int): Int {
            val linked = CallSiteLinkage.cells.get(6) ?: try {
                CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "typeSwitch", callSiteType(), SpeechOutcome.Failure::class.java, SpeechOutcome.Success::class.java), null)
            } catch (error: LinkageError) {
                CallSiteLinkage.keep(6, null, error)
            }
            return try { (linked.get() as CallSite).target.invokeExact(target, index) as Int } catch (thrown: Throwable) { throw CallSiteLinkage.pass<RuntimeException>(thrown) }
        }

        fun thirdOutcomeSwitch(target: Any?, index: Int): Int {
            val linked = CallSiteLinkage.cells.get(7) ?: try {
                CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "typeSwitch", callSiteType(), SpeechOutcome.Failure::class.java, SpeechOutcome.Success::class.java), null)
            } catch (error: LinkageError) {
                CallSiteLinkage.keep(7, null, error)
            }
            return try { (linked.get() as CallSite).target.invokeExact(target, index) as Int } catch (thrown: Throwable) { throw CallSiteLinkage.pass<RuntimeException>(thrown) }
        }

        fun fourthOutcomeSwitch(target: Any?, index: Int): Int {
            val linked = CallSiteLinkage.cells.get(8) ?: try {
                CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "typeSwitch", callSiteType(), SpeechOutcome.Failure::class.java, SpeechOutcome.Success::class.java), null)
            } catch (error: LinkageError) {
                CallSiteLinkage.keep(8, null, error)
            }
            return try { (linked.get() as CallSite).target.invokeExact(target, index) as Int } catch (thrown: Throwable) { throw CallSiteLinkage.pass<RuntimeException>(thrown) }
        }

        fun fifthOutcomeSwitch(target: Any?, index: Int): Int {
            val linked = CallSiteLinkage.cells.get(9) ?: try {
                CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "typeSwitch", callSiteType(), SpeechOutcome.Failure::class.java, SpeechOutcome.Success::class.java), null)
            } catch (error: LinkageError) {
                CallSiteLinkage.keep(9, null, error)
            }
            return try { (linked.get() as CallSite).target.invokeExact(target, index) as Int } catch (thrown: Throwable) { throw CallSiteLinkage.pass<RuntimeException>(thrown) }
        }

        /**
         * Cell 10 is linked with the three ModelSelection classes in the order ForLanguage, Exact,
         * Automatic, and the int that is returned depends on that order.
         */
        fun modelSelectionSwitch(target: Any?, index: Int): Int {
            val linked = CallSiteLinkage.cells.get(10) ?: try {
                CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "typeSwitch", callSiteType(), ModelSelection.ForLanguage::class.java, ModelSelection.Exact::class.java, ModelSelection.Automatic::class.java), null)
            } catch (error: LinkageError) {
                CallSiteLinkage.keep(10, null, error)
            }
            return try { (linked.get() as CallSite).target.invokeExact(target, index) as Int } catch (thrown: Throwable) { throw CallSiteLinkage.pass<RuntimeException>(thrown) }
        }

        /**
         * Cell 11 lists the SpeechModelResolution classes in the order Resolved, Fallback,
         * Unavailable.
         */
        fun modelResolutionSwitch(target: Any?, index: Int): Int {
            val linked = CallSiteLinkage.cells.get(11) ?: try {
                CallSiteLinkage.keep(11, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "typeSwitch", callSiteType(), SpeechModelResolution.Resolved::class.java, SpeechModelResolution.Fallback::class.java, SpeechModelResolution.Unavailable::class.java), null)
            } catch (error: LinkageError) {
                CallSiteLinkage.keep(11, null, error)
            }
            return try { (linked.get() as CallSite).target.invokeExact(target, index) as Int } catch (thrown: Throwable) { throw CallSiteLinkage.pass<RuntimeException>(thrown) }
        }

    }

    /**
     * Holds either a linked value or the LinkageError that stopped linking, never consulted again
     * once stored.
     */
    private class CallSiteLinkage(
        val value: Any?,
        val error: LinkageError?,
    ) {

        /**
         * A stored error is thrown on every read, so one failed link fails each later call the
         * same way.
         */
        fun get(): Any? {
            error?.let { throw it }
            return value
        }

        companion object {
            /**
             * Twelve cells indexed by call site; the shown switches use cells 5 to 11.
             */
            val cells = AtomicReferenceArray<CallSiteLinkage>(12)
            fun keep(cell: Int, value: Any?, error: LinkageError?): CallSiteLinkage {
                // compareAndSet from null makes the first stored linkage permanent, and reading
                // the cell back returns that winner even when this call lost the race.
                cells.compareAndSet(cell, null, CallSiteLinkage(value, error))
                return cells.get(cell)
            }

            /**
             * bootstrapArguments[2] must be the expected MethodType, because the new call site's
             * target type is compared against it.
             */
            fun site(bootstrap: MethodHandle, vararg bootstrapArguments: Any?): Any =
                try {
                    val created = bootstrap.invokeWithArguments(*bootstrapArguments)
                    // A non-CallSite result or a type mismatch throws here, and the catch below
                    // turns it into a BootstrapMethodError.
                    if (created !is CallSite) throw ClassCastException()
                    if (created.target.type() != bootstrapArguments[2]) throw WrongMethodTypeException()
                    created
                } catch (error: Error) {
                    throw error
                } catch (error: Throwable) {
                    throw BootstrapMethodError(error)
                }

            fun constant(bootstrap: MethodHandle, vararg bootstrapArguments: Any?): Any? {
                try {
                    // The bootstrap needs at least two parameters and a Lookup first, or the call
                    // fails before it is invoked.
                    if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup::class.java) throw BootstrapMethodError()
                    // Passing the result through identity of the class in bootstrapArguments[2]
                    // converts it to that type, so a value of the wrong type fails with
                    // ClassCastException, which is wrapped as BootstrapMethodError.
                    return MethodHandles.identity(bootstrapArguments[2] as Class<*>).invoke(bootstrap.invokeWithArguments(*bootstrapArguments))
                } catch (error: Error) {
                    throw error
                } catch (error: Throwable) {
                    throw BootstrapMethodError(error)
                }
            }

            /**
             * An existing LinkageError cause is returned as it is. Otherwise a
             * NoSuchMethodException with no cause becomes a NoSuchMethodError with the same
             * message, and its cause is set to the original exception.
             */
            fun failure(error: ReflectiveOperationException): LinkageError =
                (error.cause as? LinkageError) ?: (when (error) {
            is IllegalAccessException -> IllegalAccessError(error.message)
            is NoSuchMethodException -> NoSuchMethodError(error.message)
            is NoSuchFieldException -> NoSuchFieldError(error.message)
                    else -> IncompatibleClassChangeError(error.message)
                }.also { it.initCause(error.cause ?: error) })

            // Rethrows the throwable as it is, without wrapping it.
            fun <T : Throwable> pass(error: Throwable): RuntimeException = throw (error as T)
        }
    }

}
