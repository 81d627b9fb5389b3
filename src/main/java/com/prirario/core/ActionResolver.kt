/*
 * Declares the platform services the shared game code calls, such as leaderboards, ads and
 * sharing.
 */
package com.prirario.core

interface ActionResolver {
    fun showLeaderboard(id : String, score: Int)
    fun showInterstitial()
    fun showBanner(value : Boolean)
    fun shareQuestion(fileName:String)
    fun watchRewardVideo()
    fun isRewardVideoLoaded():Boolean
    fun showLeaderboard()
}
