/*
 * Pairs a texture image and a white text label in one Group, so they move and draw together. The
 * label sits 80 px right of and 10 px above the image's bottom-left corner. The group is either
 * drawn directly through draw or handed to a Stage with add, and getBackground returns the group
 * itself.
 */
package GameObjects;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Label.LabelStyle;
import com.badlogic.gdx.utils.Align;

public class GameButton {
    private Group group;
    private Image background;
    private Label buttonLabel;
    public GameButton(String title, TextureRegion buttonRG, float x, float y,BitmapFont buttonFont){
        group = new Group();
        background = new Image(buttonRG);
        background.setPosition(x,y);
        group.addActor(background);
        LabelStyle style = new LabelStyle(buttonFont, Color.WHITE);
        buttonLabel = new Label(title,style);
        buttonLabel.setPosition(x+80,y+10,Align.bottom | Align.left);
        group.addActor(buttonLabel);
    }
    public void updateLable(String title){
        buttonLabel.setText(title);
    }
    public void draw(SpriteBatch batch){
        // A parentAlpha of 1 draws the group at its own opacity.
        group.draw(batch, 1);
    }

    public Group getBackground(){
        return group;
    }

    public void add(Stage stage){
        stage.addActor(group);
    }
}
