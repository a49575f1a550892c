/*
 * Exercises the screens reached from the profile and today tabs, namely goals, chat draft,
 * checklist, weekly summary, food library, recipes and settings. Each test seeds the repository
 * directly through store and goal, then drives the Compose tree. Results are read back from
 * stored() and day(), with waitFor polling wherever the save lands later. Date pickers are driven
 * by pickDate, which moves one month ahead and fires the day's click action. Back navigation goes
 * through the activity's back dispatcher on the UI thread.
 */
package ru.calrabex.diary

import android.Manifest
import android.app.AlarmManager
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performSemanticsAction
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.calrabex.diary.domain.EntryPayload
import ru.calrabex.diary.domain.MealType
import ru.calrabex.diary.domain.NutritionEstimate
import ru.calrabex.diary.domain.NutritionSource
import ru.calrabex.diary.domain.formatDecimal
import ru.calrabex.diary.goals.GoalSource
import ru.calrabex.diary.goals.NutritionGoalRevision
import ru.calrabex.diary.goals.NutritionTargets

/**
 * The jobs of the screens DiaryApp opens over its tabs: profile, goals, checklist, week, food library, recipes, settings.
 * 320dp wide: under Robolectric a dialog holding a text field never settles in a wider window (robolectric#8460).
 */
@Config(qualifiers = "w320dp-h1400dp")
class DiaryScreensTest : AppDriver() {
    /**
     * Lunch of 300 g with a mood and a manual 200 to 200 kcal estimate; food library templates
     * drop the mood, which the tests compare as soup.copy(mood = null).
     */
    private val soup = EntryPayload.Meal(
        MealType.LUNCH, "Борщ", "300 г", mood = "спокойно",
        nutritionEstimate = NutritionEstimate(200.0, 200.0, modelId = "", analyzedAtMillis = 0, source = NutritionSource.MANUAL),
    )

