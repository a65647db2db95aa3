package app.ui3

import android.content.Context
import app.theme.AppColors
import app.theme.AppDimens
import app.theme.AppShapes

// Mode 0 draws an expandable question row, mode 1 draws the support sheet content.
class ReferralCardContent : h5.f_2 {
    val mode: Int
    val answerOrContext: Any?
    val prefixOrOnSent: Any?
    val state: R.Y_2
    /**
     * The three Any? fields change type with mode: the mode-0 constructor stores Strings, the
     * mode-1 constructor stores a Context, an h5.a_2 and an R.Y_2, and c() casts them back to
     * match.
     */
    val questionOrAttachLogs: Any?

    constructor(context: Context, onSent: h5.a_2, message: R.Y_2, attachLogs: R.Y_2) {
        mode = 1
        answerOrContext = context
        prefixOrOnSent = onSent
        state = message
        questionOrAttachLogs = attachLogs
    }

    /**
     * In mode 0, expanded must hold a Boolean. It is read on every composition to pick the sign
     * and to show or hide the answer.
     */
    constructor(answer: String, prefix: String, question: String, expanded: R.Y_2) {
        mode = 0
        answerOrContext = answer
        prefixOrOnSent = prefix
        questionOrAttachLogs = question
        state = expanded
    }

