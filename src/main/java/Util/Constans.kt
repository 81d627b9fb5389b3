/*
 * Holds the compile-time constants the game shares: the 1280x720 virtual viewport and its center,
 * preference keys for saved progress, scores and settings, the three mode ids, tile state codes,
 * removal timings in seconds, asset file names and sound indices. MainGame reads the viewport,
 * preference, mode and face values shown here.
 */
package Util

class Constans {
    companion object {
        const val VIEWPORT_WIDITH = 1280f
        const val VIEWPORT_HEIGHT = 720f
        /**
         * Derived at compile time: 1280/2 gives 640, and 720/2 gives 360 for CENTER_Y.
         */
        const val CENTER_X = VIEWPORT_WIDITH/2
        const val CENTER_Y = VIEWPORT_HEIGHT/2
        const val SOFT_KEY_HEIGHT = 0f
        const val GAME_FACE_ID = "A_C_GAME_FACE"
        const val GAME_PREF = "ANIMAL_C_PREF"
        const val GAME_LEVEL_SAVE = "LOGO_QUIZ_GAMLEVEL_SAVE"
        const val GAME_COIN_SAVE = "LOGO_QUIZ_COIN_SAVE"
        /**
         * MainGame.startGame branches on these ids, and a value outside 1 to 3 builds no screen.
         */
        const val CLASSIC_MODE = 1
        const val TIME_TRIAL_MODE = 2
        const val CAMPAIGN_MODE = 3
        const val CAMPAIGN_LEVEL_ID = "A_C_CAMPAIGN_LEVEL_ID"
        const val CAMPAIGN_SUBLEVEL_ID = "A_C_CAMPAIGN_SUBLEVEL_ID"
        const val CAMPAIGN_SCORE = "A_C_CAMPAIGN_SCORE"
        const val DOING_HINT_SAVE = "LOGO_QUIZ_HINT_SAVE"
        const val VOLUME_VALUE = "LOGO_QUIZ_VOLUME_SAVE"
        const val SOUND_SAVE_STR = "LOGO_QUIZ_SOUND_SAVE"
        const val LEVEL_TIME = 480
        const val ATLAS_FILE = "game.atlas"
        const val GAMESKIN_FILE = "gameskin/skin.json"
        const val LETTER_FONT = "letter.fnt"
        const val NUMBER_FONT = "levelnumber.fnt"
        const val TITLE_Y = 760f

        const val LEVEL_TIME_RUSH = 30

        const val GAME_SCORE_CLASSIC = "A_CONNECT_SAVE_SCORE_CLASSIC"
        const val GAME_SCORE_TIME = "A_CONNECT_SAVE_SCORE_TIME"
        const val GAME_SCORE_CAMPAIGN = "A_CONNECT_SAVE_SCORE_CAMPAIGN"
        const val PLAY_TIMES = "A_CONNECT_PLAY_TIME"



        const val MARKED_STATE = 1
        const val REMOVE_STATE = 2
        const val PRE_REMOVE_STATE = 3
        const val DIE_STATE = 4
        const val ALIVE_STATE = 0

        const val REMOVE_TIME = 0.2f
        const val REMOVE_PIECE_TIME = 0.2f
        const val REMOVE_PIECE = 0.1f
        const val REMOVE_LINE = 0.15f

        /**
         * MainGame.gameFace starts at index 1, which is "a".
         */
        @JvmField val GAME_FACES = arrayOf("b","a","p","f")

        @JvmField val GAMES_SOUND = arrayOf("shufflesound","buttonsound",
                "scoreappear","touchsound","winsound","wrongsound","losesound","matchsound")

        /**
         * Each index picks the same position in GAMES_SOUND, so SOUND_SHUFFLE 0 is "shufflesound"
         * and SOUND_MATCH 7 is "matchsound", the last of the eight names.
         */
        const val SOUND_SHUFFLE  = 0
        const val SOUND_BUTTON =  1
        const val SOUND_SCORE_APPEAR  = 2
        const val SOUND_TOUCH =   3
        const val SOUND_WIN = 4
        const val SOUND_WRONG = 5
        const val SOUND_LOSE = 6
        const val SOUND_MATCH = 7
    }
}
