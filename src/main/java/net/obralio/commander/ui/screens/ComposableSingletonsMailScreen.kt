/*
 * Holds Mail screen content as file-level composable lambdas, so call sites can pass a ready-made
 * slot instead of building a new lambda on each recomposition. Entries without braces reuse the
 * named value itself, so that name must already be a composable lambda of the matching type.
 * Braced entries create one wrapper that calls it. Two entries take a RowScope receiver, which
 * fits slots whose content is laid out in a row.
 */
package net.obralio.commander.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * The hyphen in these names means Kotlin code can only refer to them quoted in backticks. Each is
 * a file-level val, set once and shared by every caller. Each points at one of the Mail screen's
 * icons or labels, in name order.
 */
internal val `lambda-1`: @Composable () -> Unit = ArchiveIcon

/**
 * Unlike lambda-1, which is the ArchiveIcon value itself, this is a separate lambda object that
 * calls ArchiveIcon when composed, so the two draw the same content but are different objects.
 */
internal val `lambda-2`: @Composable () -> Unit = { ArchiveIcon() }

internal val `lambda-3`: @Composable () -> Unit = ArchiveLabel

internal val `lambda-4`: @Composable () -> Unit = ArrowBackIcon

internal val `lambda-5`: @Composable () -> Unit = { ArrowBackIcon() }

internal val `lambda-6`: @Composable () -> Unit = { AttachIcon() }

internal val `lambda-7`: @Composable () -> Unit = BlockIcon

internal val `lambda-8`: @Composable () -> Unit = { BodyText() }

internal val `lambda-9`: @Composable () -> Unit = { CcText() }

internal val `lambda-10`: @Composable () -> Unit = ClearIcon

internal val `lambda-11`: @Composable () -> Unit = CloseIcon

internal val `lambda-12`: @Composable () -> Unit = { CloseIcon() }

internal val `lambda-13`: @Composable () -> Unit = ComposeIcon

internal val `lambda-14`: @Composable () -> Unit = DeleteIcon

internal val `lambda-15`: @Composable () -> Unit = { DeleteIcon() }

internal val `lambda-16`: @Composable () -> Unit = EmailAddressLabel

internal val `lambda-17`: @Composable () -> Unit = ExampleAddressLabel

internal val `lambda-18`: @Composable () -> Unit = ForwardIcon

internal val `lambda-19`: @Composable () -> Unit = ForwardLabel

internal val `lambda-20`: @Composable () -> Unit = ImageIcon

internal val `lambda-21`: @Composable () -> Unit = { MailBackIcon() }

internal val `lambda-22`: @Composable () -> Unit = { MailBackIcon2() }

/**
 * The RowScope receiver lets this fill slots that lay content out in a row, and that receiver is
 * in scope for the AddCcText call inside the braces.
 */
internal val `lambda-23`: @Composable RowScope.() -> Unit =
    { AddCcText() }

internal val `lambda-24`: @Composable () -> Unit = { MailComposeIcon() }

internal val `lambda-25`: @Composable () -> Unit = { MailFoldersIcon() }

internal val `lambda-26`: @Composable () -> Unit = { MailRefreshIcon() }

internal val `lambda-27`: @Composable () -> Unit = { MailSearchIcon() }

internal val `lambda-28`: @Composable () -> Unit = { MailSignInText() }

internal val `lambda-29`: @Composable () -> Unit = { MailText() }

internal val `lambda-30`: @Composable () -> Unit = { MarkReadIcon() }

internal val `lambda-31`: @Composable () -> Unit = MarkUnreadIcon

internal val `lambda-32`: @Composable () -> Unit = MarkUnreadLabel

internal val `lambda-33`: @Composable () -> Unit = MoreIcon

internal val `lambda-34`: @Composable () -> Unit = MoveToJunkLabel

internal val `lambda-35`: @Composable () -> Unit = { PasswordText() }

internal val `lambda-36`: @Composable () -> Unit = { RefreshIcon() }

internal val `lambda-37`: @Composable () -> Unit = { RemoveIcon() }

internal val `lambda-38`: @Composable () -> Unit = ReplyAllIcon

internal val `lambda-39`: @Composable () -> Unit = ReplyAllLabel

internal val `lambda-40`: @Composable () -> Unit = ReplyIcon

internal val `lambda-41`: @Composable () -> Unit = { SearchText() }

internal val `lambda-42`: @Composable () -> Unit = { SendIcon() }

internal val `lambda-43`: @Composable () -> Unit = ShowRemoteImagesLabel

internal val `lambda-44`: @Composable () -> Unit = { SignOutIcon() }

/**
 * Assigned without a wrapper, so LoadOlderMessagesLabel must itself have the RowScope receiver
 * type, since Kotlin does not turn a plain () -> Unit lambda into one with a receiver.
 */
internal val `lambda-45`: @Composable RowScope.() -> Unit =
    LoadOlderMessagesLabel

internal val `lambda-46`: @Composable () -> Unit = { StarIcon() }

internal val `lambda-47`: @Composable () -> Unit = { SubjectText() }

/**
 * Like the other braced entries, this lambda is created once when the file's values are
 * initialized, and its body calls ToText only when a caller composes it.
 */
internal val `lambda-48`: @Composable () -> Unit = { ToText() }
