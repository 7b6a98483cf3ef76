// Stand-in for the sticky-headers library's layout manager: rows in a plain vertical list, headers
// scrolling with their rows.
package org.zakariya.stickyheaders

import android.support.v7.widget.LinearLayoutManager

/**
 * Unlike the library, nothing here keeps a section's header pinned at the top.
 */
class StickyHeaderLayoutManager : LinearLayoutManager(null)
