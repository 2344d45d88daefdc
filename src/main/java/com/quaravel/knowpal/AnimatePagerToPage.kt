/*
 * Suspends the caller while the given pager animates its scroll to the target page.
 */
package com.quaravel.knowpal

import androidx.compose.foundation.pager.PagerState

suspend fun animatePagerToPage(pagerState: PagerState, target: Int) {
    pagerState.animateScrollToPage(target)
}
