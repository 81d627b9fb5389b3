/*
 * Boots the game, keeps small values in libGDX Preferences and switches between the loading, menu
 * and per-mode game screens. create must run first, because it opens the preference store that
 * saveSound and every save and get call use. After that it shows LoadingScreen. loadAsset reads
 * the atlas and skin from assetManager. Platform calls go through actionResolver. setGameMode
 * decides which screen startGame builds and which screen receives reward results.
 */
package com.prirario.core

import GameObjects.LangObject
import Screen.GameScreen
import Screen.GameScreenCampaign
import Screen.GameScreenRush
import Screen.LoadingScreen
import Screen.MenuScreen
import Util.Constans
import com.badlogic.gdx.Game
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Preferences
import com.badlogic.gdx.assets.AssetManager
import com.badlogic.gdx.graphics.g2d.TextureAtlas
import com.badlogic.gdx.scenes.scene2d.ui.Skin

class MainGame(private val actionResolver : ActionResolver) : Game() {
    private lateinit var gamePref : Preferences
    private var gameLevel : Int = 0
    private lateinit var menuScreen: MenuScreen
    private lateinit var gameScreen: GameScreen
    private lateinit var gameScreenCampaign: GameScreenCampaign
    private lateinit var gameRushScreen: GameScreenRush
    lateinit var textureAtlas : TextureAtlas
        private set
    lateinit var gameSkin : Skin
        private set
    private var gameMode = Constans.CLASSIC_MODE
    private var isShownRating = false
    var gameFace = Constans.GAME_FACES[1]
    /**
     * Launch counter for the rating prompt, where -1 means rateGame has already run.
     */
    private var playeTimeToRate = 0
    private var screenW = Constans.VIEWPORT_WIDITH
    private var screenH = Constans.VIEWPORT_HEIGHT

    fun getPlayTimes() : Int{
        return playeTimeToRate
    }

    fun getIsShownRating() : Boolean{
        return isShownRating
    }

    fun setShownRating(shown : Boolean){
        isShownRating = shown
    }

    fun getScreenWidth():Float{
        return screenW
    }
    fun getScreenHeight():Float{
        return screenH
    }
    /**
     * Reads 1 when no sound setting has been stored.
     */
    val saveSound : Int
    get() = gamePref.getInteger(Constans.SOUND_SAVE_STR,1)
    var isGame = false
        private set
    val assetManager = AssetManager()
    override fun create() {
        gamePref = Gdx.app.getPreferences(Constans.GAME_PREF)
        gameLevel = getSaveInt(Constans.GAME_LEVEL_SAVE) //game check level
        playeTimeToRate = getSaveInt(Constans.PLAY_TIMES)
        // The first launch reads 0 and stores 1. Once rateGame has saved -1, the value stays -1
        // and is written back unchanged.
        if(playeTimeToRate != -1){
            playeTimeToRate++
        }
        saveInt(Constans.PLAY_TIMES,playeTimeToRate)
        setScreen(LoadingScreen(this))
    }
    /**
     * Replaces the viewport constants that screenW and screenH start with.
     */
    fun setRealScreenSize(w : Float , h : Float){
        screenW = w
        screenH = h
    }
    fun loadAsset() {
        textureAtlas = assetManager.get(Constans.ATLAS_FILE)
        gameSkin = assetManager.get(Constans.GAMESKIN_FILE)
    }

    fun backMenu() {
        menuScreen = MenuScreen(this)
        // The screen swap and the isGame reset are deferred to the render thread's next loop, but
        // showBanner runs at once.
        Gdx.app.postRunnable {
            isGame = false
            setScreen(menuScreen)
        } //menu
       actionResolver.showBanner(true)
    }
    fun rateGame(){
        Gdx.net.openURI("https://play.google.com/store/apps/details?id=com.example.app")
        // Storing -1 stops create from counting launches from then on.
        saveInt(Constans.PLAY_TIMES,-1)
    }
    /**
     * Only campaign mode uses subLevel, gameLevel and score, and this gameLevel parameter shadows
     * the field. An unknown mode still hides the banner and sets isGame but keeps the current
     * screen.
     */
    fun startGame(subLevel : Int, gameLevel: Int,score: Int){
        actionResolver.showBanner(false)
        isGame = true
        when(gameMode){
            Constans.CLASSIC_MODE ->{
                gameScreen = GameScreen(this)
                setScreen(gameScreen)
            }
            Constans.TIME_TRIAL_MODE ->{
                gameRushScreen = GameScreenRush(this)
                setScreen(gameRushScreen)
            }
            Constans.CAMPAIGN_MODE ->{
                gameScreenCampaign = GameScreenCampaign(this,gameLevel,subLevel,score)
                setScreen(gameScreenCampaign)
            }
        }
    }

    /*
    ///////basic method//////////////
     */

    fun postScore(id : String,score:Int){
        actionResolver.showLeaderboard(id,score)
    }
    fun showScoreOnly(){
        actionResolver.showLeaderboard()
    }
    fun getSaveInt(key : String ):Int{
        // A key that is missing reads as 0.
        return gamePref.getInteger(key, 0)
    }
    fun saveInt(key: String,value : Int){
        gamePref.putInteger(key,value)
        // Flushing after each put writes the value to storage at once.
        gamePref.flush()
    }
    fun saveString(key: String,value: String){
        gamePref.putString(key,value)
        gamePref.flush()
    }
    fun getSaveString(key: String):String{
        var value : String? = gamePref.getString(key, null)
        // A missing key falls back to "b", which is GAME_FACES[0].
        if(value == null){
            value = "b"
        }
        return value
    }

    fun showInterstitial(){
        actionResolver.showInterstitial()
    }

    fun getOtherGame(){
        Gdx.net.openURI("https://play.google.com/store/apps/developer?id=ExampleStudio")
    }

    fun  watchRewardVideo(){
        actionResolver.watchRewardVideo()
    }
    /**
     * Both screen fields are lateinit and only startGame sets them, so the matching screen must
     * have been started first.
     */
    fun rewardPlayer(){
        // Goes to the screen of the current mode; Classic and Campaign are the ones that offer it.
        if(gameMode == Constans.CAMPAIGN_MODE) gameScreenCampaign.rewardPlayer() else gameScreen.rewardPlayer()
    }
    fun rewardFailed(){
        if(gameMode == Constans.CAMPAIGN_MODE) gameScreenCampaign.rewardFailed() else gameScreen.rewardFailed()
    }
    fun isRewardVideoLoaded(): Boolean{
        return actionResolver.isRewardVideoLoaded()
    }
    fun setGameMode(gameMode : Int){
        this.gameMode = gameMode
    }
    fun setLangList(stringArray : Array<String>){
        // Hands the strings to the single shared LangObject instance.
        val lang = LangObject.instance
        lang.setUp(stringArray)
    }
}
