/*
 * Turns a run's next actions into display slots: slotFor picks each action's slot kind and whether
 * it is prominent from its id alone. pills maps a whole list through slotFor and treats null as
 * empty. failed and waitingApproval build on pills to group the slots for a failed run or for a
 * run waiting on approval. The id sets are fixed lookups read by these functions, and no other
 * state is kept.
 */
package com.welderio.android.foundation.data

object TaskActionPlan {
    val DISPATCHABLE: Set<String> = setOf(
        "retry", "resume", "cancel", "recover", "accept_delivery", "inspect_logs",
        "approve_permission", "revise", "provide_input",
    )

    private val PROMINENT = setOf("retry", "resume", "accept_delivery", "approve_permission")
    private val FAILED_PRIMARY = setOf("retry", "resume", "recover", "recovering", "approve_permission")

    /**
     * Ids outside DISPATCHABLE, other than recovering and choose_option, fall to a non-prominent
     * Note; for example, an unknown "foo" becomes a Note.
     */
    fun slotFor(a: NextAction): ActionSlot = when {
        a.id == "recovering" -> ActionSlot(a.id, a.label, SlotKind.Progress)
        a.id == "choose_option" -> ActionSlot(a.id, a.label, SlotKind.Elsewhere)
        DISPATCHABLE.contains(a.id) -> ActionSlot(a.id, a.label, SlotKind.Button, prominent = PROMINENT.contains(a.id))
        else -> ActionSlot(a.id, a.label, SlotKind.Note)
    }

    fun pills(actions: List<NextAction>?): List<ActionSlot> =
        (actions.orEmpty()).map { slotFor(it) }

    data class Failed(val primary: List<ActionSlot>, val secondary: List<ActionSlot>)

    /** Split a failed run's actions into primary and secondary slots. */
    fun failed(actions: List<NextAction>?): Failed {
        val all = pills(actions)
        val primary = all.filter { FAILED_PRIMARY.contains(it.id) }
        val secondary = all.filter { !FAILED_PRIMARY.contains(it.id) }
        // With no primary action, the first remaining one is promoted.
        if (primary.isEmpty() && secondary.isNotEmpty()) {
            // The promoted slot is prominent only if it is a Button. For example, [inspect_logs,
            // foo] gives primary [inspect_logs, prominent] and secondary [foo].
            val first = secondary.first().copy(prominent = secondary.first().kind == SlotKind.Button)
            return Failed(listOf(first), secondary.drop(1))
        }
        return Failed(primary, secondary)
    }

    data class WaitingApproval(val onCard: List<ActionSlot>, val rest: List<ActionSlot>)

    /** Plan for a run waiting on approval: the card's buttons and the remaining actions. */
    fun waitingApproval(actions: List<NextAction>?, hasApprovalCard: Boolean, runFinished: Boolean): WaitingApproval {
        val onCard = if (!hasApprovalCard) emptyList()
        else buildList {
            // A finished run gets Review first.
            if (runFinished) add(ActionSlot("review", tr("task.review"), SlotKind.Button))
            add(ActionSlot("approve", tr("common.approve"), SlotKind.Button, prominent = true))
            add(ActionSlot("deny", tr("common.deny"), SlotKind.Button))
        }
        /**
         * With a card, approve_permission is left out of the rest while the card carries Approve;
         * without a card, every pill stays.
         */
        val rest = pills(actions).filter { !(hasApprovalCard && it.id == "approve_permission") }
        return WaitingApproval(onCard, rest)
    }
}
