/*
 * Holds every on-screen text the game shows, starting with built-in English defaults that setUp
 * can replace in one pass from an ordered string array. The private constants map each text to its
 * slot in that array, and setUp copies the slot into the matching public property. A single shared
 * instance is reached through the companion's instance property, so every reader sees the texts
 * from the latest setUp call.
 */
package GameObjects

/**
 * The private constructor means the only instance is the one created inside Holder.
 */
class LangObject private constructor() {
    // Positions of each text in the array passed to setUp
    private val L_CLASSIC = 0
    private val L_TIME_TRIAL = 1
    private val L_CAMPAIGN = 2
    private val L_SELECT_TYPE = 3
    private val L_MENU = 4
    private val L_RESTART = 5
    private val L_CANCEL = 6
    private val L_HIDE = 7
    private val L_WATCH_BUTTON = 8
    private val L_TIME_UP = 9
    private val L_OUT_MOVES = 10
    private val L_WATCH_VIDEO = 11
    private val L_WIN_LEVEL = 12
    private val L_NEXT = 13
    private val L_BONUS = 14
    private val L_SCORE = 15
    private val L_VICTORY = 16
    private val L_GAMEOVER = 17
    private val L_SCORE_BUTTON = 18
    private val L_RATE_TITLE = 19
    private val L_RATE_CONTENT = 20
    private val L_RATE_BUTTON = 21
    private val L_CONTINUE_TITLE = 22
    private val L_CONTINUE_BUTTON = 23

    var classicButton = "Classic"
    var timeTrialButton = "Time Trial"
    var campaignButton = "Campaign"
    var selectType = "Select type"
    var menuButton = "Menu"
    var restartButton = "Restart"
    var cancelButton = "Cancel"
    var hideButton = "Review"
    var watchButton = "Watch"
    var timeUp = "Time up!"
    var outOfMoves = "Out of move!"
    var watchVideoAd = "Watch a video to save your life"
    var winLevel = "Win level!"
    var nextButton = "Next"
    var bonusTitle = "Bonus:"
    var scoreTitle = "Score:"
    var victoryTitle = "Congratulations, you win!"
    var gameOverTitle = "Game over!"
    var scoreButton = "Score"
    var ratingTitle = "Help us to improve"
    var ratingContent = "Rating game on store"
    var ratebutton = "Ok"
    var continueTitle = "Continue saved game?"
    var continueButton = "Continue"

    /**
     * Overwrites every text from its fixed slot, so the array must hold at least 24 entries (slots
     * 0 to 23) or an index exception is thrown partway through, leaving earlier properties already
     * replaced. Extra entries are ignored, and the order of assignments here does not matter
     * because each reads its own slot.
     */
    fun setUp(arrays: Array<String>){
        classicButton = arrays[L_CLASSIC]
        timeTrialButton = arrays[L_TIME_TRIAL]
        campaignButton = arrays[L_CAMPAIGN]
        selectType = arrays[L_SELECT_TYPE]
        menuButton = arrays[L_MENU]
        restartButton = arrays[L_RESTART]
        cancelButton = arrays[L_CANCEL]
        hideButton = arrays[L_HIDE]
        timeUp = arrays[L_TIME_UP]
        outOfMoves = arrays[L_OUT_MOVES]
        watchVideoAd = arrays[L_WATCH_VIDEO]
        watchButton = arrays[L_WATCH_BUTTON]
        winLevel = arrays[L_WIN_LEVEL]
        nextButton = arrays[L_NEXT]
        bonusTitle = arrays[L_BONUS]
        scoreTitle = arrays[L_SCORE]
        victoryTitle = arrays[L_VICTORY]
        gameOverTitle = arrays[L_GAMEOVER]
        scoreButton = arrays[L_SCORE_BUTTON]
        ratingTitle = arrays[L_RATE_TITLE]
        ratingContent = arrays[L_RATE_CONTENT]
        ratebutton = arrays[L_RATE_BUTTON]
        continueTitle = arrays[L_CONTINUE_TITLE]
        continueButton = arrays[L_CONTINUE_BUTTON]
    }

    /**
     * Holder is initialised only on first use, and the lazy delegate hands back that same object
     * on every access to instance.
     */
    private object Holder { val INSTANCE = LangObject() }

    companion object {
        val instance: LangObject by lazy { Holder.INSTANCE }
    }
}
