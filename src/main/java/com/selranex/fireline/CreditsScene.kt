/*
 * A text page that shows fixed credit lines under a title.
 */
package com.selranex.fireline

class CreditsScene(gv: GameView): InfoScene(gv, "קרדיטים", listOf("קו האש", "", "פיתוח: Ashgrove Games", "גרסת בדיקה 0.3.6"))
