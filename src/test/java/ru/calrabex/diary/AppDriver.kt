/*
 * Base class for app-level Robolectric tests: it launches MainActivity inside the StandIns rule
 * and offers helpers that read the repository directly and drive the Compose UI by tag or text.
 * Most UI helpers first wait while pumping the main looper, because screens fill in after they
 * open. The tag-based lookups search the unmerged semantics tree, so tags inside merged buttons
 * and cards are found.
 */
package ru.calrabex.diary

import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.core.content.FileProvider
import java.time.LocalDate
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.calrabex.diary.domain.DaySnapshot
import ru.calrabex.diary.domain.DiaryRecord
import ru.calrabex.diary.domain.DiarySnapshot
import ru.calrabex.diary.domain.EntryPayload
import ru.calrabex.diary.domain.typeName

/** The whole app as MainActivity builds it, over the stand-ins of stubs/, and the steps its tests take through it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
abstract class AppDriver {
    /**
     * Order 0 puts StandIns outside the compose rule, so it is set up before the activity launches
     * and torn down after the activity closes.
     */
    @get:Rule(order = 0) val standIns = StandIns()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    protected val today: LocalDate = LocalDate.now()
    /**
     * A getter, so each call reads the activity of the current test.
     */
    protected val app get() = rule.activity.application as DiaryApplication

    // FileProvider keeps its roots in a static cache, while each test gets a new cache folder.
    @Before fun freshProviderRoots() =
        FileProvider::class.java.getDeclaredField("sCache").run { isAccessible = true; (get(null) as MutableMap<*, *>).clear() }

    /**
     * first() suspends until the day flow emits once and takes that value.
     */
    protected fun day(date: LocalDate = today): DaySnapshot = runBlocking { app.repository.observeDay(date).first() }
    protected fun stored(): DiarySnapshot = runBlocking { app.repository.snapshot() }
    protected fun record(type: String): DiaryRecord? = day().records.firstOrNull { it.payload.typeName == type }
    /**
     * The date is stored as its ISO text via LocalDate.toString.
     */
    protected fun store(id: String, payload: EntryPayload, date: LocalDate = today) = runBlocking { app.repository.save(DiaryRecord(id, "$date", 1_000, 180, 1_000, payload)) }

    /** The day flows collect on the main looper, which the compose rule does not run by itself. */
    protected fun waitFor(condition: () -> Boolean) = rule.waitUntil(10_000) {
        // Idling the main looper on every poll lets queued main-thread work, such as day-flow
        // collection, run before the condition is checked.
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    /** Waits for [check] to pass. */
    protected fun holds(check: () -> Unit) = waitFor { runCatching(check).isSuccess }

    /**
     * Uses the unmerged tree, so tags on children merged into a button or card are still found.
     */
    protected fun tag(tag: String): SemanticsNodeInteraction = rule.onNodeWithTag(tag, useUnmergedTree = true)
    /** Waits for [tag] to show: screens that read the repository fill in after they open. */
    protected fun appears(tag: String) = waitFor { rule.onAllNodes(hasTestTag(tag), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Waits for the node before clicking, unlike scrollClick, which neither waits nor uses the
     * unmerged tree.
     */
    protected fun click(tag: String) = appears(tag).also { tag(tag).performClick() }
    /** Clicks a node inside a scrolling column, scrolled into view first. */
    protected fun scrollClick(tag: String) = rule.onNodeWithTag(tag).performScrollTo().performClick()
    /** Brings a card of Today's list into view once the day has loaded. */
    protected fun onToday(tag: String) = holds { rule.onNodeWithTag("today.list").performScrollToNode(hasTestTag(tag)) }
    /**
     * Searches the merged tree, unlike tag.
     */
    protected fun text(text: String) = rule.onNodeWithText(text)
    /**
     * With substring false, the node's whole text must match.
     */
    protected fun shows(text: String, substring: Boolean = false) =
        waitFor { rule.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Replaces the field's whole content instead of appending to it.
     */
    protected fun input(tag: String, text: String) = tag(tag).performTextReplacement(text)

    /**
     * onNodeWithText fails unless exactly one node carries this text.
     */
    protected fun save() = text("Сохранить").performClick()
}
