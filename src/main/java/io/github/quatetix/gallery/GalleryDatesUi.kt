/*
 * Renders the date-based browsing screens of the gallery: a mode selector, a scope bar, period
 * cards and per-day headings. A period key is a 4-character year, a 7-character year-month, a full
 * date, or the UNDATED_PHOTOS sentinel, and photoPeriodLabel turns any of them into
 * locale-formatted text. galleryPeriods groups the model's visible rows off the main thread and
 * returns null until the first result is ready. Tapping a card or heading passes its key to
 * model.openPeriod. Controls are disabled while model.pending is non-null, and all of them except
 * the period cards are also disabled while model.selecting is true.
 */
package io.github.quatetix.gallery

import android.text.format.DateFormat
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.quatetix.shared.settings.AuroraTextAction
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.Year
import java.time.YearMonth
import java.time.ZoneId
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Chooses both the parser and the format skeleton from the key length. For example, "2021" becomes
 * 1 January 2021 with skeleton "y", and "2021-03" becomes 1 March 2021 with "yMMMM". Keys of any
 * other length go to LocalDate.parse as an ISO date, which throws DateTimeParseException if the
 * key is not one.
 */
internal fun photoPeriodLabel(key: String, locale: Locale, zone: ZoneId): String {
    // The sentinel is checked first so it never reaches the date parsers.
    if (key == UNDATED_PHOTOS) return "Date unavailable"
    val date = when (key.length) {
        4 -> Year.parse(key).atDay(1)
        7 -> YearMonth.parse(key).atDay(1)
        else -> LocalDate.parse(key)
    }
    // getBestDateTimePattern expands these skeletons into the locale's own field order and
    // punctuation, so the same key reads correctly in each language.
    val skeleton = when (key.length) {
        4 -> "y"
        7 -> "yMMMM"
        else -> "yMMMEd"
    }
    // The formatter uses the same zone that built the midnight instant, so the label shows the
    // intended calendar day. Without this, midnight in a UTC+9 zone would format in a UTC default
    // as 15:00 on the previous day.
    return SimpleDateFormat(
        DateFormat.getBestDateTimePattern(locale, skeleton),
        locale,
    ).apply {
        timeZone = TimeZone.getTimeZone(zone)
    }.format(Date(date.atStartOfDay(zone).toInstant().toEpochMilli()))
}

/**
 * Grouping is keyed on four model values: the visible rows, the grouping, the date zone and the
 * oldest value. A change in any of them creates a fresh state holder that starts at null. Because
 * LaunchedEffect is keyed on that holder, the old computation is cancelled and a new one starts,
 * so callers see null again after every change until the new grouping finishes.
 */
@Composable
internal fun galleryPeriods(model: GalleryModel): List<PhotoPeriod>? {
    val rows = model.visible
    val grouping = model.grouping
    val zone = model.dateZone
    val oldest = model.oldest
    // Null until the background grouping has produced its first result.
    val periods = remember(
        rows,
        grouping,
        zone,
        oldest,
    ) { mutableStateOf<List<PhotoPeriod>?>(null) }
    LaunchedEffect(periods) {
        // photoPeriods runs on Dispatchers.Default so large photo lists do not block the UI
        // thread. The result is written back on the composition's own dispatcher.
        periods.value = withContext(Dispatchers.Default) {
            photoPeriods(
                rows,
                grouping,
                zone,
                oldest,
            )
        }
    }
    // Reading the state here subscribes the caller to recomposition when the background result
    // arrives.
    return periods.value
}

@Composable
internal fun GalleryDateControls(model: GalleryModel) {
    val focus = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    // Only the first locale in the configuration list is used for labels.
    val locale = LocalConfiguration.current.locales[0]
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp)
            .padding(bottom = 8.dp),
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surface,
    ) {
        SingleChoiceSegmentedButtonRow(
            modifier = Modifier
                .fillMaxWidth()
                .padding(4.dp)
                .testTag("gallery-date-modes"),
        ) {
            // One segment is created per PhotoGrouping entry, in declaration order. Before
            // switching modes, focus is cleared and the keyboard hidden so a text field does not
            // keep input across the mode change.
            PhotoGrouping.entries.forEach { mode ->
                SegmentedButton(
                    selected = model.grouping == mode,
                    onClick = {
                        focus.clearFocus()
                        keyboard?.hide()
                        model.grouping(mode)
                    },
                    shape = RoundedCornerShape(12.dp),
                    modifier = Modifier
                        .heightIn(min = 48.dp)
                        .testTag("gallery-group-${mode.name.lowercase()}"),
                    enabled = !model.selecting && model.pending == null,
                    colors = SegmentedButtonDefaults.colors(
                        activeContainerColor = MaterialTheme.colorScheme.surfaceVariant,
                        activeContentColor = MaterialTheme.colorScheme.onSurface,
                        inactiveContainerColor = Color.Transparent,
                        inactiveContentColor = MaterialTheme.colorScheme.onSurfaceVariant,
                    ),
                    border = BorderStroke(0.dp, Color.Transparent),
                    icon = {},
                    label = { Text(mode.label, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                )
            }
        }
    }
    // The scope bar appears only while dateScope is non-null. Its key goes through
    // photoPeriodLabel, so it must follow the same key format as period keys.
    model.dateScope?.let { key ->
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp)
                .testTag("gallery-date-scope"),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Disabled under the same conditions as the mode selector, so navigation cannot change
            // while a selection or a pending operation is active.
            IconButton(
                onClick = model::dateBack,
                modifier = Modifier
                    .size(48.dp)
                    .testTag("gallery-date-back"),
                enabled = !model.selecting && model.pending == null,
            ) {
                Icon(
                    Icons.AutoMirrored.Rounded.ArrowBack,
                    contentDescription = "Back to dates",
                )
            }
            Text(
                photoPeriodLabel(key, locale, model.dateZone),
                modifier = Modifier.weight(1f),
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
            // Passes the mode that is already selected back to model.grouping instead of choosing
            // a different one.
            AuroraTextAction(
                onClick = { model.grouping(model.grouping) },
                modifier = Modifier.testTag("gallery-all-dates"),
                enabled = !model.selecting && model.pending == null,
            ) {
                Text("All dates")
            }
        }
    }
}

