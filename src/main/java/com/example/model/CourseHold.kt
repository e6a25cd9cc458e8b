/*
 * Two states for a course: held back, or fired.
 */
package com.example.model

enum class CourseHold {
    HOLD,
    FIRE
}
