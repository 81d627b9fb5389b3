package Manager;

import Assets.Assets;

/**
 * Singleton that plays the game's sounds at the chosen volume: 1 is on, 0 is off.
 */
public class AudioManager {

    public static final AudioManager instance = new AudioManager();

    public int volume = 1;

    private AudioManager() {}

    /**
     * The index is one of the Constans.SOUND_ values, an index into the gameSounds of Assets.
     */
    public void play(int index){
        // The volume is passed as is, so with volume 0 the sound still plays, silently, rather
        // than being skipped.
        Assets.instance.assetSounds.gameSounds[index].play(volume);
    }
}
