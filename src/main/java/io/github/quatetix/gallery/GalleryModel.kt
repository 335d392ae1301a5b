package io.github.quatetix.gallery

/** Upper bound on the number of media items handled in one selection. */
const val MAX_MEDIA_SELECTION = 2000
