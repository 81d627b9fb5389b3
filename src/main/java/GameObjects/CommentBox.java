/*
 * A scene2d Window that builds one of three dialog layouts. The first is a result box with a
 * blinking title, a delayed comment, a "+50" score and a "<next>" label. The second offers a hint
 * with "<Yes>" and "<No>" labels, and the third shows a victory message with an "<Ok>" label. Each
 * setUp method sizes and places the window, fills a fresh Table and adds it; callers then fetch
 * the labels for that layout through the getters to attach input. A getter returns null if no
 * setUp method so far has created its label.
 */
package GameObjects;

import Manager.AudioManager;
import Util.Constans;

import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.RepeatAction;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.Window;
import com.badlogic.gdx.utils.Align;

public class CommentBox extends Window {

    private Label title;
    private Label content;
    private Label backButton;
    private Label scoreLb;
    private Label yesLabel;
    private Label noLabel;

    public CommentBox(String title, Skin skin, String windowStyleName) {
        super(title, skin, windowStyleName);
    }

    public void setUp(String winTitleString, String comment, float x, float y, float w, float h){
        setSize(w,h);
        // Align.center | Align.left makes (x, y) the window's left edge at its vertical middle,
        // not its bottom-left corner.
        setPosition(x,y,Align.center | Align.left);
        Table tb = new Table();
        title = new Label(winTitleString,getSkin(),"titlebox","white");
        title.setAlignment(Align.center);
        // Fades out over 1 s and back in over 1 s, looping for as long as the label lives.
        title.addAction(Actions.repeat(RepeatAction.FOREVER,Actions.sequence(Actions.fadeOut(1), Actions.fadeIn(1))));
        tb.add(title).row();
        content = new Label(comment,getSkin(),"titlebox","realorange");
        content.setSize(680,200);
        content.setWrap(true);
        content.setAlignment(Align.center);
        // An alpha of 0 keeps the text invisible until the fade-in action below brings it up.
        content.setColor(1,0.9f,0,0);
        // The comment appears 0.5 s after setup with the score sound; the score follows at 1 s with
        // the same sound, giving two staggered cues.
        content.addAction(Actions.sequence(Actions.delay(0.5f),Actions.fadeIn(0.2f),Actions.run(new Runnable() {
            @Override
            public void run() {
                AudioManager.instance.play(Constans.SOUND_SCORE_APPEAR);
            }
        })));
        tb.add(content).width(680).height(200).expand();
        tb.row();
        // The score text is always "+50", whatever arguments are passed.
        scoreLb = new Label("+50",getSkin(),"titlebox","realorange");
        scoreLb.setColor(1,0.9f,0,0);
        scoreLb.addAction(Actions.sequence(Actions.delay(1f),Actions.fadeIn(0.2f),Actions.run(new Runnable() {
            @Override
            public void run() {
                AudioManager.instance.play(Constans.SOUND_SCORE_APPEAR);
            }
        })));
        tb.add(scoreLb).height(100).row();
        backButton = new Label("<next>",getSkin(),"titlebox","white");
        tb.add(backButton).pad(10).fillY().align(Align.top);
        add(tb);
    }
    /**
     * The roles of the fields are swapped here: content holds the blinking "Need a hint?" header,
     * and title holds the wrapped saveMeString body.
     */
    public void setUpSaveMe(String saveMeString, float x, float y, float w, float h){
        setSize(w,h);
        setPosition(x,y,Align.center | Align.left);
        Table tb = new Table();
        content = new Label("Need a hint?",getSkin(),"titlebox","white");
        content.setAlignment(Align.center);
        content.addAction(Actions.repeat(RepeatAction.FOREVER,Actions.sequence(Actions.fadeOut(1), Actions.fadeIn(1))));
        tb.add(content).row();
        title = new Label(saveMeString,getSkin(),"titlebox","orange");
        title.setAlignment(Align.center);
        title.setWrap(true);
        tb.add(title).expand().width(600).height(250).row();
        yesLabel = new Label("<Yes>",getSkin(),"titlebox","white");
        noLabel = new Label("<No>",getSkin(),"titlebox","white");
        Table child = new Table();
        // padRight(100) keeps Yes apart from No, and both expand so they share the row width.
        child.add(yesLabel).padRight(100).expand();
        child.add(noLabel).expand();
        tb.add(child);
        add(tb);
    }
    /**
     * Returns the "<next>" label that setUp creates.
     */
    public Label getBackMenuButton(){
        return backButton;
    }
    /**
     * Also returned for setUpVictory, which stores its "<Ok>" label in the same field.
     */
    public Label getYesButton() {
        return yesLabel;
    }

    public Label getNoButton() {
        return noLabel;
    }
    /**
     * Uses the setUpSaveMe layout with a static header and a single Ok label in place of the
     * Yes/No pair.
     */
    public void setUpVictory(String titleStr, String contentStr, float x, float y, float w, float h){
        setSize(w,h);
        setPosition(x,y,Align.center | Align.left);
        Table tb = new Table();
        content = new Label(titleStr,getSkin(),"titlebox","white");
        content.setAlignment(Align.center);
        tb.add(content).row();
        title = new Label(contentStr,getSkin(),"titlebox","orange");
        title.setAlignment(Align.center);
        title.setWrap(true);
        tb.add(title).expand().width(600).height(250).row();
        yesLabel = new Label("<Ok>",getSkin(),"titlebox","white");
        tb.add(yesLabel);
        add(tb);
    }
}
