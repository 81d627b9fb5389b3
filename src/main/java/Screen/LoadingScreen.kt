/*
 * Shows a logo and a progress bar while the game's asset manager loads its assets, then hands
 * control back to the game. show queues the texture atlas, two bitmap fonts and the UI skin and
 * creates the drawing objects; each render first advances loading, then clears and draws. Every
 * lateinit field is set in show, so resize, render and hide rely on it having run first.
 */
package Screen

import Assets.Assets
import Util.Constans
import com.prirario.core.MainGame
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.ScreenAdapter
import com.badlogic.gdx.assets.loaders.BitmapFontLoader
import com.badlogic.gdx.assets.loaders.SkinLoader
import com.badlogic.gdx.graphics.Camera
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.OrthographicCamera
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.BitmapFont
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.graphics.g2d.TextureAtlas
import com.badlogic.gdx.graphics.glutils.ShapeRenderer
import com.badlogic.gdx.scenes.scene2d.ui.Skin
import com.badlogic.gdx.utils.viewport.FillViewport
import com.badlogic.gdx.utils.viewport.Viewport

class LoadingScreen (private val mainGame : MainGame) : ScreenAdapter(){
    private lateinit var shapeRenderer : ShapeRenderer
    private lateinit var batch : SpriteBatch
    private lateinit var viewport : Viewport
    private lateinit var camera: Camera

    private lateinit var logoTexture : Texture
    private var progress = 0f
    private val PROGRESS_BAR_WIDTH = 100f
    private val PROGRESS_BAR_HEIGHT = 25f

    override fun show() {
        super.show()
        camera = OrthographicCamera()
        camera.position.set(Constans.CENTER_X, Constans.CENTER_Y,0f)
        camera.update()

        viewport = FillViewport(Constans.VIEWPORT_WIDITH, Constans.VIEWPORT_HEIGHT, camera)
        shapeRenderer = ShapeRenderer()

        // load only queues a file; the data arrives over later frames as update() is polled in
        // render.
        mainGame.assetManager.load(Constans.ATLAS_FILE, TextureAtlas::class.java)

        val parameter = BitmapFontLoader.BitmapFontParameter()
        // Both fonts take their glyph images from the atlas queued above, named in the loader
        // parameter.
        parameter.atlasName = Constans.ATLAS_FILE
        mainGame.assetManager.load(Constans.LETTER_FONT, BitmapFont::class.java, parameter)
        mainGame.assetManager.load(Constans.NUMBER_FONT, BitmapFont::class.java, parameter)

        val skinParameter = SkinLoader.SkinParameter()
        mainGame.assetManager.load(Constans.GAMESKIN_FILE, Skin::class.java, skinParameter)
        Assets.instance.init(mainGame.assetManager)

        batch = SpriteBatch()
        logoTexture = Texture(Gdx.files.internal("logo.png"))
    }

    // What show() made is released when the game leaves this screen; show() makes it again.
    override fun hide() {
        super.hide()
        batch.dispose()
        logoTexture.dispose()
        shapeRenderer.dispose()
    }

    override fun resize(width: Int, height: Int) {
        super.resize(width, height)
        viewport.update(width, height)
    }

    override fun render(delta: Float) {
        super.render(delta)
        update()
        clearScreen()
        draw()
    }

    private fun clearScreen(){
        Gdx.gl.glClearColor(Color.BLACK.r, Color.BLACK.g, Color.BLACK.b, Color.BLACK.a)
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT)
    }

    private fun draw(){
        batch.projectionMatrix.set(camera.combined)
        batch.begin()
        // Drawing uses fixed world coordinates around 640, 360; the logo's lower-left corner sits
        // at 505, 360.
        batch.draw(logoTexture,640f - 135f, 360f)
        batch.end()

        shapeRenderer.projectionMatrix = camera.projection
        shapeRenderer.transformMatrix = camera.view

        shapeRenderer.begin(ShapeRenderer.ShapeType.Filled)
        shapeRenderer.color = Color.WHITE
        // The bar is centred on x 640, 100 below centre, starting at 590, 247.5; its width follows
        // progress, so 0.4 gives 40 of its 100 px.
        shapeRenderer.rect( 640f - PROGRESS_BAR_WIDTH * 0.5f, 360f - PROGRESS_BAR_HEIGHT * 0.5f - 100f, progress * PROGRESS_BAR_WIDTH,  PROGRESS_BAR_HEIGHT)
        shapeRenderer.end()
    }

    private fun update(){
        // update() loads a further slice and returns true once everything queued is ready; only
        // then are the resources collected and backMenu called. Until then the bar tracks the
        // manager's 0 to 1 progress.
        if(mainGame.assetManager.update()) {
            Assets.instance.getResource()
            mainGame.loadAsset()
            mainGame.backMenu()
        }
        else
            progress = mainGame.assetManager.progress
    }
}
