/*
 * Lists the app's icons, each holding SVG-style path text that DiaryIcon turns into a stroked
 * vector. Coordinates sit in a 24 by 24 box; M starts a new stroke, L, Q, C and A draw lines,
 * quadratic and cubic curves and arcs, and Z closes a shape.
 */
package ru.calrabex.diary.ui.components

/**
 * drawing must stay valid path syntax for PathParser, since every entry is parsed when the icon
 * map is built, not only when that icon is shown.
 */
enum class DiarySymbol(val drawing: String) {
    Journal("M5,3 L19,3 Q21,3 21,5 L21,20 L6,20 Q3,20 3,17 L3,6 Q3,3 5,3 M7,3 L7,20 M11,8 L17,8 M11,12 L17,12"),
    Calendar("M5,5 L19,5 Q21,5 21,7 L21,19 Q21,21 19,21 L5,21 Q3,21 3,19 L3,7 Q3,5 5,5 M7,3 L7,7 M17,3 L17,7 M3,10 L21,10 M7,14 L8,14 M12,14 L13,14 M17,14 L18,14 M7,18 L8,18 M12,18 L13,18"),
    Settings("M4,6 L20,6 M4,12 L20,12 M4,18 L20,18 M8,3 L8,9 M16,9 L16,15 M9,15 L9,21"),
    Profile("M8,7 A4,4 0,1 0,16,7 A4,4 0,1 0,8,7 M4,21 L4,19 C4,13 20,13 20,19 L20,21"),
    Back("M14,5 L7,12 L14,19"),
    Next("M10,5 L17,12 L10,19"),
    /**
     * For example, Plus is two strokes: a vertical line from (12,5) to (12,19) and a horizontal
     * one from (5,12) to (19,12), crossing at the center.
     */
    Plus("M12,5 L12,19 M5,12 L19,12"),
    Meal("M5,3 L5,8 Q5,11 8,11 Q11,11 11,8 L11,3 M8,3 L8,21 M18,3 Q14,8 16,12 L19,12 M19,3 L19,21"),
    Recipes("M4,4 L10,4 Q12,4 12,6 Q12,4 14,4 L20,4 L20,20 L14,20 Q12,20 12,22 Q12,20 10,20 L4,20 Z M12,6 L12,22 M7,8 L9,8 M15,8 L17,8 M7,12 L9,12 M15,12 L17,12"),
    Pressure("M2,12 L6,12 L9,5 L13,19 L16,10 L18,12 L22,12"),
    Water("M12,3 C10,6 5,11 5,15 C5,23 19,23 19,15 C19,11 14,6 12,3 M8,15 Q8,18 11,18"),
    Sun("M8,12 A4,4 0,1 0,16,12 A4,4 0,1 0,8,12 M12,2 L12,4 M12,20 L12,22 M2,12 L4,12 M20,12 L22,12 M5,5 L6,6 M18,18 L19,19 M5,19 L6,18 M18,6 L19,5"),
    Moon("M20,15 A9,9 0,1 1,9,3 A8,8 0,0 0,20,15"),
    Steps("M8,3 C4,3 3,10 6,12 C10,15 13,9 10,5 Q9,3 8,3 M6,16 Q4,19 6,21 Q9,22 10,19 M17,8 C13,8 12,15 15,17 C19,20 22,14 19,10 Q18,8 17,8 M15,21 L18,22"),
    Weight("M5,5 L19,5 Q21,5 21,7 L21,19 Q21,21 19,21 L5,21 Q3,21 3,19 L3,7 Q3,5 5,5 M7,9 Q12,4 17,9 L15,13 L9,13 Z M12,9 L13,11"),
    Stool("M5,6 Q5,3 8,3 L16,3 Q19,3 19,6 L19,18 Q19,21 16,21 L8,21 Q5,21 5,18 Z M9,8 L15,8 M9,12 L15,12 M9,16 L12,16"),
    Note("M5,3 L16,3 L21,8 L21,19 Q21,21 19,21 L5,21 Q3,21 3,19 L3,5 Q3,3 5,3 M16,3 L16,8 L21,8 M7,12 L17,12 M7,16 L14,16"),
    Chat("M5,3 L19,3 Q22,3 22,6 L22,15 Q22,18 19,18 L10,18 L4,22 L4,18 Q2,18 2,15 L2,6 Q2,3 5,3 M7,8 L17,8 M7,12 L14,12"),
    Gallery("M4,3 L20,3 Q22,3 22,5 L22,19 Q22,21 20,21 L4,21 Q2,21 2,19 L2,5 Q2,3 4,3 M2,17 L8,11 L13,16 L17,12 L22,17 M15,7 L16,7"),
    Close("M6,6 L18,18 M18,6 L6,18"),
    Send("M12,20 L12,4 M5,11 L12,4 L19,11"),
    Copy("M8,8 L21,8 L21,21 L8,21 Z M16,4 L3,4 L3,17"),
    Check("M5,12 L10,17 L20,7"),
    Refresh("M20,12 A8,8 0,1 1,17.7,6.3 M20,3 L20,8 L15,8"),
    /**
     * One path can hold several subpaths; here two half-circle arcs after the body outline form a
     * circle of radius 4 centered at (12,13).
     */
    Camera("M4,6 L8,6 L10,3 L14,3 L16,6 L20,6 Q22,6 22,8 L22,19 Q22,21 20,21 L4,21 Q2,21 2,19 L2,8 Q2,6 4,6 M8,13 A4,4 0,1 0,16,13 A4,4 0,1 0,8,13")
}
