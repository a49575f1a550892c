package ru.calrabex.diary.goals

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NutritionGoalTest {
    @Test
    fun probe() {
        val c = ApplicationProvider.getApplicationContext<Context>()
        println("APP=" + c.javaClass)
        val result = calculateNutritionGoal(NutritionProfile(40, FormulaSex.FEMALE, 165.0, 70.0, ActivityLevel.LIGHT))
        assertNotNull(result.calculation)
    }
}
