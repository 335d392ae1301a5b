package io.github.quatetix.gallery

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** One pager page of the photo viewer: tapping toggles the controls, zoom changes are reported back. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun PhotoPagerItem(
    model: GalleryModel,
    list: List<Photo>,
    pager: PagerState,
    showControls: MutableState<Boolean>,
    isZoomed: MutableState<Boolean>,
    scope: PagerScope,
    page: Int,
) {
    // page must be a valid index into list, or list[page] throws; the third argument is true only
    // while this page is the pager's current page.
    PhotoPage(
        model,
        list[page],
        pager.currentPage == page,
        { showControls.value = !showControls.value },
        { isZoomed.value = it }
    )
}
