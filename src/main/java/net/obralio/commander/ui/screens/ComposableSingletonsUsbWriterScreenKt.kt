/*
 * Holds a fixed set of composable lambdas as single, shared values that screen code can pass as
 * content without building a new lambda each time. Each field hands an integer key, a tracking
 * flag of false and a block object to composableLambdaInstance, then casts the result to the
 * function shape its callers invoke. Fields typed (Composer, Int) -> Unit take no receiver, while
 * those typed (RowScope, Composer, Int) -> Unit run inside a row, such as the body of a button.
 * All values are created when the object is first accessed and are never reassigned, so every
 * reader sees the same instance.
 */
package net.obralio.commander.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * The name is in backticks because it contains a dollar sign, so any reference to it from Kotlin
 * code must be quoted the same way.
 */
object `ComposableSingletons$UsbWriterScreenKt` {
    /**
     * Compose uses the first argument as the key that identifies this lambda's group in the
     * composition, so each field carries its own value and keys should not be copied between
     * entries.
     */
    internal val lambda_1: (Composer, Int) -> Unit =
        composableLambdaInstance(-9579370, false, ComposableSingletonsUsbWriterScreenKt1) as (Composer, Int) -> Unit
    internal val lambda_2: (Composer, Int) -> Unit =
        composableLambdaInstance(-613756827, false, ComposableSingletonsUsbWriterScreenKt12) as (Composer, Int) -> Unit
    internal val lambda_3: (Composer, Int) -> Unit =
        composableLambdaInstance(-167449216, false, ComposableSingletonsUsbWriterScreenKt23) as (Composer, Int) -> Unit
    internal val lambda_4: (Composer, Int) -> Unit =
        composableLambdaInstance(1799609577, false, ComposableSingletonsUsbWriterScreenKt26) as (Composer, Int) -> Unit
    internal val lambda_5: (Composer, Int) -> Unit =
        composableLambdaInstance(-413996539, false, ComposableSingletonsUsbWriterScreenKt27) as (Composer, Int) -> Unit
    internal val lambda_6: (Composer, Int) -> Unit =
        composableLambdaInstance(-71275986, false, ComposableSingletonsUsbWriterScreenKt28) as (Composer, Int) -> Unit
    /**
     * From here on, fields typed with a RowScope receiver are for row content; their block's
     * invoke takes the scope before the Composer and Int.
     */
    internal val lambda_7: (RowScope, Composer, Int) -> Unit =
        composableLambdaInstance(787961502, false, ComposableSingletonsUsbWriterScreenKt29) as (RowScope, Composer, Int) -> Unit
    internal val lambda_8: (Composer, Int) -> Unit =
        composableLambdaInstance(-1875006329, false, ComposableSingletonsUsbWriterScreenKt30) as (Composer, Int) -> Unit
    internal val lambda_9: (Composer, Int) -> Unit =
        composableLambdaInstance(1504271618, false, ComposableSingletonsUsbWriterScreenKt31) as (Composer, Int) -> Unit
    internal val lambda_10: (Composer, Int) -> Unit =
        composableLambdaInstance(1816816788, false, ComposableSingletonsUsbWriterScreenKt2) as (Composer, Int) -> Unit
    internal val lambda_11: (Composer, Int) -> Unit =
        composableLambdaInstance(1321556797, false, ComposableSingletonsUsbWriterScreenKt3) as (Composer, Int) -> Unit
    internal val lambda_12: (RowScope, Composer, Int) -> Unit =
        composableLambdaInstance(1006395043, false, ComposableSingletonsUsbWriterScreenKt4) as (RowScope, Composer, Int) -> Unit
    internal val lambda_13: (RowScope, Composer, Int) -> Unit =
        composableLambdaInstance(-428896814, false, ComposableSingletonsUsbWriterScreenKt5) as (RowScope, Composer, Int) -> Unit
    internal val lambda_14: (RowScope, Composer, Int) -> Unit =
        composableLambdaInstance(101705563, false, ComposableSingletonsUsbWriterScreenKt6) as (RowScope, Composer, Int) -> Unit
    /**
     * Wraps the install label object shown alongside, so a button that uses lambda_15 shows the
     * USB icon with the install text.
     */
    internal val lambda_15: (RowScope, Composer, Int) -> Unit =
        composableLambdaInstance(-1575418747, false, UsbWriterInstallButtonLabel) as (RowScope, Composer, Int) -> Unit
    /**
     * Same pattern as lambda_15 but with the copy label; changing that object's text changes every
     * button that takes lambda_16.
     */
    internal val lambda_16: (RowScope, Composer, Int) -> Unit =
        composableLambdaInstance(-194022866, false, UsbWriterCopyButtonLabel) as (RowScope, Composer, Int) -> Unit
    /**
     * Wraps the write label object; like lambda_15 and lambda_16, it draws an icon, a gap and text
     * into the row it is given.
     */
    internal val lambda_17: (RowScope, Composer, Int) -> Unit =
        composableLambdaInstance(1567749454, false, UsbWriterWriteButtonLabel) as (RowScope, Composer, Int) -> Unit
    internal val lambda_18: (RowScope, Composer, Int) -> Unit =
        composableLambdaInstance(1491840323, false, ComposableSingletonsUsbWriterScreenKt10) as (RowScope, Composer, Int) -> Unit
    internal val lambda_19: (Composer, Int) -> Unit =
        composableLambdaInstance(1974847944, false, ComposableSingletonsUsbWriterScreenKt11) as (Composer, Int) -> Unit
    internal val lambda_20: (RowScope, Composer, Int) -> Unit =
        composableLambdaInstance(-32695368, false, ComposableSingletonsUsbWriterScreenKt13) as (RowScope, Composer, Int) -> Unit
    internal val lambda_21: (RowScope, Composer, Int) -> Unit =
        composableLambdaInstance(-577567942, false, ComposableSingletonsUsbWriterScreenKt14) as (RowScope, Composer, Int) -> Unit
    internal val lambda_22: (Composer, Int) -> Unit =
        composableLambdaInstance(8724158, false, ComposableSingletonsUsbWriterScreenKt15) as (Composer, Int) -> Unit
    internal val lambda_23: (Composer, Int) -> Unit =
        composableLambdaInstance(-263712129, false, ComposableSingletonsUsbWriterScreenKt16) as (Composer, Int) -> Unit
    internal val lambda_24: (RowScope, Composer, Int) -> Unit =
        composableLambdaInstance(435919274, false, ComposableSingletonsUsbWriterScreenKt17) as (RowScope, Composer, Int) -> Unit
    internal val lambda_25: (RowScope, Composer, Int) -> Unit =
        composableLambdaInstance(-108953300, false, ComposableSingletonsUsbWriterScreenKt18) as (RowScope, Composer, Int) -> Unit
    internal val lambda_26: (Composer, Int) -> Unit =
        composableLambdaInstance(477338800, false, ComposableSingletonsUsbWriterScreenKt19) as (Composer, Int) -> Unit
    internal val lambda_27: (Composer, Int) -> Unit =
        composableLambdaInstance(204902513, false, ComposableSingletonsUsbWriterScreenKt20) as (Composer, Int) -> Unit
    internal val lambda_28: (RowScope, Composer, Int) -> Unit =
        composableLambdaInstance(-1042307637, false, ComposableSingletonsUsbWriterScreenKt21) as (RowScope, Composer, Int) -> Unit
    internal val lambda_29: (Composer, Int) -> Unit =
        composableLambdaInstance(-456015537, false, ComposableSingletonsUsbWriterScreenKt22) as (Composer, Int) -> Unit
    internal val lambda_30: (Composer, Int) -> Unit =
        composableLambdaInstance(-728451824, false, ComposableSingletonsUsbWriterScreenKt24) as (Composer, Int) -> Unit
    /**
     * Last entry; a new lambda added to the object needs its own key and a cast that matches the
     * arity of its block.
     */
    internal val lambda_31: (RowScope, Composer, Int) -> Unit =
        composableLambdaInstance(-260418154, false, ComposableSingletonsUsbWriterScreenKt25) as (RowScope, Composer, Int) -> Unit
}
