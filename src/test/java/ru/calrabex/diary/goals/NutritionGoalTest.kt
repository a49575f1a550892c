/*
 * Plain JUnit tests of the nutrition goal functions: calculating a goal from a profile, validating
 * revisions and manual targets, choosing the revision in force on a date, and reporting progress
 * toward a calorie target. A single profile supplies the baseline, and each test changes one field
 * to reach a branch.
 */
package ru.calrabex.diary.goals

import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.calrabex.diary.domain.NutrientTotal

class NutritionGoalTest {
    /**
     * The baseline: age 40, female, 165 cm, 70 kg, light activity and gentle weight loss.
     */
    private val profile = NutritionProfile(40, FormulaSex.FEMALE, 165.0, 70.0, ActivityLevel.LIGHT, NutritionIntent.LOSE_GENTLY)

    @Test
    fun calculatedGoalIsValidAndInForceFromItsDate() {
        val result = calculateNutritionGoal(profile)
        val calculation = result.calculation!!
        // 10*70 + 6.25*165 - 5*40 - 161 = 1370.25; *1.375 = 1884.09; -10% = 1695.7 -> 1700
        assertEquals(1370.25, calculation.restingKcal, 1e-9)
        assertEquals(1700.0, calculation.targets.caloriesKcal, 0.0)
        assertEquals(85.0, calculation.targets.proteinGrams!!, 0.0)
        assertTrue(result.advisories.isNotEmpty())
        // Built from the confirmed calculation, so its targets and profile agree and validation
        // finds nothing wrong.
        val revision = NutritionGoalRevision("g1", "2026-12-01", 1L, calculation.targets, GoalSource.CALCULATED, profile, calculation)
        assertEquals(emptyList<String>(), validateNutritionGoalRevision(revision))
        // A changed target no longer matches the confirmed calculation.
        assertTrue(validateNutritionGoalRevision(revision.copy(targets = calculation.targets.copy(caloriesKcal = 1800.0))).isNotEmpty())
        // A DISABLED revision needs no targets; from its start date onward it replaces the
        // calculated goal.
        val disabled = NutritionGoalRevision("g2", "2026-12-10", 2L, null, GoalSource.DISABLED)
        val revisions = listOf(revision, disabled)
        // The revision in force is the latest one whose start is on or before the date. Before the
        // first start there is none, and on the disabled revision's first day that revision is
        // returned.
        assertNull(nutritionGoalForDate(revisions, LocalDate.parse("2026-11-30")))
        assertEquals(revision, nutritionGoalForDate(revisions, LocalDate.parse("2026-12-09")))
        assertEquals(disabled, nutritionGoalForDate(revisions, LocalDate.parse("2026-12-10")))
    }

    @Test
    fun risksAndBadProfilesGiveNoAutomaticGoal() {
        // A kidney risk, age 16, or moderate loss at 45 kg each gives no calculation and calls for
        // an individual plan; the minor also gets errors.
        val risky = calculateNutritionGoal(profile.copy(risk = NutritionRisk(kidneyDisease = true)))
        assertNull(risky.calculation)
        assertTrue(risky.requiresIndividualPlan)
        val minor = calculateNutritionGoal(profile.copy(ageYears = 16))
        assertNull(minor.calculation)
        assertTrue(minor.errors.isNotEmpty() && minor.requiresIndividualPlan)
        val low = calculateNutritionGoal(profile.copy(weightKg = 45.0, intent = NutritionIntent.LOSE_MODERATELY))
        assertNull(low.calculation)
        assertTrue(low.requiresIndividualPlan)
    }

    @Test
    fun manualTargetsAreCheckedAgainstTheirMacros() {
        // Read as protein, fat and carbohydrate grams at 4, 9 and 4 kcal per gram, the first set
        // comes to 2003 kcal, close to 2000, and the second to 2230, far enough off to warn.
        assertNull(manualGoalEnergyWarning(NutritionTargets(2000.0, 100.0, 67.0, 250.0)))
        assertNotNull(manualGoalEnergyWarning(NutritionTargets(2000.0, 150.0, 70.0, 250.0)))
        // A 50 kcal target produces exactly one error.
        assertEquals(1, validateNutritionTargets(NutritionTargets(50.0)).size)
        val manual = NutritionGoalRevision("m", "2026-12-01", 1L, NutritionTargets(2000.0), GoalSource.MANUAL)
        assertEquals(emptyList<String>(), validateNutritionGoalRevision(manual))
        // An effective date without zero padding fails validation.
        assertTrue(validateNutritionGoalRevision(manual.copy(effectiveFrom = "2026-12-1")).isNotEmpty())
    }

    @Test
    fun progressAgainstTheTarget() {
        // With 1500 to 1800 kcal recorded against 2000, the balance is 2000 − 1800 = 200 at least
        // and 2000 − 1500 = 500 at most. In each complete case the third argument equals the
        // total's entry count.
        val below = goalProgress(2000.0, NutrientTotal(1500.0, 1800.0, 2, approximate = false), 2)
        assertEquals(GoalProgressStatus.BELOW_TARGET, below.status)
        assertEquals(200.0, below.balanceMin!!, 0.0)
        assertEquals(500.0, below.balanceMax!!, 0.0)
        assertEquals("До цели по записям: 200–500", below.label)
        val above = goalProgress(2000.0, NutrientTotal(2100.0, 2300.0, 1), 1)
        assertEquals("Выше цели по записям: 100–300", above.label)
        // One entry against an expected 3 makes the result PARTIAL: it gives no balance, only
        // progress, 500 / 2000 = 0.25.
        val partial = goalProgress(2000.0, NutrientTotal(500.0, 500.0, 1), 3)
        assertEquals(GoalProgressStatus.PARTIAL, partial.status)
        assertNull(partial.balanceMin)
        assertEquals(0.25, partial.progressMin!!, 1e-9)
        // A null target gives NO_TARGET. A total counting 2 entries against an expected 1 gives
        // INVALID_DATA.
        assertEquals(GoalProgressStatus.NO_TARGET, goalProgress(null, NutrientTotal(null, null, 0), 0).status)
        assertEquals(GoalProgressStatus.INVALID_DATA, goalProgress(2000.0, NutrientTotal(1.0, 1.0, 2), 1).status)
    }
}
