/*
 * Reads the bundled recipe catalog asset under Robolectric and checks that RecipeCatalog.parse
 * accepts it with four recipes. It then requires parse to throw for six copies that each break one
 * rule: a repeated id, another recipe's image key, an unknown meal, zero portions, empty steps and
 * a renamed required field.
 */
package ru.calrabex.diary.recipes

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RecipeCatalogTest {
    @Test fun malformedCatalogIsRefused() {
        val text = ApplicationProvider.getApplicationContext<Context>().assets.open("recipes/catalog.json").bufferedReader().use { it.readText() }
        assertEquals(4, RecipeCatalog.parse(text).recipes.size)
        // The broken != text check makes a case fail if its pattern no longer occurs in the asset,
        // so it cannot pass on an unchanged catalog.
        listOf(
            text.replace("\"id\": \"dinner_cod\"", "\"id\": \"lunch_lentil_soup\""), // a repeated id
            text.replace("\"imageKey\": \"dinner_cod\"", "\"imageKey\": \"dinner_salmon\""), // a picture of another recipe
            text.replace("\"meal\": \"snack\"", "\"meal\": \"supper\""), // an unknown meal
            text.replace("\"portionCount\": 1", "\"portionCount\": 0"), // no portions
            text.replace("\"steps\": [\"Нарежьте грушу.\", \"Смешайте с йогуртом.\"]", "\"steps\": []"),
            text.replace("\"medicalDisclaimer\"", "\"disclaimer\""), // a required field missing
        ).forEach { broken ->
            assertTrue(broken != text && runCatching { RecipeCatalog.parse(broken) }.isFailure)
        }
    }
}
