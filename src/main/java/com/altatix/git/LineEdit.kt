package com.altatix.git

/**
 * One line edit between two texts. Starts are 1-based: an edit at zero-based base line k starts at k+1,
 * and a pure insertion (no base lines) starts at the base line it comes before, plus one. The same holds
 * for the head side.
 */
data class LineEdit(val baseStart: Int, val baseLines: Int, val headStart: Int, val headLines: Int)