@Composable
internal fun GalleryDateCards(
    model: GalleryModel,
    periods: List<PhotoPeriod>,
    state: LazyGridState,
) {
    val focus = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    val locale = LocalConfiguration.current.locales[0]
    // YEARS uses one wide column; every other grouping uses two. The card aspect ratio of 1.7
    // versus 1.1 and the label size of 30sp versus 18sp follow the same test further down.
    LazyVerticalGrid(
        columns = GridCells.Fixed(if (model.grouping == PhotoGrouping.YEARS) 1 else 2),
        modifier = Modifier
            .fillMaxSize()
            .testTag("gallery-date-cards"),
        state = state,
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Items are keyed by period.key, so scroll position and item identity follow a period when
        // the list is regrouped. Keys must be unique within the list or the grid throws.
        items(
            periods,
            key = { it.key },
        ) { period ->
            Card(
                onClick = {
                    focus.clearFocus()
                    keyboard?.hide()
                    model.openPeriod(period.key)
                },
                modifier = Modifier.testTag("gallery-period:${period.key}"),
                enabled = model.pending == null,
                shape = RoundedCornerShape(20.dp),
            ) {
                // The aspect ratio gives every card a fixed height before its thumbnail loads, so
                // the grid does not jump as images arrive.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .aspectRatio(if (model.grouping == PhotoGrouping.YEARS) 1.7f else 1.1f),
                ) {
                    // first() throws NoSuchElementException on an empty list, so every period
                    // passed in must hold at least one photo.
                    Thumbnail(
                        model,
                        period.photos.first(),
                        Modifier.fillMaxSize(),
                    )
                    // A gradient from transparent to 82% black sits under the white text so it
                    // stays readable over bright thumbnails. The 32dp top padding leaves room for
                    // the fade above the label.
                    Column(
                        Modifier
                            .align(Alignment.BottomStart)
                            .fillMaxWidth()
                            .background(
                                Brush.verticalGradient(
                                    listOf(Color.Transparent, Color.Black.copy(alpha = .82f)),
                                ),
                            )
                            .padding(start = 14.dp, top = 32.dp, end = 14.dp, bottom = 14.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Text(
                            photoPeriodLabel(period.key, locale, model.dateZone),
                            color = Color.White,
                            fontSize = if (model.grouping == PhotoGrouping.YEARS) 30.sp else 18.sp,
                            fontWeight = FontWeight.Bold,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 2,
                        )
                        // The card shows the count through galleryItemCount, while the day heading
                        // shows the bare number.
                        Text(
                            galleryItemCount(period.photos.size),
                            color = Color.White.copy(alpha = .85f),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Used as a tappable heading for a day; it opens that period just as a card does.
 */
@Composable
internal fun GalleryDayHeading(
    model: GalleryModel,
    period: PhotoPeriod,
) {
    val locale = LocalConfiguration.current.locales[0]
    // clickable comes before the padding, so the padded area is part of the tap target. heightIn
    // keeps the row at least 52dp tall even when the label is short.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(
                enabled = !model.selecting && model.pending == null,
                onClick = { model.openPeriod(period.key) },
            )
            .heightIn(min = 52.dp)
            .padding(horizontal = 12.dp, vertical = 8.dp)
            .testTag("gallery-day:${period.key}"),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            photoPeriodLabel(period.key, locale, model.dateZone),
            modifier = Modifier.weight(1f),
            fontWeight = FontWeight.SemiBold,
        )
        Surface(
            shape = RoundedCornerShape(8.dp),
            color = MaterialTheme.colorScheme.surfaceVariant,
        ) {
            // The count sits in its own small surface so it reads as a badge separate from the
            // date label.
            Text(
                text = period.photos.size.toString(),
                modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}
