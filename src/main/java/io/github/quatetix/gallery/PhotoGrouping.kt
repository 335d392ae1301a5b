package io.github.quatetix.gallery

/**
 * Labels are user-facing text; ALL keys periods by day like DAYS.
 */
enum class PhotoGrouping(val label: String) {
    YEARS("Years"),
    MONTHS("Months"),
    DAYS("Days"),
    ALL("All"),
}
