/*
 * Loads every game sound effect through a shared libGDX AssetManager, then exposes them as an
 * array indexed in the same order as Constans.GAMES_SOUND. The single instance must first get
 * init, which queues the loads and registers itself as the error listener. The manager must then
 * finish loading before getResource builds the holders, because AssetManager.get fails for assets
 * that are not yet loaded. Disposing the instance disposes the manager, and with it the loaded
 * sounds.
 */
package Assets;

import Util.Constans;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetDescriptor;
import com.badlogic.gdx.assets.AssetErrorListener;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.utils.Disposable;

public class Assets implements Disposable, AssetErrorListener {

    public static final Assets instance = new Assets();

    private AssetManager assetManager;

    public AssetMusic assetMusic;

    private Assets() {}

    public void init(AssetManager assetManager){
        this.assetManager = assetManager;
        assetManager.setErrorListener(this);
        for(int i = 0; i < Constans.GAMES_SOUND.length; i++) {
            // Each path is built as "sound/<name>.wav", and AssetSounds rebuilds the same path to
            // fetch each sound, so the two must stay in step.
            assetManager.load("sound/" + Constans.GAMES_SOUND[i] + ".wav", Sound.class);
        }

    }

    public AssetSounds assetSounds;



    public void getResource(){
        assetSounds = new AssetSounds();
        assetMusic = new AssetMusic();
    }

    public class AssetMusic{
        public AssetMusic(){
        }
    }

    @Override
    public void error(AssetDescriptor asset, Throwable throwable) {
        Gdx.app.error("ASSETS", "Couldn't load asset '" + asset.fileName + "'", throwable);
    }

    @Override
    public void dispose() {
        assetManager.dispose();
    }

    public class AssetSounds{
        public final Sound[] gameSounds;

        public AssetSounds(){
            int soundLen = Constans.GAMES_SOUND.length;
            gameSounds = new Sound[soundLen];
            // Index i here matches index i of Constans.GAMES_SOUND, so callers can look up a sound
            // by its position in that list.
            for(int i  = 0 ; i < soundLen ; i++) {
                gameSounds[i] = assetManager.get("sound/" + Constans.GAMES_SOUND[i] + ".wav", Sound.class);
                Gdx.app.log("soundzzzzz", gameSounds[i] + "..........");
            }

        }
    }
}
