package app.syrodor.player.online

import app.syrodor.player.host.Page

/** Lets time pass for the page until [done] holds; fails after [ms]. */
fun Page.until(ms: Long = 30_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + ms
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        idle(20)
    }
}