    /**
     * The composer arrives in o1 and the change flags in o2.
     */
    override fun c(o: Any?, o1: Any?, o2: Any?): Any? {
        val modifier = d0.l_2.a
        when (mode) {
            0 -> {
                val expanded = state
                val composer = o1 as R.q_2
                val changed = (o2 as Number).toInt()
                // The body is skipped only when the flags mark no change and the composer allows
                // skipping. Otherwise the whole row is emitted again.
                if ((changed and 0x11) == 16 && composer.B()) {
                    composer.P()
                } else {
                    val centerVertically = d0.b_2.k
                    val prefix = prefixOrOnSent as String?
                    val question = questionOrAttachLogs as String?
                    val rowPolicy = C.N_2.a(C.j.a, centerVertically, composer, 48)
                    val rowHash = composer.P
                    val rowLocals = composer.m()
                    val rowModifier = d0.a_2.c(composer, modifier)
                    val constructor = C0.i_2.b
                    // A new row node is created while inserting and reused otherwise. This
                    // composer.Z() must stay paired with the composer.q(true) that closes the
                    // node.
                    composer.Z()
                    if (composer.O) {
                        composer.l(constructor)
                    } else {
                        composer.i0()
                    }
                    R.e_2.P(composer, C0.i_2.e, rowPolicy)
                    R.e_2.P(composer, C0.i_2.d, rowLocals)
                    val setHash = C0.i_2.f
                    // The composite hash is written only on insert or when the stored hash
                    // differs, so an unchanged row skips that update.
                    if (composer.O || composer.K() != rowHash) {
                        w.a_2.g(rowHash, composer, rowHash, setHash)
                    }
                    R.e_2.P(composer, C0.i_2.c, rowModifier)
                    val typography = O.v1_2.a
                    O.p1_2.b(prefix, null, 0L, 0L, null, 0L, null, 0L, 0, false, 0, 0,
                        (composer.k(typography) as O.u1_2).f, composer, 0, 0, 65534)
                    C.c_2.a(composer, androidx.compose.foundation.layout.c_2.m(modifier, 12f))
                    val questionStyle = (composer.k(typography) as O.u1_2).h
                    val textPrimary = AppColors.textPrimary
                    O.p1_2.b(question, C.Q_2.a(), textPrimary, 0L, null, 0L, null, 0L, 0, false, 0, 0,
                        questionStyle, composer, 0, 0, 65528)
                    // Em dash while expanded, plus while collapsed.
                    val sign = if (expanded.value as Boolean) "\u2014" else "+"
                    val signStyle = (composer.k(typography) as O.u1_2).f
                    O.p1_2.b(sign, null, AppColors.accent, 0L, null, 0L, null, 0L, 0, false, 0, 0,
                        signStyle, composer, 0, 0, 65530)
                    // Closes the row. The spacer and answer below are emitted after it, so they
                    // are not part of the row.
                    composer.q(true)
                    if (expanded.value as Boolean) {
                        C.c_2.a(composer, androidx.compose.foundation.layout.c_2.d(modifier, 10f))
                        val answerStyle = (composer.k(typography) as O.u1_2).k
                        val textSecondary = AppColors.textSecondary
                        // Only the mode-0 constructor puts a String here.
                        O.p1_2.b(answerOrContext as String?, null, textSecondary, 0L, null, 0L, null, 0L, 0, false,
                            0, 0, answerStyle, composer, 0, 0, 65530)
                    }
                }
                return Unit
            }
            else -> {
                val composer = o1 as R.q_2
                val changed = (o2 as Number).toInt()
                if ((changed and 0x11) == 16 && composer.B()) {
                    composer.P()
                } else {
                    val sheetModifier = androidx.compose.foundation.layout.b_2.j(
                        androidx.compose.foundation.layout.b_2.i(modifier, AppDimens.screenPadding, 0.0f, 2),
                        0.0f, 0.0f, 0.0f, 30f, 7
                    )
                    // These casts hold only for objects built with the mode-1 constructor.
                    val context = answerOrContext as Context
                    val onSent = prefixOrOnSent as h5.a_2
                    val attachLogs = questionOrAttachLogs as R.Y_2
                    val verticalArrangement = C.j.c
                    val start = d0.b_2.l
                    val columnPolicy = C.r_2.a(verticalArrangement, start, composer, 0)
                    val columnHash = composer.P
                    val columnLocals = composer.m()
                    val columnModifier = d0.a_2.c(composer, sheetModifier)
                    val constructor = C0.i_2.b
                    // Opens the sheet column. The last composer.q(true) in this branch closes it,
                    // after the row and the button.
                    composer.Z()
                    if (composer.O) {
                        composer.l(constructor)
                    } else {
                        composer.i0()
                    }
                    val setMeasurePolicy = C0.i_2.e
                    R.e_2.P(composer, setMeasurePolicy, columnPolicy)
                    val setLocals = C0.i_2.d
                    R.e_2.P(composer, setLocals, columnLocals)
                    val setHash = C0.i_2.f
                    if (composer.O || composer.K() != columnHash) {
                        w.a_2.g(columnHash, composer, columnHash, setHash)
                    }
                    val setModifier = C0.i_2.c
                    R.e_2.P(composer, setModifier, columnModifier)
                    val typography = O.v1_2.a
                    val titleStyle = (composer.k(typography) as O.u1_2).f
                    val textPrimary = AppColors.textPrimary
                    O.p1_2.b("Написать в поддержку",
                        null, textPrimary, 0L, null, 0L, null, 0L, 0, false, 0, 0, titleStyle, composer, 6, 0, 65530)
                    C.c_2.a(composer, androidx.compose.foundation.layout.c_2.d(modifier, 12f))
                    val message = state.value as String?
                    val fieldModifier = androidx.compose.foundation.layout.c_2.d(
                        androidx.compose.foundation.layout.c_2.c(modifier, 1.0f), 140f
                    )
                    val accent = AppColors.accent
                    val surface = AppColors.surface
                    val fieldColors = O.B0_2.c(textPrimary, textPrimary, AppColors.highlight, accent, surface, composer)
                    // Remembered group: the message callback is created on first composition,
                    // stored in the slot table and then reused. This gives the text field the same
                    // callback instance across recompositions.
                    composer.V(1837542383)
                    var onMessageChange = composer.K()
                    val empty = R.m_2.a
                    if (onMessageChange === empty) {
                        onMessageChange = StateUpdater(state, 4)
                        composer.f0(onMessageChange)
                    }
                    composer.q(false)
                    O.H0_2.a(message, onMessageChange as h5.c_2, fieldModifier, false, null,
                        SupportSheetContent.messageLabel, null, null, null, false, 0, 0, null, fieldColors, composer,
                        12583344, 0, 4194168)
                    C.c_2.a(composer, androidx.compose.foundation.layout.c_2.d(modifier, 10f))

                    // Row with the "attach logs" caption and checkbox
                    val rowModifier = androidx.compose.foundation.layout.c_2.c(modifier, 1.0f)
                    val centerVertically = d0.b_2.k
                    val rowPolicy = C.N_2.a(C.j.a, centerVertically, composer, 48)
                    val rowHash = composer.P
                    val rowLocals = composer.m()
                    val rowMaterialized = d0.a_2.c(composer, rowModifier)
                    composer.Z()
                    if (composer.O) {
                        composer.l(constructor)
                    } else {
                        composer.i0()
                    }
                    R.e_2.P(composer, setMeasurePolicy, rowPolicy)
                    R.e_2.P(composer, setLocals, rowLocals)
                    if (composer.O || composer.K() != rowHash) {
                        w.a_2.g(rowHash, composer, rowHash, setHash)
                    }
                    R.e_2.P(composer, setModifier, rowMaterialized)

                    val captionModifier = C.Q_2.a()
                    val captionPolicy = C.r_2.a(verticalArrangement, start, composer, 0)
                    val captionHash = composer.P
                    val captionLocals = composer.m()
                    val captionMaterialized = d0.a_2.c(composer, captionModifier)
                    composer.Z()
                    if (composer.O) {
                        composer.l(constructor)
                    } else {
                        composer.i0()
                    }
                    R.e_2.P(composer, setMeasurePolicy, captionPolicy)
                    R.e_2.P(composer, setLocals, captionLocals)
                    if (composer.O || composer.K() != captionHash) {
                        w.a_2.g(captionHash, composer, captionHash, setHash)
                    }
                    R.e_2.P(composer, setModifier, captionMaterialized)
                    O.p1_2.b("Приложить логи",
                        null, textPrimary, 0L, null, 0L, null, 0L, 0, false, 0, 0,
                        (composer.k(typography) as O.u1_2).h, composer, 6, 0, 65530)
                    val hintStyle = (composer.k(typography) as O.u1_2).k
                    val textSecondary = AppColors.textSecondary
                    O.p1_2.b("помогает быстрее найти причину",
                        null, textSecondary, 0L, null, 0L, null, 0L, 0, false, 0, 0, hintStyle, composer, 6, 0, 65530)
                    // Closes the caption column, so the checkbox that follows sits beside the
                    // captions inside the row.
                    composer.q(true)
                    val attach = attachLogs.value as Boolean
                    // Same remember pattern as the message callback, but bound to attachLogs.
                    composer.V(-59644209)
                    var onAttachChange = composer.K()
                    if (onAttachChange === empty) {
                        onAttachChange = StateUpdater(attachLogs, 5)
                        composer.f0(onAttachChange)
                    }
                    composer.q(false)
                    androidx.compose.material3.a_2.a(attach, onAttachChange as h5.c_2, null, false,
                        O.S_2.e(textPrimary, accent, textSecondary, AppColors.outline, composer), composer, 48)
                    // Closes the row. The spacer and button that follow belong to the sheet
                    // column.
                    composer.q(true)

                    C.c_2.a(composer, androidx.compose.foundation.layout.c_2.d(modifier, 16f))
                    val buttonColors = O.o_2.a(accent, composer)
                    val buttonShape = AppShapes.button
                    val buttonModifier = androidx.compose.foundation.layout.c_2.c(modifier, 1.0f)
                    composer.V(1837585188)
                    // The send action is rebuilt when context or onSent changes and reused
                    // otherwise. state and attachLogs are passed as state objects, not as their
                    // current values.
                    val depsChanged = composer.h(context) or composer.f(onSent)
                    var onSend = composer.K()
                    if (depsChanged || onSend === empty) {
                        onSend = SendSupportAction(context, onSent, state, attachLogs)
                        composer.f0(onSend)
                    }
                    composer.q(false)
                    O.S_2.b(onSend as h5.a_2, buttonModifier, false, buttonShape, buttonColors, null, null, null,
                        SupportSheetContent.sendButtonLabel, composer, 805306416, 484)
                    composer.q(true)
                }
                return Unit
            }
        }
    }
}
