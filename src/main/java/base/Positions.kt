package base

/** [position] limited to 0..[max] (0 when the list is empty, i.e. [max] is -1). */
fun limitPosition(position: Int, max: Int): Int = minOf(position, max).coerceAtLeast(0)
