package Manager;

import Assets.Assets_2;

/**
 * Singleton that plays the game's sounds at the chosen volume: 1 is on, 0 is off.
 */
public class AudioManager {

    public static final AudioManager instance = new AudioManager();

    public int volume = 1;

    private AudioManager() {}

    /**
     * The index is one of the Constans.SOUND_ values, an index into Assets_2's gameSounds.
     */
    public void play(int index){
        Assets_2.instance.assetSounds.gameSounds[index].play(volume);
    }
}