    /**
     * Saves a manual goal revision straight through the repository, blocking until stored;
     * effectiveFrom is the date's ISO text and kcal defaults to 2000.
     */
    private fun goal(id: String, from: LocalDate, kcal: Double = 2000.0) =
        runBlocking { app.repository.saveNutritionGoalRevision(NutritionGoalRevision(id, "$from", 1, NutritionTargets(kcal), GoalSource.MANUAL)) }
    private fun goals() = stored().nutritionGoalRevisions
    /**
     * Back is sent through the activity's back dispatcher, run on the UI thread.
     */
    private fun back() = rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }

    /** Picks a day of next month in a goal date picker, which opens on this month. */
    private fun pickDate(tag: String, day: Int, scroll: Boolean = true): LocalDate {
        // Goal date fields lower on the screen need scrolling first; scroll = false clicks the
        // field as it is.
        if (scroll) scrollClick(tag) else click(tag)
        rule.onNodeWithContentDescription("Change to next month").performClick()
        // The chosen day lies in next month, matching the one month the picker was moved forward.
        val date = today.plusMonths(1).withDayOfMonth(day)
        // A touch on a calendar day does not land under Robolectric, so its click action picks it.
        rule.onNode(hasText(date.format(DateTimeFormatter.ofPattern("MMMM d, yyyy", Locale.US)), substring = true) and hasClickAction())
            .performSemanticsAction(SemanticsActions.OnClick)
        // The picker's confirm button commits the date; the caller gets the same LocalDate to
        // compare with what is stored.
        click("$tag.confirm")
        return date
    }

    @Test fun profileShowsTheGoalInForceAndTheLatestWeightAndOpensEachDestination() {
        // g1 started three days ago with 1800 kcal and g2 starts in three days, so the profile
        // must show 1800, the goal in force today.
        goal("g1", today.minusDays(3), 1800.0)
        goal("g2", today.plusDays(3))
        store("w1", EntryPayload.Weight(72.0), today.minusDays(2))
        // The newer weight wins: 71.5 is shown with a decimal comma and a no-break space before
        // the unit.
        store("w2", EntryPayload.Weight(71.5), today.minusDays(1))
        click("tab.profile")
        shows("1800\u00A0ккал")
        shows("71,5\u00A0кг")
        // Each link must open its screen, and back must return to the profile before the next link
        // is tried.
        mapOf("profile.goals" to "goals.screen", "profile.food" to "food.screen", "profile.report" to "report.screen", "profile.settings" to "settings.screen")
            .forEach { (link, screen) ->
                click(link)
                tag(screen).assertExists()
                back()
                tag("profile.screen").assertExists()
            }
    }

    @Test fun calculatedGoalShowsItsProgressOnTodayAndTheDayIsTakenToTheChat() {
        // The 80 kg weight is the latest one, taken in by goals.use.latestWeight.
        store("w1", EntryPayload.Weight(80.0))
        store("m1", soup)
        onToday("nutrition.goal.setup")
        click("nutrition.goal.setup")
        scrollClick("goals.calculate")
        input("goals.profile.age", "30")
        scrollClick("goals.sex.MALE")
        input("goals.profile.height", "180")
        scrollClick("goals.use.latestWeight")
        scrollClick("goals.activity.LIGHT")
        // Preview comes before apply; the saved revision must be marked CALCULATED and start
        // today.
        scrollClick("goals.preview")
        scrollClick("goals.apply")
        waitFor { goals().size == 1 }
        val saved = goals().single()
        assertEquals(GoalSource.CALCULATED to "$today", saved.source to saved.effectiveFrom)
        click("goals.back")
        onToday("today.goal.calories")
        // The today card shows the calculated calories in the app's decimal formatting.
        holds { tag("today.goal.calories").assertTextEquals("Ориентир: ${formatDecimal(saved.targets!!.caloriesKcal)} ккал") }
        onToday("nutrition.goal.review")
        click("nutrition.goal.review")
        // Asking for a review of the day switches to the chat tab and fills its input with the
        // prepared question.
        tag("tab.chat").assertIsSelected()
        waitFor { rule.onAllNodes(hasSetTextAction() and hasText("Помоги разобраться в переданных итогах дня", substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun chatKeepsItsDraftAcrossTabsAndAGoalQuestionIsAddedToItOrReplacesIt() {
        goal("g1", today)
        // Reads the chat input's current text from its EditableText semantics.
        fun draft() = rule.onNode(hasSetTextAction()).fetchSemanticsNode().config[SemanticsProperties.EditableText].text
        fun askDinner() {
            click("tab.today")
            onToday("nutrition.goal.dinner")
            click("nutrition.goal.dinner")
        }
        click("tab.chat")
        rule.onNode(hasSetTextAction()).performTextInput("Сколько пить воды?")
        click("tab.today")
        click("tab.chat")
        // The typed draft survives a round trip through another tab.
        assertEquals("Сколько пить воды?", draft())
        askDinner()
        // Adding keeps the draft and appends the goal question after a blank line.
        text("Добавить").performClick()
        val added = draft()
        assertTrue(added, added.startsWith("Сколько пить воды?\n\nВопрос по моим подтверждённым дневным целям.") && "на ужин" in added)
        askDinner()
        text("Заменить текст").performClick()
        // Replacing drops the old draft, leaving exactly the question part of the added text.
        assertEquals(added.removePrefix("Сколько пить воды?\n\n"), draft())
    }

    @Test fun manualTargetsWarnOnAMismatchAndGoalsAreSavedFromADateDisabledListedAndCleared() {
        // g1 from today exists before the manual goal, so the list starts with one revision.
        goal("g1", today)
        click("tab.profile")
        click("profile.goals")
        scrollClick("goals.manual")
        input("goals.manual.calories", "2000")
        input("goals.manual.protein", "150")
        input("goals.manual.fat", "70")
        input("goals.manual.carbs", "250")
        val from = pickDate("goals.effectiveDate", 10)
        scrollClick("goals.preview")
        // At 4, 9 and 4 kcal per gram, 150 g protein, 70 g fat and 250 g carbs give 600 + 630 +
        // 1000 = 2230 kcal against the 2000 entered, and the energy warning must appear.
        tag("goals.energy.warning").assertExists()
        scrollClick("goals.apply")
        shows("Подтвердите", substring = true)
        // Applying before the mismatch is accepted saves nothing and asks for confirmation.
        assertEquals(1, goals().size)
        scrollClick("goals.energy.accept")
        scrollClick("goals.apply")
        waitFor { goals().size == 2 }
        // The new revision starts on the picked date and keeps all four targets as entered.
        assertEquals("$from" to NutritionTargets(2000.0, 150.0, 70.0, 250.0), goals().first { it.id != "g1" }.let { it.effectiveFrom to it.targets })

        scrollClick("goals.disable")
        // Disabling is itself a revision: a DISABLED entry from day 5 of next month, making three
        // in all.
        val off = pickDate("goals.disableDate", 5, scroll = false)
        click("goals.disable.confirm")
        waitFor { goals().size == 3 }
        assertEquals("$off", goals().single { it.source == GoalSource.DISABLED }.effectiveFrom)

        scrollClick("goals.history.open")
        val ru = DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.forLanguageTag("ru"))
        // g1, from today, is the set in force now; the manual set is listed from its later date.
        shows("С ${today.format(ru)} · действуют сейчас")
        shows("С ${from.format(ru)}", substring = true)
        click("goals.history.close")
        scrollClick("goals.clear")
        click("goals.clear.confirm")
        // Clearing removes every revision, the disabled one included.
        waitFor { goals().isEmpty() }
        shows("Профиль и история целей удалены.")
    }

    @Test fun checklistItemIsAddedScheduledTickedAndArchivedOnToday() {
        // The shadow AlarmManager keeps the alarms the app schedules, so the reminder can be
        // counted.
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        onToday("checklist.add")
        click("checklist.add")
        input("checklist.name", "  Прогулка ")
        // Surrounding spaces are trimmed from the title, and the item starts on today's date.
        click("checklist.confirm")
        waitFor { stored().dailyItems.isNotEmpty() }
        val item = stored().dailyItems.single()
        assertEquals("Прогулка" to "$today", item.title to item.startDate)

        click("checklist.manage.${item.id}")
        text("Запланировать…").performClick()
        scrollClick("checklist.schedule.reminder")
        // With notifications off the schedule form says so and offers the permission request.
        shows("Уведомления выключены", substring = true)
        scrollClick("checklist.schedule.permission")
        // The request must have asked for exactly POST_NOTIFICATIONS.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(rule.activity).lastRequestedPermission.requestedPermissions.single())
        click("checklist.schedule.save")
        waitFor { alarms.scheduledAlarms.size == 1 }
        // Saving schedules one alarm and stores the reminder at 09:00, though no time was entered.
        assertEquals("09:00", stored().dailyItems.single().schedules.single().reminderTime)

        click("checklist.toggle.${item.id}")
        // Ticking counts the item as done for the day: one of one.
        shows("1 из 1 отмечено")
        click("checklist.manage.${item.id}")
        text("В архив").performClick()
        click("checklist.confirm")
        // Archiving keeps the item in the list and sets archivedFrom to today.
        waitFor { stored().dailyItems.single().archivedFrom == "$today" }
    }

    @Test fun weeklySummaryOpensWithTheWeeksFiguresAndATappedDayIsSelected() {
        val earlier = today.minusDays(2)
        // Two days of the week hold records, the meal and weight two days ago and the meal today,
        // giving 2 of 7 days, 2 meals and one 70 kg weight.
        store("m2", soup, earlier)
        store("w1", EntryPayload.Weight(70.0), earlier)
        store("m1", soup)
        onToday("week.open")
        click("week.open")
        shows("Записи в 2 из 7 дней. Остальные дни без данных.")
        shows("Записано приёмов пищи: 2")
        shows("Последняя запись: 70 кг · измерений: 1")
        click("week.close")
        // Waits for the details to close before a day in the list is tapped.
        waitFor { rule.onAllNodes(hasTestTag("week.details")).fetchSemanticsNodes().isEmpty() }
        scrollClick("week.day.$earlier")
        val chip = "today.week.${earlier.dayOfWeek.value - 1}"
        onToday(chip)
        // Tapping a day in the week list selects its chip on the today strip, indexed from Monday
        // as 0.
        holds { tag(chip).assertIsSelected() }
    }

    @Test fun foodLibrarySavesARecentMealWithANameUsesItChangesAPortionAndDeletesIt() {
        store("r1", soup)
        onToday("today.repeatMeal")
        click("today.repeatMeal")
        click("food.tab.recent")
        click("food.save.r1")
        // A blank title is refused, falling outside the 1 to 120 character range.
        input("food.title", "  ")
        click("food.title.save")
        shows("Название блюда — от 1 до 120 символов, без переноса строки")
        assertEquals(emptyList<Any>(), stored().savedMeals)
        input("food.title", " Борщ дома ")
        click("food.title.save")
        waitFor { stored().savedMeals.isNotEmpty() }
        val template = stored().savedMeals.single()
        // The template keeps the trimmed title and the meal without its mood.
        assertEquals("Борщ дома" to soup.copy(mood = null), template.title to template.meal)

        // A saved meal opens the record editor with it; saving it adds the meal to the day.
        click("food.tab.saved")
        click("food.use.${template.id}")
        save()
        // Using the template adds a second meal beside r1.
        waitFor { day().records.size == 2 }
        onToday("today.repeatMeal")
        click("today.repeatMeal")
        click("food.portion.${template.id}")
        // A factor of 0 is refused; the field takes a decimal comma, so 1,5 is accepted next.
        input("food.portion.factor", "0")
        click("food.portion.use")
        text("Укажите число больше нуля, например 0,5 или 2.").assertExists()
        input("food.portion.factor", "1,5")
        click("food.portion.use")
        save()
        waitFor { day().records.size == 3 }
        val meals = day().records.map { it.payload as EntryPayload.Meal }
        // Only the plain template copy equals soup without mood: r1 keeps its mood and the
        // portioned meal has a new amount.
        assertEquals(1, meals.count { it == soup.copy(mood = null) })
        // Scaling by 1.5 turns the 200 kcal maximum into 300 and rewrites the amount around the
        // original 300 g portion.
        assertEquals(300.0, meals.single { it.amount == "1,5 × исходная порция (300 г)" }.nutritionEstimate?.caloriesKcalMax)

        click("tab.profile")
        click("profile.food")
        click("food.delete.${template.id}")
        click("food.delete.confirm")
        shows("Сохранённых блюд пока нет: сохраните блюдо из недавних.")
        assertEquals(emptyList<Any>(), stored().savedMeals)
    }

    @Test fun recipesAreFilteredScaledAndAddedToTheDiaryAsAMeal() {
        // Asserts that of the four recipes exactly the given ids are shown, and none when called
        // without ids.
        fun shown(vararg ids: String) = listOf("breakfast_oats_apple", "lunch_lentil_soup", "dinner_cod", "snack_yogurt_pear").forEach {
            tag("recipes.item.$it").apply { if (it in ids) assertExists() else assertDoesNotExist() }
        }
        click("tab.profile")
        click("profile.food")
        click("food.recipes")
        // The dinner filter leaves only the cod recipe.
        click("recipes.meal.dinner")
        shown("dinner_cod")
        click("recipes.meal.all")
        // Search covers descriptions and ingredients, with ё and е alike.
        input("recipes.search", "теплая")
        shown("breakfast_oats_apple")
        // A capitalised query still finds the cod recipe, so the search ignores case.
        input("recipes.search", "Кабачок")
        shown("dinner_cod")
        click("recipes.meal.snack")
        // Search and meal filter apply together: no snack matches the query.
        shown()
        click("recipes.reset")
        // Reset clears both the query and the meal filter.
        shown("breakfast_oats_apple", "lunch_lentil_soup", "dinner_cod", "snack_yogurt_pear")

        click("recipes.item.lunch_lentil_soup")
        input("recipes.portions", "2")
        tag("recipes.ingredient.lentils").assertExists()
        // At two portions the lentils read 100 g of dry weight.
        text("100 г, сухой вес").assertExists()
        input("recipes.portions", "0")
        // Zero portions leave the ingredient weights uncalculated, and adding is then refused with
        // its own message.
        text("Укажите число порций, чтобы рассчитать вес ингредиентов.").assertExists()
        click("recipes.add")
        text("Укажите число порций больше нуля").assertExists()
        input("recipes.portions", "1,5")
        click("recipes.add")
        save()
        waitFor { record("meal") != null }
        val meal = record("meal")!!.payload as EntryPayload.Meal
        // The meal keeps the recipe's title and LUNCH type, the portions text 1,5 with its short
        // unit, and a minimum of 302.25 kcal for 1.5 portions.
        assertEquals(listOf(MealType.LUNCH, "Суп из красной чечевицы", "1,5 порц.", 302.25), listOf(meal.mealType, meal.description, meal.amount, meal.nutritionEstimate?.caloriesKcalMin))
    }

    @Test fun settingsShowHowDataIsKeptOpenTheDocumentsAndShareTheApp() {
        // The shadow application keeps the activities started from the app, read in start order.
        val started = shadowOf(app)
        click("tab.profile")
        click("profile.settings")
        scrollClick("settings.storage")
        shows("ZIP содержит записи дневника", substring = true)
        scrollClick("settings.documents.privacy")
        // The privacy document is started as an activity whose data is its web address.
        assertEquals("https://docs-site.example/privacy/", started.nextStartedActivity.dataString)
        scrollClick("settings.shareApp")
        // The share chooser may start after the click returns, so it is polled for before being
        // taken.
        waitFor { started.peekNextStartedActivity() != null }
        val chooser = started.nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps a send intent under EXTRA_INTENT.
        assertEquals(Intent.ACTION_SEND, chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.action)
    }
}
