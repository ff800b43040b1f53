package net.obralio.commander.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * The hyphen in these names means Kotlin code can only refer to them quoted in backticks. Each is
 * a file-level val, set once and shared by every caller.
 */
internal val `lambda-1`: @Composable () -> Unit = ComposableSingletonsMailScreen1

/**
 * The lambda numbers and the suffixes of the assigned values follow different orders: lambda-2
 * takes suffix 12, while suffix 2 goes to lambda-10. Match them by name, not by position.
 */
internal val `lambda-2`: @Composable () -> Unit = ComposableSingletonsMailScreen12

internal val `lambda-3`: @Composable () -> Unit = ComposableSingletonsMailScreen23

internal val `lambda-4`: @Composable () -> Unit = ComposableSingletonsMailScreen34

/**
 * Suffixes 44 to 48 go to lambda-5 through lambda-9. Suffix 34 sits with lambda-4, and suffix 35
 * resumes at lambda-40.
 */
internal val `lambda-5`: @Composable () -> Unit = ComposableSingletonsMailScreen44

internal val `lambda-6`: @Composable () -> Unit = ComposableSingletonsMailScreen45

internal val `lambda-7`: @Composable () -> Unit = ComposableSingletonsMailScreen46

internal val `lambda-8`: @Composable () -> Unit = ComposableSingletonsMailScreen47

internal val `lambda-9`: @Composable () -> Unit = ComposableSingletonsMailScreen48

internal val `lambda-10`: @Composable () -> Unit = ComposableSingletonsMailScreen2

internal val `lambda-11`: @Composable () -> Unit = ComposableSingletonsMailScreen3

internal val `lambda-12`: @Composable () -> Unit = ComposableSingletonsMailScreen4

internal val `lambda-13`: @Composable () -> Unit = ComposableSingletonsMailScreen5

internal val `lambda-14`: @Composable () -> Unit = ComposableSingletonsMailScreen6

internal val `lambda-15`: @Composable () -> Unit = ComposableSingletonsMailScreen7

internal val `lambda-16`: @Composable () -> Unit = ComposableSingletonsMailScreen8

internal val `lambda-17`: @Composable () -> Unit = ComposableSingletonsMailScreen9

internal val `lambda-18`: @Composable () -> Unit = ComposableSingletonsMailScreen10

internal val `lambda-19`: @Composable () -> Unit = ComposableSingletonsMailScreen11

internal val `lambda-20`: @Composable () -> Unit = ComposableSingletonsMailScreen13

internal val `lambda-21`: @Composable () -> Unit = ComposableSingletonsMailScreen14

internal val `lambda-22`: @Composable () -> Unit = ComposableSingletonsMailScreen15

/**
 * This one has a RowScope receiver, so it can only run where a RowScope is in scope. A plain () ->
 * Unit value cannot take its place, nor it theirs.
 */
internal val `lambda-23`: @Composable RowScope.() -> Unit =
    ComposableSingletonsMailScreen16

internal val `lambda-24`: @Composable () -> Unit = ComposableSingletonsMailScreen17

internal val `lambda-25`: @Composable () -> Unit = ComposableSingletonsMailScreen18

internal val `lambda-26`: @Composable () -> Unit = ComposableSingletonsMailScreen19

internal val `lambda-27`: @Composable () -> Unit = ComposableSingletonsMailScreen20

internal val `lambda-28`: @Composable () -> Unit = ComposableSingletonsMailScreen21

internal val `lambda-29`: @Composable () -> Unit = ComposableSingletonsMailScreen22

internal val `lambda-30`: @Composable () -> Unit = ComposableSingletonsMailScreen24

internal val `lambda-31`: @Composable () -> Unit = ComposableSingletonsMailScreen25

internal val `lambda-32`: @Composable () -> Unit = ComposableSingletonsMailScreen26

internal val `lambda-33`: @Composable () -> Unit = ComposableSingletonsMailScreen27

internal val `lambda-34`: @Composable () -> Unit = ComposableSingletonsMailScreen28

internal val `lambda-35`: @Composable () -> Unit = ComposableSingletonsMailScreen29

internal val `lambda-36`: @Composable () -> Unit = ComposableSingletonsMailScreen30

internal val `lambda-37`: @Composable () -> Unit = ComposableSingletonsMailScreen31

internal val `lambda-38`: @Composable () -> Unit = ComposableSingletonsMailScreen32

internal val `lambda-39`: @Composable () -> Unit = ComposableSingletonsMailScreen33

internal val `lambda-40`: @Composable () -> Unit = ComposableSingletonsMailScreen35

internal val `lambda-41`: @Composable () -> Unit = ComposableSingletonsMailScreen36

internal val `lambda-42`: @Composable () -> Unit = ComposableSingletonsMailScreen37

internal val `lambda-43`: @Composable () -> Unit = ComposableSingletonsMailScreen38

internal val `lambda-44`: @Composable () -> Unit = ComposableSingletonsMailScreen39

/**
 * Like lambda-23, this needs a RowScope receiver, so swapping it with one of the plain values will
 * not compile.
 */
internal val `lambda-45`: @Composable RowScope.() -> Unit =
    ComposableSingletonsMailScreen40

internal val `lambda-46`: @Composable () -> Unit = ComposableSingletonsMailScreen41

internal val `lambda-47`: @Composable () -> Unit = ComposableSingletonsMailScreen42

internal val `lambda-48`: @Composable () -> Unit = ComposableSingletonsMailScreen43
