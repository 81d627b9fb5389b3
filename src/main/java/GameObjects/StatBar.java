/*
 * A vertical bar image with a caption label beneath it, scaled in height to show a percentage. The
 * constructor sets positions, but add places both actors in a VerticalGroup and packs it into a
 * HorizontalGroup, whose layouts then set the final positions.
 */
package GameObjects;

import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.ui.HorizontalGroup;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.VerticalGroup;

public class StatBar {
    private Image barImg;
    private Label optionLabel;
    private VerticalGroup group;
    public StatBar(TextureRegion barRG, Skin skin, String label, float x, float y){
        barImg = new Image(barRG);
        optionLabel = new Label(label,skin,"whitefont");
        optionLabel.setPosition(x,y);
        barImg.setPosition(x,y+10);
        group = new VerticalGroup();
    }

    /**
     * 
     * @param percent 0 -> 100
     */
    public void setPercent(float percent){
        // Gives a scale of 1 at 100 and 0.5 at 50. Scaling is around the image's origin, by
        // default its bottom-left, so the bar shrinks toward its base.
        barImg.setScaleY(percent/100);
    }
    public void add(HorizontalGroup hozGroup){
        group.addActor(barImg);
        group.addActor(optionLabel);
        group.pack();
        hozGroup.addActor(group);
    }
    


}
